/*
 * Models one node in a tree of feed subscriptions: a folder holds child channels, while an rss or
 * html channel holds news items grouped by their publication day. Items are read lazily from a
 * ChannelDocument the first time they are needed. Incoming items are merged through addNewsItems,
 * which filters them, drops duplicates, keeps the total and unreadNum counters in step and trims
 * to maxNum. saveNewsItems writes them back only when the node is loaded and dirty. Listeners
 * receive ChannelChangeEvents for additions, removals, modifications and failed refreshes.
 * toXmlStr and toOpmlStr serialize the tree recursively, and per-item content lives as gzip files
 * in a folder named after the id plus ITEMS_FOLDER_SUFFIX.
 */
package com.galrotec;

import com.galrotec.ui.Configuration;
import com.galrotec.util.Logger;
import com.galrotec.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * xml format: <outline title="首页" id="h01" text="首页" description="首页面" xmlUrl="php.xml"
 * total="0" unreadNum="0" maxNum="20" type="rss" interval="30"/>
 * 
 */
public class Channel implements Cloneable {

	/**
	 * Type codes double as indexes into CHANNEL_TYPE_STR, so a folder (0) maps to the empty string
	 * and never writes a type attribute.
	 */
	public static final int CHANNEL_FOLDER = 0;
	public static final int CHANNEL_RSS = 1;
	public static final int CHANNEL_HTML = 2;
	/**
	 * Appended to the channel id to name the folder that holds per-item gzip content and
	 * downloaded images, next to the channel's own data file.
	 */
	public static final String ITEMS_FOLDER_SUFFIX = "-items";

	/**
	 * Indexed by type in toXmlStr and toOpmlStr, so type must stay within 0..2 or serialization
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static final String[] CHANNEL_TYPE_STR = new String[] { "", "rss", "html" };

	String title = null;
	String text = null;
	String description = null;
	String generator = null;
	String link = null;
	String image = null;
	ArrayList<String> images = null;
	String newsImage = null;
	int type = CHANNEL_FOLDER;
	long pubDate = 0;
	String version = null;
	String xmlUrl = null;
	int total = 0;
	int unreadNum = 0;
	boolean isRead = false;
	long lastRefreshTime = 0; // not persistent
	/**
	 * Set by addNewsItems whenever it stores new items outside of loading, and written as refTime
	 * when positive.
	 */
	long lastDataRefreshTime = 0;
	String filter = null;
	/**
	 * Derived from filter by setFilter; null means isItemFitFilter lets every item through.
	 */
	String[] filterStrs = null;
	/**
	 * Cap on stored items: addNewsItems calls trimNewsItems when total exceeds it, and
	 * saveNewsItems drops the oldest items beyond it when it is positive.
	 */
	int maxNum = 0;
	int interval = 0;
	boolean expanded = false;
	boolean needPrompt = false;
	String id = null;
	private boolean lastRefreshStatus = false; // not persistent
	Channel parent = null;
	Vector<Channel> children = null;
	/**
	 * Keys are pubDates cut to the day by Util.trimTime, and items without a pubDate are filed
	 * under new Date(0). Trim and remove delete a day's key once its vector is empty.
	 */
	Hashtable<Date, Vector<NewsItem>> dateToNewsItems	= null;
	/**
	 * Called in insertion order, on the caller's thread.
	 */
	Vector<ChannelListener> listeners = null;
	/**
	 * False until loadNewsItems runs, and reset by unloadNewsItems. While it is false, the item
	 * getters and addNewsItems load from disk first.
	 */
	boolean isLoaded = false;
	/**
	 * Set when items are added outside of loading, removed or modified. saveNewsItems writes only
	 * when this and isLoaded are both true.
	 */
	boolean isDirty = false;
	int clickNum = 0;
	String templateId = null;
	private int iconId = 0;
	/**
	 * Persisted as downHash when non-null.
	 */
	Integer lastDownloadHash = null;
	boolean downloadContent = true;

