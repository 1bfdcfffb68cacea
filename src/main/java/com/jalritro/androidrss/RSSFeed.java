package com.jalritro.androidrss;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed filled by RSSHandler: its title, its date as text and its items.
 */
public class RSSFeed {
	private String _title = null;
	private String _pubDate = null;
	private List<RSSItem> _items = new ArrayList<RSSItem>();

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public String getPubDate() {
		return _pubDate;
	}

	public void setPubDate(String pubDate) {
		_pubDate = pubDate;
	}

	public void addItem(RSSItem item) {
		_items.add(item);
	}

	public List<RSSItem> getItems() {
		return _items;
	}
}
