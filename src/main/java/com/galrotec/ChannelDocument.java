/*
 * Turns a parsed RSS 2.0/0.91/0.92, RDF or Atom DOM into a Channel plus a vector of NewsItems, and
 * writes that pair back out as RSS 2.0 text for local storage. parseChannelDocument chooses a
 * branch by the root element name, fills the channel from header elements and builds one NewsItem
 * per item or entry element; the RSS branch also reads per-item state elements such as isRead,
 * Dnlded, Imgs and fDate. Items whose publication date is unusable get the current time as fetch
 * date. toXml serialises the held channel and items, save gzips that text into the configured data
 * directory under the channel id, and load reads the file back through parseChannelDocument.
 * m_channel must be set before save, load or toXml, since all three read it.
 */
package com.galrotec;

import com.galrotec.ui.Configuration;
import com.galrotec.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChannelDocument {
	public static final String EXT_GZIP = ".gzip";
	/**
	 * Ten days in milliseconds, 10*24*3600*1000 = 864,000,000, which still fits in an int;
	 * isInvalidPubDate uses it both as an offset from the epoch and as the allowed lead ahead of
	 * now.
	 */
	private static final int MIN_MINISEC = 10*24*3600*1000;
	/**
	 * The instant ten days after the epoch; publication dates earlier than this count as invalid.
	 */
	private static final Date MIN_DATE = new Date(MIN_MINISEC);
	/**
	 * Used only by the RSS branch: a later pubDate or dc:date element overwrites an item's stored
	 * pubDate only while that stored date is null or before this instant.
	 */
	private static final Date firstDate = new Date(1187194880);
	
	private Channel m_channel = null;
	private Vector<NewsItem> m_items = null;
	/**
	 * Raw text that toXml inserts between the XML declaration and the rss element; null inserts
	 * nothing.
	 */
	private String m_xmlHeader = null;
	
	public static ChannelDocument parseChannelDocument(Document doc) {
		// Same as the two-argument form with no base URL, so links are stored exactly as found in
		// the document.
		return parseChannelDocument(doc, null);
	}
	
	/**
	 * Returns null for a null document or an unrecognised root; otherwise always returns a
	 * document, whose channel and item list may be empty.
	 */
	public static ChannelDocument parseChannelDocument(Document doc, String baseurl) {
		if (doc == null)
			return null;
		ChannelDocument channelDoc = new ChannelDocument();
		Channel channel = new Channel();
		Vector<NewsItem> items = new Vector<NewsItem>(); 
	
		Element element = doc.getDocumentElement();
		String resourceType = element.getNodeName();
		
		// The comparisons ignore case, so roots such as "RSS" or "Feed" are accepted too.
		if (!"rss".equalsIgnoreCase(resourceType) && 
			!"rdf:RDF".equalsIgnoreCase(resourceType) &&
			!"feed".equalsIgnoreCase(resourceType)) {
			return null;
		}
		
		if ("rss".equalsIgnoreCase(resourceType)) {
			String version = element.getAttribute("version");
			// Any other version leaves the channel and item list empty, but the method still
			// returns a document rather than null.
			if ("2.0".equals(version) || "0.91".equals(version) ||
					"0.92".equals(version)) {
				Element channelEle = null;
				// Shared by every dated element in this document: the first non-empty date string
				// picks the format via Util.parseDateFormatStr, and every later date, fetch dates
				// included, is parsed with that same format.
				DateFormat dateFormat = null;
				NodeList rssChildren = element.getChildNodes();
				// Stops at the first element child named channel; the instanceof test skips text
				// and comment nodes between elements.
				for(int j=0; j<rssChildren.getLength(); j++) {
					if (rssChildren.item(j) instanceof Element) {
						channelEle = (Element)rssChildren.item(j);
						if ("channel".equals(channelEle.getNodeName()))
							break;
					}
				}
				NodeList channelChildren = channelEle.getChildNodes();
				// In RSS both the header elements and the item elements are children of channel; a
				// repeated header element overwrites the earlier value.
				for(int i=0; i<channelChildren.getLength(); i++) {
					Node childnode = channelChildren.item(i);
					if ("title".equals(childnode.getNodeName())) {
						channel.setTitle(getNodeContentValue(childnode));
					} else if ("id".equalsIgnoreCase(childnode.getNodeName())) {
						if (childnode.getFirstChild() != null)
							channel.setId(childnode.getFirstChild().getNodeValue());
					} else if ("description".equalsIgnoreCase(childnode.getNodeName())) {
						channel.setDescription(getNodeContentValue(childnode));
					} else if ("link".equalsIgnoreCase(childnode.getNodeName())) {
						String link;
						// Relative links are resolved against baseurl only when one is given;
						// otherwise the raw text is kept.
						if (baseurl != null)
							link = Util.toAbsoluteUrl(baseurl, getNodeContentValue(childnode));
						else
							link = getNodeContentValue(childnode);
						channel.setLink(link);
					} else if ("image".equalsIgnoreCase(childnode.getNodeName())) {
						NodeList imageChildren = childnode.getChildNodes();
						for(int j=0; j<imageChildren.getLength(); j++) {
							Node imageChild = imageChildren.item(j);
							if ("url".equalsIgnoreCase(imageChild.getNodeName())) {
								channel.setImage(getNodeContentValue(imageChild));
							}
						}
					} else if ("generator".equalsIgnoreCase(childnode.getNodeName())) {
						if (childnode.getFirstChild() != null)
							channel.setGenerator(childnode.getFirstChild().getNodeValue());
					} else if ("item".equalsIgnoreCase(childnode.getNodeName())) {
						NewsItem newsItem = new NewsItem();
						NodeList itemChildren = childnode.getChildNodes();
						for(int k=0; k<itemChildren.getLength(); k++) {
							Node itemnode = itemChildren.item(k);
							// Each child is guarded separately, so a bad value, for example Dnlded
							// text "abc" making Integer.valueOf throw, drops only that field and
							// the item is still added.
							try {
								if ("title".equalsIgnoreCase(itemnode.getNodeName())) {
									String title = getNodeContentValue(itemnode);
									// getNodeContentValue returns null for a title element with no
									// children; the title then becomes empty rather than staying
									// unset.
									if (title == null) {
										title = "";
									}
									newsItem.setTitle(title.trim());
								} else if ("description".equalsIgnoreCase(itemnode.getNodeName())) {
									newsItem.setDescription(getNodeContentValue(itemnode));
								} else if ("link".equalsIgnoreCase(itemnode.getNodeName())) {
									String link;
									// With a base URL the link is trimmed before resolving, so
									// surrounding whitespace does not reach the resolver; without
									// one it is stored untrimmed.
									if (baseurl != null) {
										link = getNodeContentValue(itemnode);
										if (link !=null) {
											link = link.trim();
										}
										link = Util.toAbsoluteUrl(baseurl, link);
									} else {
										link = getNodeContentValue(itemnode);
									}
									newsItem.setLink(link);
								} else if ("author".equalsIgnoreCase(itemnode.getNodeName())) {
									newsItem.setAuthor(getNodeContentValue(itemnode));
								} else if ("pubDate".equalsIgnoreCase(itemnode.getNodeName()) || 
										"dc:date".equalsIgnoreCase(itemnode.getNodeName())) {
									String datestr = getNodeContentValue(itemnode);
									// When both pubDate and dc:date appear, the first parsed value
									// is kept unless it is null or before firstDate; in that case
									// the later element replaces it.
									if (datestr != null && (newsItem.getPubDate() == null ||
											newsItem.getPubDate().before(firstDate))) {
										if (dateFormat == null && datestr.length() != 0) {
											dateFormat = Util.parseDateFormatStr(datestr);
										}
										Date date = Util.parseDate(datestr, dateFormat);
										newsItem.setPubDate(date);
									}
								} else if ("isRead".equalsIgnoreCase(itemnode.getNodeName())) {
									// Boolean.valueOf ignores case: "TRUE" gives true, and any
									// other text gives false.
									if (itemnode.getFirstChild() != null)
										newsItem.setRead(Boolean.valueOf(itemnode.getFirstChild().getNodeValue()));
								} else if ("isViewed".equalsIgnoreCase(itemnode.getNodeName())) {
									if (itemnode.getFirstChild() != null)
										newsItem.setViewed(Boolean.valueOf(itemnode.getFirstChild().getNodeValue()));
								} else if ("Dnlded".equalsIgnoreCase(itemnode.getNodeName())) {
									if (itemnode.getFirstChild() != null)
										newsItem.setDownloaded(Integer.valueOf(
												itemnode.getFirstChild().getNodeValue()));
								} else if ("Imgs".equalsIgnoreCase(itemnode.getNodeName())) {
									if (itemnode.getFirstChild() != null) {
										String imagesStr = itemnode.getFirstChild().getNodeValue();
										// A list such as "a.png,b.png" adds two download images,
										// in that order.
										String[] images = imagesStr.split(",");  
										for(int index=0; index<images.length; index++) {
											newsItem.addDownloadImage(images[index]);
										}
									}
								} else if ("fDate".equalsIgnoreCase(itemnode.getNodeName())) {
									// The fetch date uses the same shared dateFormat; if it is the
									// first date seen, it decides the format for every later date
									// in the document.
									String datestr = getNodeContentValue(itemnode);
									if (datestr != null) {
										if (dateFormat == null && datestr.length() != 0) {
											dateFormat = Util.parseDateFormatStr(datestr);
										}
										Date date = Util.parseDate(datestr, dateFormat);
										newsItem.setFetchDate(date);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Runs after all children are read, so an fDate read above prevents this;
						// only an item with an unusable pubDate and no fetch date gets the current
						// time.
						if (isInvalidPubDate(newsItem)) {
							newsItem.setFetchDate(new Date());
						}
						items.add(newsItem);
					}
				}
			}
		} else if ("rdf:RDF".equalsIgnoreCase(resourceType)) {
			DateFormat dateFormat = null;
			// In RDF the item elements are siblings of channel under the root, so a single pass
			// over the root's element children handles both.
			NodeList rssChildren = element.getChildNodes();
			for(int j=0; j<rssChildren.getLength(); j++) {
				if (rssChildren.item(j) instanceof Element) {
					Element channelEle = (Element)rssChildren.item(j);
					if ("channel".equals(channelEle.getNodeName())) {
						NodeList channelChildren = channelEle.getChildNodes();
						for(int i=0; i<channelChildren.getLength(); i++) {
							Node childnode = channelChildren.item(i);
							// RDF and Atom header fields take the first child's raw value, so the
							// CDATA preference of getNodeContentValue does not apply here.
							if ("title".equals(childnode.getNodeName())) {
								if (childnode.getFirstChild() != null)
									channel.setTitle(childnode.getFirstChild().getNodeValue());
							} else if ("id".equalsIgnoreCase(childnode.getNodeName())) {
								if (childnode.getFirstChild() != null)
									channel.setId(childnode.getFirstChild().getNodeValue());
							} else if ("description".equalsIgnoreCase(childnode.getNodeName())) {
								if (childnode.getFirstChild() != null)
									channel.setDescription(childnode.getFirstChild().getNodeValue());
							} else if ("link".equalsIgnoreCase(childnode.getNodeName())) {
								if (childnode.getFirstChild() != null) {
									String link;
									if (baseurl != null)
										link = Util.toAbsoluteUrl(baseurl, childnode.getFirstChild().getNodeValue());
									else
										link = childnode.getFirstChild().getNodeValue();
									channel.setLink(link);
								}
							} else if ("dc:creator".equalsIgnoreCase(childnode.getNodeName())) {
								// On an RDF channel, dc:creator is stored as the generator.
								if (childnode.getFirstChild() != null)
									channel.setGenerator(childnode.getFirstChild().getNodeValue());
							} else if ("dc:date".equalsIgnoreCase(childnode.getNodeName())) {
							} 
						}
					} else if ("item".equals(channelEle.getNodeName())) {
						NewsItem newsItem = new NewsItem();
						NodeList itemChildren = channelEle.getChildNodes();
						for(int k=0; k<itemChildren.getLength(); k++) {
							Node itemnode = itemChildren.item(k);
							try {
								if ("title".equalsIgnoreCase(itemnode.getNodeName())) {
									String title = null;
									if (itemnode.getFirstChild() != null) {
										title = itemnode.getFirstChild().getNodeValue();
									}
									if (title == null) {
										title = "";
									}
									newsItem.setTitle(title.trim());
								} else if ("description".equalsIgnoreCase(itemnode.getNodeName())) {
									if (itemnode.getFirstChild() != null)
										newsItem.setDescription(itemnode.getFirstChild().getNodeValue());
								} else if ("link".equalsIgnoreCase(itemnode.getNodeName())) {
									if (itemnode.getFirstChild() != null) {
										String link;
										if (baseurl != null)
											link = Util.toAbsoluteUrl(baseurl, itemnode.getFirstChild().getNodeValue());
										else
											link = itemnode.getFirstChild().getNodeValue();
										newsItem.setLink(link);
									}
								} else if ("author".equalsIgnoreCase(itemnode.getNodeName()) || 
										"dc:creator".equalsIgnoreCase(itemnode.getNodeName())) {
									if (itemnode.getFirstChild() != null)
										newsItem.setAuthor(itemnode.getFirstChild().getNodeValue());
								} else if ("dc:date".equalsIgnoreCase(itemnode.getNodeName()) ||
										"pubDate".equalsIgnoreCase(itemnode.getNodeName())) {
									// Unlike the RSS branch, each dc:date or pubDate here
									// overwrites the previous one, so the last date in document
									// order wins.
									String datestr = null;
									if (itemnode.getFirstChild() != null) {
										datestr = itemnode.getFirstChild().getNodeValue();
									}
									if (datestr != null) {
										if (dateFormat == null && datestr.length() != 0) {
											dateFormat = Util.parseDateFormatStr(datestr);
										}
										Date date = Util.parseDate(datestr, dateFormat);
										newsItem.setPubDate(date);
									}
								} else if ("isRead".equalsIgnoreCase(itemnode.getNodeName())) {
									if (itemnode.getFirstChild() != null)
										newsItem.setRead(Boolean.valueOf(itemnode.getFirstChild().getNodeValue()));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (isInvalidPubDate(newsItem)) {
							newsItem.setFetchDate(new Date());
						}
						items.add(newsItem);
					}
				}
			}
		} else if ("feed".equalsIgnoreCase(resourceType)) {
			DateFormat dateFormat = null;
			// Atom has no channel wrapper: header fields and entry elements are direct children of
			// the feed root.
			NodeList channelChildren = element.getChildNodes();
			for(int i=0; i<channelChildren.getLength(); i++) {
				Node childnode = channelChildren.item(i);
				if ("title".equals(childnode.getNodeName())) {
					if (childnode.getFirstChild() != null)
						channel.setTitle(childnode.getFirstChild().getNodeValue());
				} else if ("id".equalsIgnoreCase(childnode.getNodeName())) {
					if (childnode.getFirstChild() != null)
						channel.setId(childnode.getFirstChild().getNodeValue());
				} else if ("description".equalsIgnoreCase(childnode.getNodeName())) {
					if (childnode.getFirstChild() != null)
						channel.setDescription(childnode.getFirstChild().getNodeValue());
				} else if ("link".equalsIgnoreCase(childnode.getNodeName())) {
					if (childnode.getFirstChild() != null) {
						String link;
						if (baseurl != null)
							link = Util.toAbsoluteUrl(baseurl, childnode.getFirstChild().getNodeValue());
						else
							link = childnode.getFirstChild().getNodeValue();
						channel.setLink(link);
					}
				} else if ("generator".equalsIgnoreCase(childnode.getNodeName())) {
					if (childnode.getFirstChild() != null)
						channel.setGenerator(childnode.getFirstChild().getNodeValue());
				} else if ("entry".equalsIgnoreCase(childnode.getNodeName())) {
					NewsItem newsItem = new NewsItem();
					NodeList itemChildren = childnode.getChildNodes();
					for(int k=0; k<itemChildren.getLength(); k++) {
						Node itemnode = itemChildren.item(k);
						try {
							if ("title".equalsIgnoreCase(itemnode.getNodeName())) {
								String title = null;
								if (itemnode.getFirstChild() != null) {
									title = itemnode.getFirstChild().getNodeValue();
								}
								if (title == null) {
									title = "";
								}
								newsItem.setTitle(title.trim());
							} else if ("description".equalsIgnoreCase(itemnode.getNodeName())
									|| "content".equalsIgnoreCase(itemnode.getNodeName())) {
								if (itemnode.getFirstChild() != null)
									newsItem.setDescription(itemnode.getFirstChild().getNodeValue());
							} else if ("link".equalsIgnoreCase(itemnode.getNodeName())) {
								String link = null;
								// Text content comes first; an empty element such as <link
								// href="x"/> falls back to its href attribute, which is stored
								// without baseurl resolution. If neither exists the link is set to
								// null, and with several link elements the last one decides.
								if (itemnode.getFirstChild() != null) {
									link = itemnode.getFirstChild().getNodeValue();
									if (baseurl != null) {
										link = Util.toAbsoluteUrl(baseurl, link);
									}
									newsItem.setLink(link);
								} else {
									if (itemnode.getAttributes() != null &&
											itemnode.getAttributes().getNamedItem("href") != null) {
										link = itemnode.getAttributes().getNamedItem("href").getNodeValue();
									}
									newsItem.setLink(link);
								}
							} else if ("author".equalsIgnoreCase(itemnode.getNodeName())) {
								// a name child, as Atom 1.0 gives it, wins over plain text
								if (itemnode.getFirstChild() != null)
									newsItem.setAuthor(itemnode.getFirstChild().getNodeValue());
								NodeList authorChildren = itemnode.getChildNodes();
								for(int j=0; j<authorChildren.getLength(); j++) {
									Node authorChildNode = authorChildren.item(j);
									if ("name".equalsIgnoreCase(authorChildNode.getNodeName())) {
										newsItem.setAuthor(getNodeContentValue(authorChildNode));
									}
								}
							} else if ("created".equalsIgnoreCase(itemnode.getNodeName())
									|| "published".equalsIgnoreCase(itemnode.getNodeName())
									|| "updated".equalsIgnoreCase(itemnode.getNodeName())) {
								// created, published and updated all set the publication date, and
								// the last in the entry wins; for example, published followed by
								// updated keeps the updated time.
								String datestr = null;
								if (itemnode.getFirstChild() != null) {
									datestr = itemnode.getFirstChild().getNodeValue();
								}
								if (datestr != null) {
									if (dateFormat == null && datestr.length() != 0) {
										dateFormat = Util.parseDateFormatStr(datestr);
									}
									Date date = Util.parseDate(datestr, dateFormat);
									newsItem.setPubDate(date);
								}
							} else if ("isRead".equalsIgnoreCase(itemnode.getNodeName())) {
								if (itemnode.getFirstChild() != null)
									newsItem.setRead(Boolean.valueOf(itemnode.getFirstChild().getNodeValue()));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (isInvalidPubDate(newsItem)) {
						newsItem.setFetchDate(new Date());
					}
					items.add(newsItem);
				}
			}
		}
		
		// Titles from all three formats are trimmed here, once, after parsing.
		if (channel != null && channel.getTitle() != null) {
			channel.setTitle(channel.getTitle().trim());
		}
		channelDoc.setChannel(channel);
		channelDoc.setItems(items);
		
		return channelDoc;
	}
	
	/**
	 * True when the publication date is missing, before MIN_DATE or more than ten days after now,
	 * and no fetch date is set yet. Example: a date two weeks ahead counts as invalid, while one a
	 * week ahead does not.
	 */
	public static boolean isInvalidPubDate(NewsItem newsItem) {
		// Both bounds are strict because after and before are strict: a date exactly ten days past
		// the epoch, or exactly now plus ten days, is still valid.
		return (newsItem.getPubDate() == null || MIN_DATE.after(newsItem.getPubDate()) || new Date(System.currentTimeMillis()+MIN_MINISEC).before(newsItem.getPubDate())) && newsItem.getFetchDate() == null;  
	}

	public Channel getChannel() {
		return m_channel;
	}

	public void setChannel(Channel channel) {
		this.m_channel = channel;
	}

	public Vector<NewsItem> getItems() {
		return m_items;
	}

	public void setItems(Vector<NewsItem> items) {
		this.m_items = items;
	}

	public void addItem(NewsItem item) {
		// m_items must already have been set by setItems or by parsing. The stored vector is the
		// caller's own reference, so anyone holding it sees the added item.
		this.m_items.add(item);
	}
	/**
	 * Escapes '&' and '<'; every other character passes through unchanged.
	 */
	private String xmlEncode(String source) {
		StringBuffer target = new StringBuffer();
		// source must not be null, since length() is called on it; for example "a<b & c" becomes
		// "a&lt;b &amp; c".
		for (int i=0; i<source.length(); i++) {
			if (source.charAt(i) == '<') {
				target.append("&lt;");
			} else if (source.charAt(i) != '&') {
				target.append(source.charAt(i));
			} else target.append("&amp;");
		}
		
		return target.toString();
	}
	public String toXml() {
		// Serialises with full, untruncated descriptions.
		return toXml(false);
	}
	
	/**
	 * m_channel and its title must be non-null; the other optional channel fields are left out
	 * when null.
	 */
	public String toXml(boolean simpleDescription) {
		StringBuffer xmlStr = new StringBuffer();
		xmlStr.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + 
				(m_xmlHeader == null ? "" :  m_xmlHeader) + "<rss version=\"2.0\"><channel>");
		xmlStr.append("<title>" + xmlEncode(m_channel.getTitle()) + "</title>");
		xmlStr.append("<id>" + m_channel.getId() + "</id>");
		if (m_channel.getText() != null) {
			xmlStr.append("<text>" + xmlEncode(m_channel.getText()) + "</text>");
		}
		if (m_channel.getDescription() != null) {
			String description = m_channel.getDescription();
			// Truncation happens before tag stripping. A 250-character description is cut to its
			// first 100 characters and then loses its tags, so the result can be shorter than 100.
			// A tag cut open at the boundary, such as "<b", has no closing '>' and so survives the
			// regex, and xmlEncode turns its '<' into &lt;.
			if (simpleDescription && description.length() > 100) {
				description = description.substring(0, 100);
			}
			// The regex removes every run from '<' up to the next '>'.
			xmlStr.append("<description>" + xmlEncode(description.replaceAll("\\<[^>]*>","")) + "</description>");
		}
		if (m_channel.getGenerator() != null) {
			xmlStr.append("<generator>" + xmlEncode(m_channel.getGenerator()) + "</generator>");
		}
		if (m_channel.getLink() != null) {
			xmlStr.append("<link>" + xmlEncode(m_channel.getLink()) + "</link>");
		}
		// Folder channels get no type element; every other type indexes Channel.CHANNEL_TYPE_STR,
		// so getType() must be a valid index into that array.
		if (m_channel.getType() != Channel.CHANNEL_FOLDER) {
			xmlStr.append("<type>" + Channel.CHANNEL_TYPE_STR[m_channel.getType()] + "</type>");
		}
		if (m_channel.getXmlUrl() != null) {
			xmlStr.append("<xmlUrl>" + xmlEncode(m_channel.getXmlUrl()) + "</xmlUrl>");
		}
		if (m_items != null) {
			// Items are written from last to first. Parsing appends in document order, so a save
			// followed by load reverses the order of the item vector.
			for(int i=m_items.size()-1; i>=0; i--) {
				NewsItem newsItem = m_items.get(i);
				// Each item serialises itself, with the same simpleDescription flag.
				String itemStr = newsItem.toXml(simpleDescription);
				xmlStr.append(itemStr);
			}
		}
		xmlStr.append("</channel></rss>");
		return xmlStr.toString();
	}

	public void save() {
		try {
			// The channel id is used directly as the file name under the configured data path.
			String fileName = Configuration.getInstance().getData_path() + File.separator +m_channel.getId();
			File file = new File(fileName);
			// Removes any uncompressed copy first, because load prefers the plain file and would
			// otherwise keep reading it instead of the new gzip file.
			if (file.exists()) {
				file.delete();
			}
			file = new File(fileName + EXT_GZIP);
			FileOutputStream os = new FileOutputStream(file);
			// Closing the gzip stream in finally writes the gzip trailer and closes the buffered
			// and file streams beneath it.
			GZIPOutputStream gzipos = new GZIPOutputStream(new BufferedOutputStream(os));
			try {
				// Encoded as UTF-8 to match the encoding declared in the XML header.
				gzipos.write(toXml().getBytes("UTF-8"));
			} finally {
				gzipos.close();
			}
		} catch (Exception e) {
			// Failures are only printed, so callers are not told whether the save succeeded.
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces m_items with the items read from disk and leaves m_channel as it is; if neither
	 * file exists it returns without changing anything.
	 */
	public void load() {
		try {
			boolean isGzip = false;
			String fileName = Configuration.getInstance().getData_path() + File.separator +m_channel.getId();
			File file = new File(fileName);
			// The plain file takes precedence; the .gzip name is tried only when the plain file is
			// absent.
			if (!file.exists()) {
				file = new File(fileName + EXT_GZIP);
				isGzip = true;
				if (!file.exists()) return;
			}
			FileInputStream is = new FileInputStream(file);
			try {
				BufferedInputStream bufferedIs = new BufferedInputStream(is, 40960);
				DocumentBuilderFactory factory = XMLUtil.getDocumentBuilderFactory();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = null;
				if (!isGzip) {
					document = builder.parse(bufferedIs);
				} else {
					// Both cases parse from the same 40960-byte buffered stream; only the gzip
					// case adds decompression.
					GZIPInputStream gzipis = new GZIPInputStream(bufferedIs);
					document = builder.parse(gzipis);
				}
				// Parsed without a base URL, so stored links come back exactly as written.
				ChannelDocument channelDoc = ChannelDocument.parseChannelDocument(document);
				setItems(channelDoc.getItems());
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null for a null node or a node with no children, and the single child's value when
	 * there is exactly one child. With several children it prefers the first CDATA section; for
	 * example, a newline, <![CDATA[Hi]]> and another newline give "Hi". Without any CDATA section
	 * it falls back to the first child's value.
	 */
	private static String getNodeContentValue(Node node) {
		String result = null;
		if (node == null)
			return null;
		NodeList children = node.getChildNodes();
		if (children.getLength() == 1) {
			result = node.getFirstChild().getNodeValue();
		} else if (children.getLength() > 1) {
			for(int i=0; i<children.getLength(); i++) {
				Node child = children.item(i);
				if ("#cdata-section".equalsIgnoreCase(child.getNodeName())) {
					result = child.getNodeValue();
					break;
				}
			}
			if (result == null) {
				result = node.getFirstChild().getNodeValue();
			}
		}
		return result;
	}
	
	/**
	 * Takes effect on the next toXml call; the text is inserted as given, without escaping.
	 */
	public void setXmlHeader(String header) {
		this.m_xmlHeader = header;
	}
}