	/**
	 * maxNum and interval come from the Configuration singleton, so it must be ready before any
	 * Channel (or clone) is built. New nodes start as read folders with prompting on and a
	 * successful last refresh.
	 */
	public Channel() {
		type = CHANNEL_FOLDER;
		total = 0;
		isRead = true;
		maxNum = Configuration.getInstance().getChannel_maxNum();
		interval = Configuration.getInstance().getChannel_interval();
		expanded = false;
		needPrompt = true; // default is true
		lastRefreshStatus = true;
		children = new Vector<Channel>();
		dateToNewsItems = new Hashtable<Date, Vector<NewsItem>>();
		listeners = new Vector<ChannelListener>();
		isLoaded = false;
		isDirty = false;
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * Example: "\"big news\"" becomes the single phrase big news; big news becomes the two terms
	 * big and news; news stays one term. A quoted string needs more than two characters, so ""
	 * alone is kept literally as a term.
	 */
	public void setFilter(String filter) {
		this.filter = filter;
		if (filter == null || "".equals(filter.trim())) {
			this.filterStrs = null;
		} else if (filter.length() > 2 && "\"".equals(filter.substring(0, 1))
				&& "\"".equals(filter.substring(filter.length() - 1))) {
			// a quoted filter is matched as one phrase
			this.filterStrs = new String[1];
			this.filterStrs[0] = filter.substring(1, filter.length() - 1);
		} else if (filter.indexOf(" ") >= 0) {
			this.filterStrs = filter.split(" ");
		} else {
			this.filterStrs = new String[1];
			this.filterStrs[0] = filter;
		}
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public long getLastRefreshTime() {
		return lastRefreshTime;
	}

	public void setLastRefreshTime(long lastRefreshTime) {
		this.lastRefreshTime = lastRefreshTime;
	}

	public int getMaxNum() {
		return maxNum;
	}

	public void setMaxNum(int maxNum) {
		this.maxNum = maxNum;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public synchronized int getTotal() {
		// When items are in memory, the count is rebuilt from the day vectors and stored back into
		// total. Otherwise the last stored value is returned, such as one read from the persisted
		// total attribute.
		if (isLoaded) {
			total = 0;
			Object[] items = dateToNewsItems.keySet().toArray();
			for (int i = 0; i < items.length; i++) {
				Vector<NewsItem> dateNewsItems = dateToNewsItems.get(items[i]);
				total += dateNewsItems.size();
			}
		}
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getUnreadNum() {
		return unreadNum;
	}

	public void setUnreadNum(int unread) {
		this.unreadNum = unread;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getXmlUrl() {
		return xmlUrl;
	}

	public void setXmlUrl(String xmlUrl) {
		this.xmlUrl = xmlUrl;
		// The id is derived only while none is set, so a later URL change never renames the
		// channel's data files. Calling setId first keeps the given id.
		if (id == null) {
			this.id = Util.fromURLToChannelID(xmlUrl);
		}
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGenerator() {
		return generator;
	}

	public void setGenerator(String generator) {
		this.generator = generator;
	}
	
	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String id) {
		templateId = id;
	}

	public Vector<Channel> getChildren() {
		return children;
	}

	/**
	 * Direct children come first, then the descendants of each folder child in order; for a root
	 * holding folder A (with x) and channel b the result is [A, b, x].
	 */
	public Vector<Channel> getAllChildren() {
		Vector<Channel> ret = new Vector<Channel>();
		if (children != null && children.size() != 0) {
			ret.addAll(children);
		}
		for (int i = 0; i < children.size(); i++) {
			Channel child = children.get(i);
			if (child.getType() == CHANNEL_FOLDER) {
				Vector<Channel> allchildren = child.getAllChildren();
				if (allchildren != null) {
					ret.addAll(allchildren);
				}
			}
		}
		return ret;
	}

	public void setChildren(Vector<Channel> children) {
		this.children = children;
	}

	public Channel getParent() {
		return parent;
	}

	public void setParent(Channel parent) {
		this.parent = parent;
	}

	/**
	 * Keeps the two-way link: the child's parent points back to this node.
	 */
	public void addChild(Channel child) {
		children.add(child);
		child.setParent(this);
	}

	public void insertChildAt(Channel child, int index) {
		children.insertElementAt(child, index);
		child.setParent(this);
	}

	public void removeChild(Channel child) {
		children.remove(child);
	}

	/**
	 * Date keys sort ascending, so the oldest day comes first and each day keeps its vector order;
	 * saveNewsItems and trim rely on that oldest-first order. The vector is new but the items are
	 * shared, and total is reset to its size.
	 */
	public synchronized Vector<NewsItem> getNewsItems() {
		if (!isLoaded) {
			loadNewsItems();
		}
		Vector<NewsItem> resultItems = new Vector<NewsItem>();
		Object[] items = dateToNewsItems.keySet().toArray();
		Arrays.sort(items);
		for (int i = 0; i < items.length; i++) {
			Vector<NewsItem> dateNewsItems = dateToNewsItems.get(items[i]);
			if (dateNewsItems != null) {
				resultItems.addAll(dateNewsItems);
			}
		}
		total = resultItems.size();
		return resultItems;
	}

	public synchronized Vector<NewsItem> getNewsItemsofDates(Date from, Date to) {
		if (!isLoaded) {
			loadNewsItems();
		}
		Vector<NewsItem> resultItems = new Vector<NewsItem>();
		Object[] items = dateToNewsItems.keySet().toArray();
		Arrays.sort(items);
		int totalNum = 0;
		// Null bounds widen to the epoch and Long.MAX_VALUE, so null on both sides returns every
		// day.
		Date realFrom = from;
		Date realTo = to;
		if (from == null) {
			realFrom = new Date(0);
		}
		if (to == null) {
			realTo = new Date(Long.MAX_VALUE);
		}
		for (int i = 0; i < items.length; i++) {
			Vector<NewsItem> dateNewsItems = dateToNewsItems.get(items[i]);
			if (dateNewsItems != null) {
				int dateItemCount = dateNewsItems.size();
				totalNum += dateItemCount;
				// before and after are strict, so a day key equal to from or to is left out. The
				// epoch key, which holds items without a pubDate, is always included.
				if ((realFrom.before((Date) items[i]) && realTo.after((Date) items[i]))
						|| (new Date(0).equals(items[i]))) {
					resultItems.addAll(dateNewsItems);
				}
			}
		}
		// total counts every stored item, not only those inside the range.
		total = totalNum;
		return resultItems;
	}

	/**
	 * An item counts as unread only when it is neither read nor viewed; both counters are
	 * refreshed from this pass.
	 */
	public synchronized Vector<NewsItem> getUnreadNewsItems() {
		if (!isLoaded) {
			loadNewsItems();
		}
		Vector<NewsItem> resultItems = new Vector<NewsItem>();
		Object[] items = dateToNewsItems.keySet().toArray();
		Arrays.sort(items);
		int totalNum = 0;
		for (int i = 0; i < items.length; i++) {
			Vector<NewsItem> dateNewsItems = dateToNewsItems.get(items[i]);
			if (dateNewsItems != null) {
				int dateItemCount = dateNewsItems.size();
				totalNum += dateItemCount;
				for (int j = 0; j < dateItemCount; j++) {
					NewsItem item = dateNewsItems.get(j);
					if (!item.isRead() && !item.isViewed()) {
						resultItems.add(item);
					}
				}
			}
		}
		total = totalNum;
		unreadNum = resultItems.size();
		return resultItems;
	}

	/**
	 * Passes isLoading false, so stored items are loaded first and events, dirty marking and
	 * trimming all apply.
	 */
	public synchronized boolean addNewsItems(Vector<NewsItem> newsItems) {
		return addNewsItems(newsItems, false);
	}

	/**
	 * 
	 * @param newsItems
	 * @return true if there are new items
	 */
	public synchronized boolean addNewsItems(Vector<NewsItem> newsItems, boolean isLoading) {
		boolean foundNewItem = false;
		Vector<NewsItem> newItems = new Vector<NewsItem>();
		if (newsItems != null) {
			if (!isLoaded && !isLoading) {
				loadNewsItems();
			}
			if (isLoading) {
				unreadNum = 0;
				total = 0;
			}
			foundNewItem = false;
			// Runs from the last input element to the first, so for a day that does not exist yet
			// the last input item is the one that creates it.
			for (int i = newsItems.size() - 1; i >= 0; i--) {
				NewsItem item = newsItems.get(i);
				// Items with no pubDate are given the epoch, which changes the caller's item and
				// files it under the Date(0) key.
				if (item.getPubDate() == null) {
					item.setPubDate(new Date(0));
				}
				// if item can not fit filter, ignore
				if (!isItemFitFilter(item)) {
					continue;
				}
				// trim the time based on date. If it is old one, do nothing
				Date dateOnly = Util.trimTime(item.getPubDate());

				// The first item of a day opens a new vector and needs no duplicate check.
				if (dateToNewsItems.get(dateOnly) == null) {
					Vector<NewsItem> dateNewsItems = new Vector<NewsItem>(1);
					dateNewsItems.add(item);
					dateToNewsItems.put(dateOnly, dateNewsItems);
					foundNewItem = true;
					if (!item.isRead() && !item.isViewed()) {
						unreadNum++;
					}
					newItems.add(item);
					total++;
				} else {
					Vector<NewsItem> dateNewsItems = dateToNewsItems.get(dateOnly);
					boolean isOldItem = false;
					for (int j = 0; j < dateNewsItems.size(); j++) {
						// Duplicates are detected with NewsItem.equals, and only among items of
						// the same day.
						if (item.equals(dateNewsItems.get(j))) {
							isOldItem = true;
							break;
						}
					}
					if (isOldItem) {
						continue;
					} else {
						foundNewItem = true;
						NewsItem firstitem = dateNewsItems.get(0);
						// When the day's first item was fetched later than the new one, the new
						// item goes to the front. Otherwise it is appended, including when either
						// fetch date is null.
						if (firstitem.getFetchDate() != null && item.getFetchDate() != null
								&& firstitem.getFetchDate().after(item.getFetchDate())) {
							dateNewsItems.add(0, item);
						} else {
							dateNewsItems.add(item);
						}
						newItems.add(item);
						if (!item.isRead() && !item.isViewed()) {
							unreadNum++;
						}
						total++;
					}
				}
			}
			// Listeners are told before trimming, so the event can list items that trimNewsItems
			// removes right after.
			if (foundNewItem && !isLoading) {
				ChannelChangeEvent event = new ChannelChangeEvent(this, newItems, ChannelChangeEvent.NEWSITEM_ADDED);
				setLastDataRefreshTime(System.currentTimeMillis());
				notifyContentChange(event);
				isDirty = true;
			}
			// trim based on max number
			if (total > maxNum && !isLoading) {
				trimNewsItems();
			}

			return foundNewItem;
		}
		return foundNewItem;
	}

	/**
	 * Removes total minus maxNum items, taking from the front of the oldest days first and
	 * deleting each item's content files. Example: maxNum 20, total 23, oldest day with 2 items
	 * and next day with 5 removes both from the first day, which is dropped, and one from the
	 * front of the next. It relies on total being accurate and neither notifies listeners nor
	 * marks the node dirty.
	 */
	public synchronized void trimNewsItems() {
		int trimCount = total - maxNum;
		if (trimCount > 0) {
			Object[] items = dateToNewsItems.keySet().toArray();
			Arrays.sort(items);
			for (int i = 0; i < items.length; i++) {
				if (trimCount > 0) {
					Vector<NewsItem> dateNewsItems = dateToNewsItems.get(items[i]);
					int dateTotal = dateNewsItems.size();
					if (dateNewsItems != null && dateTotal > 0) {
						for (int j = 0; j < dateTotal; j++) {
							if (trimCount > 0) {
								NewsItem removedItem = dateNewsItems.remove(0);
								removeNewsContent(removedItem);
								if (!removedItem.isRead() && !removedItem.isViewed()) {
									unreadNum--;
								}
								trimCount--;
								total--;
							} else {
								break;
							}
						}
						if (dateNewsItems.size() == 0) {
							dateToNewsItems.remove(items[i]);
						}
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Each item is found under its day key by equals, and only the first match is removed. Null
	 * entries and items whose day is absent are skipped.
	 */
	public synchronized void removeNewsItems(Vector<NewsItem> newsItems) {
		Vector<NewsItem> removedItems = new Vector<NewsItem>();
		for (int i = 0; i < newsItems.size(); i++) {
			NewsItem item = newsItems.get(i);
			if (item == null) {
				continue;
			}
			// items are kept under their publication date without time
			Vector<NewsItem> dateNewsItems = dateToNewsItems.get(Util.trimTime(item.getPubDate()));
			if (dateNewsItems == null) {
				continue;
			}
			for (int j = 0; j < dateNewsItems.size(); j++) {
				NewsItem newsItem = dateNewsItems.get(j);
				if (item.equals(newsItem)) {
					removedItems.add(newsItem);
					if (!newsItem.isRead() && !newsItem.isViewed()) {
						unreadNum--;
					}
					dateNewsItems.remove(j);
					total--;
					break;
				}
			}
			// Dropping empty days keeps getNewsItems and trimNewsItems from walking empty vectors.
			if (dateNewsItems.size() == 0) {
				dateToNewsItems.remove(Util.trimTime(item.getPubDate()));
			}
		}
		if (removedItems.size() != 0) {
			isDirty = true;
			ChannelChangeEvent event = new ChannelChangeEvent(this, removedItems, ChannelChangeEvent.NEWSITEM_REMOVED);
			notifyContentChange(event);
		}
	}

	/**
	 * The map is not touched. The items are assumed to have been changed in place, and marking the
	 * node dirty makes saveNewsItems write those changes.
	 */
	public synchronized void modifyNewsItems(Vector<NewsItem> newsItems) {
		if (newsItems.size() != 0) {
			isDirty = true;
			ChannelChangeEvent event = new ChannelChangeEvent(this, newsItems, ChannelChangeEvent.NEWSITEM_MODIFIED);
			notifyContentChange(event);
		}
	}

	public void removeNewsItems(NewsItem newsitem) {
	}

	public void addChannelListener(ChannelListener listener) {
		listeners.add(listener);
	}

	public void removeChannelListener(ChannelListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Runs inside the synchronized item methods, so listener callbacks hold this channel's lock.
	 */
	protected void notifyContentChange(ChannelChangeEvent event) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).channelContentChanged(event);
		}
	}

	protected void notifyRefreshFailed(ChannelChangeEvent event) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).channelRefreshFailed(event);
		}
	}

	public void clearListeners() {
		listeners.clear();
	}

	/**
	 * Persistent form used to save the tree: attributes are written only when they differ from
	 * their defaults. title must be non-null because xmlEncode dereferences it. Folders wrap their
	 * children's output between an open and a close tag, while leaves close themselves.
	 */
	public String toXmlStr() {
		StringBuffer xmlStr = new StringBuffer();
		xmlStr.append("<outline ");
		xmlStr.append("title=\"" + xmlEncode(title) + "\" ");
		xmlStr.append("id=\"" + id + "\" ");
		if (text != null) {
			xmlStr.append("text=\"" + xmlEncode(text) + "\" ");
		}
		if (description != null) {
			xmlStr.append("description=\"" + xmlEncode(description) + "\" ");
		}
		if (generator != null) {
			xmlStr.append("generator=\"" + xmlEncode(generator) + "\" ");
		}
		if (link != null) {
			xmlStr.append("link=\"" + xmlEncode(link) + "\" ");
		}
		if (type != CHANNEL_FOLDER) {
			xmlStr.append("type=\"" + CHANNEL_TYPE_STR[type] + "\" ");
		}
		if (version != null) {
			xmlStr.append("version=\"" + version + "\" ");
		}
		if (xmlUrl != null) {
			xmlStr.append("xmlUrl=\"" + xmlEncode(xmlUrl) + "\" ");
		}
		
		// getTotal may recount from memory, so a loaded channel writes its live count.
		int tempTotal = getTotal();
		if (tempTotal != 0) {
			xmlStr.append("total=\"" + tempTotal + "\" ");
		}
		if (unreadNum != 0) {
			xmlStr.append("unreadNum=\"" + unreadNum + "\" ");
		}
		if (!isRead) {
			xmlStr.append("isRead=\"" + isRead + "\" ");
		}
		if (!needPrompt) {
			xmlStr.append("needPrompt=\"" + needPrompt + "\" ");
		}
		if (filter != null) {
			xmlStr.append("filter=\"" + xmlEncode(filter) + "\" ");
		}
		if (maxNum != 0) {
			xmlStr.append("maxNum=\"" + maxNum + "\" ");
		}
		
		if (image != null) {
			xmlStr.append("img=\"" + xmlEncode(image) + "\" ");
		}
		
		if (newsImage != null) {
			xmlStr.append("newsimg=\"" + xmlEncode(newsImage) + "\" ");
		}
		
		// Names are joined with a trailing comma, so images a and b are written as imgs="a,b,".
		if (images != null) {
			xmlStr.append("imgs=\"");
			String[] imageNames = images.toArray(new String[0]);
			for (int i = 0; i < imageNames.length; i++) {
				xmlStr.append(xmlEncode(imageNames[i]) + ",");
			}
			xmlStr.append("\" ");
		}
		
		if (expanded) {
			xmlStr.append("expanded=\"" + expanded + "\" ");
		}
		if (interval != 0) {
			xmlStr.append("interval=\"" + interval + "\" ");
		}
		if (clickNum > 0) {
			xmlStr.append("click=\"" + clickNum + "\" ");
		}
		if (templateId != null) {
			xmlStr.append("templateId=\"" + templateId + "\" ");
		}
		if (lastDownloadHash != null) {
			xmlStr.append("downHash=\"" + lastDownloadHash + "\" ");
		}
		if (!downloadContent) {
			xmlStr.append("downCont=\"" + downloadContent + "\" ");
		}
		// refTime has no trailing space, so it must stay the last attribute before the tag closes.
		if (lastDataRefreshTime > 0) {
			xmlStr.append("refTime=\"" + lastDataRefreshTime + "\"");
		}
		if (type == CHANNEL_FOLDER) {
			xmlStr.append(">" + "\n");
			for (int i = 0; i < children.size(); i++) {
				xmlStr.append(children.get(i).toXmlStr());
			}
			xmlStr.append("</outline>" + "\n");
		} else {
			xmlStr.append("/>");
		}
		return xmlStr.toString();
	}

	/**
	 * Export form carrying only descriptive attributes and the feed URL, with no id, counters or
	 * settings. Leaves get an explicit closing tag here.
	 */
	public String toOpmlStr() {
		StringBuffer xmlStr = new StringBuffer();
		xmlStr.append("<outline ");
		xmlStr.append("title=\"" + xmlEncode(title) + "\" ");
		if (text != null) {
			xmlStr.append("text=\"" + xmlEncode(text) + "\" ");
		}
		if (description != null) {
			xmlStr.append("description=\"" + xmlEncode(description) + "\" ");
		}
		if (generator != null) {
			xmlStr.append("generator=\"" + xmlEncode(generator) + "\" ");
		}
		if (link != null) {
			xmlStr.append("link=\"" + xmlEncode(link) + "\" ");
		}
		if (type != CHANNEL_FOLDER) {
			xmlStr.append("type=\"" + CHANNEL_TYPE_STR[type] + "\" ");
		}
		if (xmlUrl != null) {
			xmlStr.append("xmlUrl=\"" + xmlEncode(xmlUrl) + "\" ");
		}
		if (type == CHANNEL_FOLDER) {
			xmlStr.append(">" + "\n");
			for (int i = 0; i < children.size(); i++) {
				xmlStr.append(children.get(i).toOpmlStr());
			}
			xmlStr.append("</outline>" + "\n");
		} else {
			xmlStr.append("></outline>");
		}
		return xmlStr.toString();
	}

	/**
	 * Shows the stored total, which is not recounted.
	 */
	public String toString() {
		return "title:" + title + " text:" + text + " description:" + description + " generator:"
				+ generator + " link:" + link + " type:" + type + " pubDate:" + pubDate + " xmlUrl:" + xmlUrl
				+ " total:" + total + " filter:" + filter + " maxNum:" + maxNum + " interval:" + interval
				+ " clickNum:" + clickNum;
	}

	/**
	 * Escapes only & " < >. Apostrophes pass through since every attribute is written in double
	 * quotes. A null source throws NullPointerException.
	 */
	private String xmlEncode(String source) {
		StringBuffer target = new StringBuffer();
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (c == '&') {
				target.append("&amp;");
			} else if (c == '"') {
				target.append("&quot;");
			} else if (c == '<') {
				target.append("&lt;");
			} else if (c == '>') {
				target.append("&gt;");
			} else {
				target.append(c);
			}
		}
		return target.toString();
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * getNewsItems returns the oldest items first, so removing index 0 drops the oldest until
	 * maxNum remain. Those items are left out of the saved list only and stay in memory, and only
	 * those marked as downloaded lose their content files.
	 */
	public synchronized void saveNewsItems() {
		if (isLoaded && isDirty) {
			if (Util.DEBUG) {
				Logger.log("save item:" + title + ":" + id);
			}
			ChannelDocument channelDoc = new ChannelDocument();
			channelDoc.setChannel(this);
			Vector<NewsItem> items = getNewsItems();
			if (maxNum > 0 && items.size() > maxNum) {
				int removeNum = items.size() - maxNum;
				for (int i = 0; i < removeNum; i++) {
					NewsItem item = items.remove(0);
					if (item.isDownloaded() != 0) {
						removeNewsContent(item);
					}
				}
			}
			channelDoc.setItems(items);
			channelDoc.save();
			isDirty = false;
		}
	}

	/**
	 * Loads with isLoading true, so the counters reflect just the loaded set and no event, dirty
	 * flag or trim follows. isDirty is then cleared because memory matches disk.
	 */
	public synchronized void loadNewsItems() {
		if (Util.DEBUG) {
			Logger.log("load item:" + title + ":" + id);
		}
		ChannelDocument channelDoc = new ChannelDocument();
		channelDoc.setChannel(this);
		channelDoc.load();
		addNewsItems(channelDoc.getItems(), true);
		isLoaded = true;
		isDirty = false;
	}

	/**
	 * Saves first, then clears each day vector and the map to free memory. The next item access
	 * reloads from disk.
	 */
	public synchronized void unloadNewsItems() {
		if (isLoaded) {
			saveNewsItems();
			Collection<Vector<NewsItem>> itemVectors = dateToNewsItems.values();
			Iterator<Vector<NewsItem>> it = itemVectors.iterator();
			while (it.hasNext()) {
				Vector<NewsItem> items = it.next();
				items.clear();
			}
			dateToNewsItems.clear();
			isLoaded = false;
		}
	}

	public synchronized void isDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	/**
	 * The plain data file is deleted, or the gzip variant only if the plain one is absent. Then
	 * every file in the item folder is deleted, followed by the folder itself. Failures are
	 * printed and not thrown, and items in memory stay as they are.
	 */
	public void removeNewsItemsFromDisk() {
		try {
			String fileName = Configuration.getInstance().getData_path() + File.separator + getId();
			File file = new File(fileName);
			if (file.exists()) {
				file.delete();
			} else {
				File file1 = new File(fileName + ChannelDocument.EXT_GZIP);
				if (file1.exists()) {
					file1.delete();
				}
			}
			String itemPathStr = Configuration.getInstance().getData_path() + File.separator + getId()
					+ ITEMS_FOLDER_SUFFIX;
			File itemPath = new File(itemPathStr);
			if (itemPath.exists()) {
				File[] contents = itemPath.listFiles();
				for (int i = 0; contents != null && i < contents.length; i++) {
					contents[i].delete();
				}
				itemPath.delete();
			}
			if (Util.DEBUG) {
				Logger.log("file deleted:" + Configuration.getInstance().getData_path() + File.separator + getId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean getLastRefreshStatus() {
		return lastRefreshStatus;
	}

	/**
	 * Only a failure fires an event: channelRefreshFailed gets an event with no items and code 0.
	 */
	public void setLastRefreshStatus(boolean lastRefreshStatus) {
		this.lastRefreshStatus = lastRefreshStatus;
		if (!lastRefreshStatus) {
			ChannelChangeEvent event = new ChannelChangeEvent(this, null, 0);
			notifyRefreshFailed(event);
		}
	}

	/**
	 * Terms are ORed and matched case-insensitively as substrings of the title or description.
	 * With the terms apple and pie, an item titled Apple news passes.
	 */
	protected boolean isItemFitFilter(NewsItem item) {
		if (filterStrs != null) {
			for (int i = 0; i < filterStrs.length; i++) {
				if ((item.getTitle() != null && item.getTitle().toUpperCase().indexOf(filterStrs[i].toUpperCase()) != -1)
						|| (item.getDescription() != null && item.getDescription().toUpperCase().indexOf(
								filterStrs[i].toUpperCase()) != -1)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	public boolean isNeedPrompt() {
		return needPrompt;
	}

	public void setNeedPrompt(boolean needPrompt) {
		this.needPrompt = needPrompt;
	}

	/**
	 * Pushes interval, needPrompt and maxNum down through every descendant, folders included, by
	 * recursing.
	 */
	public void applyPropToAllChild() {
		for (int i = 0; i < children.size(); i++) {
			Channel child = children.get(i);
			child.setInterval(interval);
			child.setNeedPrompt(this.needPrompt);
			child.setMaxNum(this.maxNum);
			child.applyPropToAllChild();
		}
	}

	/**
	 * Folders match other folders by title. rss and html channels match by xmlUrl even across the
	 * two types. A folder never equals a leaf. Vector.remove in removeChild uses this, so it
	 * removes the first child with the same title or URL.
	 */
	public boolean equals(Object object) {
		boolean ret = false;
		if (object == null || !(object instanceof Channel)) {
			return false;
		}
		Channel channel = (Channel) object;
		if (this.getType() == Channel.CHANNEL_FOLDER) {
			// folder
			if (this.getType() == channel.getType()) {
				if (this.getTitle() != null && this.getTitle().equals(channel.getTitle())) {
					ret = true;
				}
			}
		} else {
			// real news channel
			if ((this.getType() == Channel.CHANNEL_HTML || this.getType() == Channel.CHANNEL_RSS)) {
				if (Channel.CHANNEL_RSS == channel.getType()
						|| channel.getType() == Channel.CHANNEL_HTML) {
					if (this.getXmlUrl() != null && this.getXmlUrl().equals(channel.getXmlUrl())) {
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	// find all the child that is news channel
	public Vector<Channel> getLeafChildChannels() {
		Vector<Channel> leafChildren = new Vector<Channel>();
		for (int i = 0; i < children.size(); i++) {
			Channel channel = children.get(i);
			if (channel.getType() != Channel.CHANNEL_FOLDER) {
				leafChildren.add(channel);
			} else {
				leafChildren.addAll(channel.getLeafChildChannels());
			}
		}
		return leafChildren;
	}

	//	find the child that is news channel and the level is one about current channel
	public Vector<Channel> getLevelOneChildChannels() {
		Vector<Channel> levelOneChildren = new Vector<Channel>();
		for (int i = 0; i < children.size(); i++) {
			Channel channel = children.get(i);
			if (channel.getType() == Channel.CHANNEL_FOLDER) {
				Channel tempChannel = (Channel) channel.clone();
				Vector<Channel> directChildren = channel.getChildren();
				for (int j = 0; j < directChildren.size(); j++) {
					Channel childChannel = directChildren.get(j);
					if (childChannel.getType() != Channel.CHANNEL_FOLDER) {
						Channel cloneChild = (Channel) childChannel.clone();
						tempChannel.addChild(cloneChild);
					}
				}
				levelOneChildren.add(tempChannel);
				levelOneChildren.addAll(channel.getLevelOneChildChannels());
			}
		}
		return levelOneChildren;
	}

	public int getClickNum() {
		return clickNum;
	}

	/**
	 * Adds a delta; toXmlStr persists the result as click only when it is positive.
	 */
	public void addClickNum(int i) {
		this.clickNum += i;
	}

	public long getLastDataRefreshTime() {
		return lastDataRefreshTime;
	}

	public void setLastDataRefreshTime(long time) {
		this.lastDataRefreshTime = time;
	}

	/**
	 * Only settings are copied: children, items, listeners, counters, images and the icon stay at
	 * constructor defaults. The clone starts with a null id, so setXmlUrl derives its id from the
	 * URL rather than copying the original id.
	 */
	public Object clone() {
		Channel cloneChannel = new Channel();
		cloneChannel.setDescription(getDescription());
		cloneChannel.setExpanded(this.expanded);
		cloneChannel.setFilter(getFilter());
		cloneChannel.setGenerator(getGenerator());
		cloneChannel.setInterval(getInterval());
		cloneChannel.setLink(getLink());
		cloneChannel.setMaxNum(getMaxNum());
		cloneChannel.setNeedPrompt(isNeedPrompt());
		cloneChannel.setRead(isRead());
		cloneChannel.setTemplateId(getTemplateId());
		cloneChannel.setText(getText());
		cloneChannel.setTitle(getTitle());
		cloneChannel.setType(getType());
		cloneChannel.setXmlUrl(getXmlUrl());
		return cloneChannel;
	}

	/**
	 * True when no direct child is a folder, which includes a node with no children at all.
	 */
	public boolean isLeafFolder() {
		boolean ret = true;
		int childcount = getChildren().size();
		for (int i = 0; i < childcount; i++) {
			Channel channel = children.get(i);
			if (channel.getType() == Channel.CHANNEL_FOLDER) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	public long getPubDate() {
		return pubDate;
	}

	public void setPubDate(long pubDate) {
		this.pubDate = pubDate;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
	
	public ArrayList<String> getImages() {
		return this.images;
	}
	
	public void setImages(ArrayList<String> images) {
		this.images = images;
	}

	/**
	 * The list is created on first use, and an image already listed is ignored.
	 */
	public void addChannelImage(String image) {
		if (this.images == null) {
			this.images = new ArrayList<String>();
		}
		if (!this.images.contains(image)) {
			this.images.add(image);
		}
	}

	/**
	 * The passed collection is modified: names already held are removed from it before adding, so
	 * it must be modifiable. Duplicates within the argument itself are all added.
	 */
	public void addChannelImages(Collection<String> newImages) {
		if (this.images == null) {
			this.images = new ArrayList<String>();
		}
		newImages.removeAll(images);
		this.images.addAll(newImages);
	}

	public String getNewsImage() {
		return newsImage;
	}

	public void setNewsImage(String newsImage) {
		this.newsImage = newsImage;
	}

	public Integer getLastDownloadHash() {
		return lastDownloadHash;
	}

	public void setLastDownloadHash(Integer lastDownloadHash) {
		this.lastDownloadHash = lastDownloadHash;
	}

	public boolean isDownloadContent() {
		return downloadContent;
	}

	public void setDownloadContent(boolean downloadContent) {
		this.downloadContent = downloadContent;
	}

	/**
	 * The file name comes from the item link via Util.fromURLToID, inside the channel's item
	 * folder with the gzip extension, and is decoded as UTF-8. An empty id or any read failure
	 * gives "".
	 */
	public String loadNewsContent(NewsItem item) {
		String pathName = Configuration.getInstance().getData_path() + File.separator + getId() + Channel.ITEMS_FOLDER_SUFFIX;
		String itemId = Util.fromURLToID(item.getLink());
		if (itemId != null && itemId.length() > 0) {
			String fileName = pathName + File.separator + itemId + ChannelDocument.EXT_GZIP;
			File itemFile = new File(fileName);
			try {
				FileInputStream is = new FileInputStream(itemFile);
				return Util.convertStreamToString(new GZIPInputStream(new BufferedInputStream(is)), "UTF-8");
			} catch (Exception e){
				e.printStackTrace();
			} 
		}
		return "";
	}

	/**
	 * Returns true only when the content file existed. Only then are the item's downloaded images
	 * deleted from the same folder, one file per listed name.
	 */
	public boolean removeNewsContent(NewsItem item) {
		String pathName = Configuration.getInstance().getData_path() + File.separator + getId() + Channel.ITEMS_FOLDER_SUFFIX;
		String itemId = Util.fromURLToID(item.getLink());
		if (itemId != null && itemId.length() > 0) {
			String fileName = pathName + File.separator + itemId + ChannelDocument.EXT_GZIP;
			File itemFile = new File(fileName);
			try {
				if (itemFile.exists()) {
					itemFile.delete();
					ArrayList<String> downloadImages = item.getDownloadImages();
					if (downloadImages != null && downloadImages.size() > 0) {
						Iterator<String> it = downloadImages.iterator();
						while (it.hasNext()) {
							String imageFileName = pathName + File.separator + it.next();
							File imageFile = new File(imageFileName);
							if (imageFile.exists()) {
								imageFile.delete();
							}
						}
					}
					return true;
				}
			} catch (Exception e){
				e.printStackTrace();
			} 
		}
		return false;
	}
}
