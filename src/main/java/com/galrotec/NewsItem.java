/*
 * Holds one feed entry's text, dates, read and view flags and the names of the images stored for
 * it, and writes the entry as an item element with toXml. toXml makes a new date formatter on each
 * call and passes every field through appendElement, which drops null values and escapes the rest
 * with xmlEncode, so a field that was never set leaves no element at all. equals and hashCode take
 * the link as the key, or the title when neither item has a link, so two fetches of the same entry
 * compare equal even when their other fields differ. clone gives the copy its own image list, so
 * adding images to the copy leaves the original's list as it was.
 */
package com.galrotec;

import com.galrotec.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * One news item of a channel. toXml writes it as an RSS 2.0 item in the element names that
 * ChannelDocument reads back.
 */
public class NewsItem implements Cloneable {

	/** The format the news list shows dates in. */
	public static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/** RFC 822, which Util.parseDateFormatStr and Util.parseDate read back. */
	private static final String XML_DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss Z";

	String title = null;
	String description = null;
	String link = null;
	String author = null;
	Date pubDate = null;
	Date fetchDate = null;
	boolean read = false;
	boolean viewed = false;
	/**
	 * An int rather than a boolean; toXml writes it as its number in the Dnlded element.
	 */
	int downloaded = 0;
	/**
	 * Stays null until the first add, so getDownloadImages returns null for an item with no
	 * images, and toXml writes no Imgs element when the list is null or empty.
	 */
	ArrayList<String> downloadImages = null;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public Date getFetchDate() {
		return fetchDate;
	}

	public void setFetchDate(Date fetchDate) {
		this.fetchDate = fetchDate;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isViewed() {
		return viewed;
	}

	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}

	/**
	 * @return 1 when the item's content or images were downloaded, else 0
	 */
	public int isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(int downloaded) {
		this.downloaded = downloaded;
	}

	public ArrayList<String> getDownloadImages() {
		return downloadImages;
	}

	public void addDownloadImage(String image) {
		// The list is created on first use; addDownloadImages below does the same.
		if (downloadImages == null) {
			downloadImages = new ArrayList<String>();
		}
		downloadImages.add(image);
	}

	public void addDownloadImages(Collection<String> images) {
		if (downloadImages == null) {
			downloadImages = new ArrayList<String>();
		}
		downloadImages.addAll(images);
	}

	public String toXml(boolean simpleDescription) {
		// Locale.US keeps day and month names in English whatever the device locale. The formatter
		// is local to this call, so no other thread uses it.
		DateFormat dateFormat = new SimpleDateFormat(XML_DATE_FORMAT, Locale.US);
		StringBuffer xmlStr = new StringBuffer("<item>");
		appendElement(xmlStr, "title", title);
		// With simpleDescription the text goes through Util.toSimpleDescription before it is
		// escaped; what that keeps is decided there.
		appendElement(xmlStr, "description", simpleDescription ? Util.toSimpleDescription(description)
				: description);
		appendElement(xmlStr, "link", link);
		appendElement(xmlStr, "author", author);
		appendElement(xmlStr, "pubDate", pubDate == null ? null : dateFormat.format(pubDate));
		appendElement(xmlStr, "isRead", String.valueOf(read));
		appendElement(xmlStr, "isViewed", String.valueOf(viewed));
		appendElement(xmlStr, "Dnlded", String.valueOf(downloaded));
		// The names are joined with commas in list order, so a.png then b.png are written as
		// a.png,b.png.
		if (downloadImages != null && downloadImages.size() > 0) {
			StringBuffer images = new StringBuffer();
			for (int i = 0; i < downloadImages.size(); i++) {
				images.append(i == 0 ? "" : ",").append(downloadImages.get(i));
			}
			appendElement(xmlStr, "Imgs", images.toString());
		}
		appendElement(xmlStr, "fDate", fetchDate == null ? null : dateFormat.format(fetchDate));
		xmlStr.append("</item>");
		return xmlStr.toString();
	}

	private static void appendElement(StringBuffer xmlStr, String name, String value) {
		// A null value writes nothing, not an empty element, so the reader finds the element
		// missing.
		if (value != null) {
			xmlStr.append('<').append(name).append('>').append(xmlEncode(value)).append("</").append(name).append('>');
		}
	}

	/**
	 * Escapes markup characters, and carriage returns, which a parser would otherwise turn into
	 * line feeds.
	 */
	private static String xmlEncode(String source) {
		// & must be replaced first: done after the < step, it would turn the &lt; just written
		// into &amp;lt;.
		return source.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
	}

	/**
	 * The same item fetched again is equal by its link, or by its title when it has no link.
	 */
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof NewsItem)) {
			return false;
		}
		NewsItem other = (NewsItem) object;
		// When either item has a link, only the links decide, so an item with a link never equals
		// one without, whatever their titles. When neither has a link, equal non-null titles
		// decide, and an item with neither link nor title equals nothing, not even itself.
		if (link != null || other.link != null) {
			return link != null && link.equals(other.link);
		}
		return title != null && title.equals(other.title);
	}

	@Override
	public int hashCode() {
		// Uses the same key as equals, the link and else the title, so equal items hash alike; for
		// example, every item with link L hashes to L.hashCode() whatever its title.
		String key = link != null ? link : title;
		return key == null ? 0 : key.hashCode();
	}

	@Override
	public NewsItem clone() {
		try {
			// Object.clone copies the fields one by one, so the two Date objects are shared with
			// the original; only the image list gets its own copy below.
			NewsItem item = (NewsItem) super.clone();
			if (downloadImages != null) {
				item.downloadImages = new ArrayList<String>(downloadImages);
			}
			return item;
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so this exception does not arise here.
			throw new AssertionError(e);
		}
	}
}
