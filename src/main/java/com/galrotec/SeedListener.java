package com.galrotec;

/**
 * Interface for listeners who are interested in changes of seeds
 * 
 * 
 */
public interface SeedListener {
	/**
	 * Notification that a seed is added
	 */
	public void seedAdded(RssSeed seed);

	/**
	 * Notification that a seed is removed
	 */
	public void seedRemoved(RssSeed seed);

	/**
	 * Notification that a seed's parameters are updated
	 */
	public void seedUpdated(RssSeed seed);

}
