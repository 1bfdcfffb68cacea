package com.jalritro.androidrss;

/**
 * One item or entry filled by RSSHandler; every field is kept as the text of the feed.
 */
public class RSSItem {
	private String _title = null;
	private String _description = null;
	private String _link = null;
	private String _category = null;
	private String _pubDate = null;

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public String getLink() {
		return _link;
	}

	public void setLink(String link) {
		_link = link;
	}

	public String getCategory() {
		return _category;
	}

	public void setCategory(String category) {
		_category = category;
	}

	public String getPubDate() {
		return _pubDate;
	}

	public void setPubDate(String pubDate) {
		_pubDate = pubDate;
	}
}
