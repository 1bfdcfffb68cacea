/*
 * Callback for a channel's content changing or its refresh failing.
 */
package com.galrotec;

public interface ChannelListener {
	public void channelContentChanged(ChannelChangeEvent event);
	
	public void channelRefreshFailed(ChannelChangeEvent event); 
}
