/*
 * Callback that brackets a channels update with begin and end notifications.
 */
package com.galrotec;

public interface ChannelsModelListener {
	public void channelsUpdateBegin(Object[] source);
	
	public void channelsUpdateEnd(Object[] source);
}
