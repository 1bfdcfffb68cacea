/*
 * Carries one change notification for a channel: the channel concerned, the affected news items
 * and a type code, where the static constants give 0 for added, 1 for removed and 2 for modified.
 */
package com.galrotec;

import java.util.Vector;

public class ChannelChangeEvent {
	public static int NEWSITEM_ADDED = 0;
	public static int NEWSITEM_REMOVED = 1;
	public static int NEWSITEM_MODIFIED = 2;
	
	private Channel source = null;

	private Vector<NewsItem> items = null;

	/**
	 * Defaults to 0, the same value as NEWSITEM_ADDED.
	 */
	private int type = 0;
	
	public ChannelChangeEvent(Channel source, Vector<NewsItem> items, int type) {
		this.source = source;
		this.items = items;
		this.type = type;
	}

	public Vector<NewsItem> getItems() {
		return items;
	}

	public void setItems(Vector<NewsItem> items) {
		this.items = items;
	}

	public Channel getSource() {
		return source;
	}

	public void setSource(Channel source) {
		this.source = source;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
