package com.galrotec;

/**
 * Interface for those who listen to rss collector to receive content and tracks collector status
 *
 */
public interface RssCollectorListener {
	/**
	 * Method that will be called when contents are received
	 * @param event
	 */
	public void contentReceived(ContentReceivedEvent event);
	

	/**
	 * Tracks when a seed refresh begins
	 * @param seed
	 */
	public void seedRefreshBegin(RssSeed seed);
	
	/**
	 * Tracks when a seed refresh ends
	 * @param seed
	 */
	public void seedRefreshEnd(RssSeed seed);
}
