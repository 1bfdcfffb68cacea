/*
 * Reads an OPML outline into a tree of Channel objects and keeps one RssSeed for each distinct
 * feed url the non-folder channels name, plus a url-to-channels map and a url-to-last-content-hash
 * map. When seed content arrives through the RssCollectorListener callbacks, the items are routed
 * to every channel mapped to that seed's url and to the channels mapped to "*". Adding, moving,
 * refreshing and removing channels keep those maps in step and notify seed listeners. Model
 * listeners hear refresh begin and end, and channel events from each channel are forwarded to
 * channel listeners. saveChannels writes the tree back as OPML to the configured path.
 */
package com.galrotec;

import com.galrotec.ui.Configuration;
import com.galrotec.util.Logger;
import com.galrotec.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * to hold all channels, load channels from config file and provide options
 *
 */
public class ChannelsModel implements RssCollectorListener, ChannelListener {
	String _title = null;
	String _version = null;
	/**
	 * Feed url to its seed; the "*" url never gets an entry.
	 */
	Hashtable<String, RssSeed> _seeds = null;
	Vector<Channel> _channels = null;
	Vector<SeedListener> _seedsListeners = null;
	/**
	 * Feed url to every non-folder channel reading it, including channels under "*", in
	 * registration order.
	 */
	Hashtable<String, Vector<Channel>> _urlToChannels = null;
	Vector<ChannelsModelListener> _channelsModelListeners = null;
	Vector<ChannelListener> _channelListeners = null;

	/**
	 * Feed url to the hash of the last item list received for it, first filled from each channel's
	 * downHash attribute.
	 */
	Hashtable<String, Integer> _seedHash = null;

	/**
	 * Seeds found while loading are announced before any listener can be registered, so callers
	 * read them back through getSeeds.
	 */
	public ChannelsModel(InputStream is) {
		_seeds = new Hashtable<String, RssSeed>();
		_channels = new Vector<Channel>();
		_seedsListeners = new Vector<SeedListener>();
		_urlToChannels = new Hashtable<String, Vector<Channel>>();
		_channelsModelListeners = new Vector<ChannelsModelListener>();
		_channelListeners = new Vector<ChannelListener>();
		_seedHash = new Hashtable<String, Integer>();

		DocumentBuilderFactory factory = XMLUtil.getDocumentBuilderFactory();
		Document document = null;
		// If parsing fails, the document stays null and the model is left with no channels, title
		// or version; saveChannels then keeps the file as it is.
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(is);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (document != null) {
			Element element = document.getDocumentElement();
			// A root other than opml, or a version other than 1.0 or 1.1, returns early and leaves
			// an empty model.
			if (!"opml".equalsIgnoreCase(element.getNodeName())) {
				return;
			}

			_version = element.getAttribute("version");
			if (!"1.1".equals(_version) && !"1.0".equals(_version)) {
				return;
			}

			NodeList children = element.getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				if (!(children.item(j) instanceof Element)) {
					continue;
				}
				Element opmlEle = (Element) children.item(j);
				if ("head".equalsIgnoreCase(opmlEle.getNodeName())) {
					NodeList headChildren = opmlEle.getChildNodes();
					for (int k = 0; k < headChildren.getLength(); k++) {
						// If the head holds several title elements, the last one wins.
						if (!"title".equalsIgnoreCase(headChildren.item(k)
								.getNodeName())) {
							continue;
						}
						if (!(headChildren.item(k) instanceof Element)) {
							continue;
						}

						_title = headChildren.item(k).getTextContent();
						if(Util.DEBUG) {
							Logger.log("opml title:" + _title);
						}
					}
				} else if ("body".equalsIgnoreCase(opmlEle.getNodeName())) {
					NodeList bodyChildren = opmlEle.getChildNodes();
					for (int k = 0; k < bodyChildren.getLength(); k++) {
						// Only direct outline children of body become top-level channels; nesting
						// is handled by the recursion in parseOutline.
						if (!"outline".equalsIgnoreCase(bodyChildren.item(k)
								.getNodeName())) {
							continue;
						}
						if (!(bodyChildren.item(k) instanceof Element)) {
							continue;
						}
						Channel channel = parseOutline(bodyChildren.item(k));
						_channels.add(channel);
						if(Util.DEBUG) {
							Logger.log("get channel:" + channel.getTitle());
						}
					}
				}
			}
		}
	}

	/**
	 * Copies each known attribute onto a new Channel, registers it, then parses nested outlines as
	 * children. Numeric attributes use parseInt or parseLong, so a non-numeric value throws
	 * NumberFormatException out of the constructor, which catches only parse errors.
	 */
	private Channel parseOutline(Node outlineNode) {
		Channel channel = new Channel();
		NamedNodeMap nodemap = outlineNode.getAttributes();

		Node node = nodemap.getNamedItem("title");
		if (node != null) {
			channel.setTitle(node.getNodeValue());
		}

		node = nodemap.getNamedItem("text");
		if (node != null) {
			channel.setText(node.getNodeValue());
		}

		node = nodemap.getNamedItem("type");
		if (node != null) {
			// The search starts at index 1, so a type equal to CHANNEL_TYPE_STR[0] leaves the
			// channel's type unchanged.
			for (int i = 1; i < Channel.CHANNEL_TYPE_STR.length; i++) {
				if (Channel.CHANNEL_TYPE_STR[i].equalsIgnoreCase(node
						.getNodeValue())) {
					channel.setType(i);
				} else if ("html part".equalsIgnoreCase(node.getNodeValue())) {
					channel.setType(Channel.CHANNEL_HTML);
				}
			}
		}

		node = nodemap.getNamedItem("id");
		if (node != null) {
			channel.setId(node.getNodeValue());
		}

		node = nodemap.getNamedItem("xmlUrl");
		if (node != null) {
			channel.setXmlUrl(node.getNodeValue());
		}

		node = nodemap.getNamedItem("filter");
		if (node != null) {
			channel.setFilter(node.getNodeValue());
		}

		node = nodemap.getNamedItem("link");
		if (node != null) {
			channel.setLink(node.getNodeValue());
		}

		node = nodemap.getNamedItem("img");
		if (node != null) {
			channel.setImage(node.getNodeValue());
		}

		node = nodemap.getNamedItem("newsimg");
		if (node != null) {
			channel.setNewsImage(node.getNodeValue());
		}

		node = nodemap.getNamedItem("imgs");
		if (node != null) {
			// A value such as "a.png,b.png" adds two images; empty pieces between commas are added
			// as empty strings.
			String[] images = node.getNodeValue().split(",");
			for (int i = 0; i < images.length; i++) {
				channel.addChannelImage(images[i]);
			}
		}

		node = nodemap.getNamedItem("generator");
		if (node != null) {
			channel.setGenerator(node.getNodeValue());
		}

		node = nodemap.getNamedItem("maxNum");
		if (node != null) {
			channel.setMaxNum(Integer.parseInt(node.getNodeValue()));
		}

		node = nodemap.getNamedItem("interval");
		if (node != null) {
			channel.setInterval(Integer.parseInt(node.getNodeValue()));
		}

		node = nodemap.getNamedItem("expanded");
		if (node != null) {
			channel.setExpanded(Boolean.valueOf(node.getNodeValue()));
		}

		node = nodemap.getNamedItem("isRead");
		if (node != null) {
			channel.setRead(Boolean.valueOf(node.getNodeValue()));
		}

		node = nodemap.getNamedItem("needPrompt");
		if (node != null) {
			channel.setNeedPrompt(Boolean.valueOf(node.getNodeValue()));
		}

		node = nodemap.getNamedItem("total");
		if (node != null) {
			channel.setTotal(Integer.parseInt(node.getNodeValue()));
		}

		node = nodemap.getNamedItem("unreadNum");
		if (node != null) {
			channel.setUnreadNum(Integer.parseInt(node.getNodeValue()));
		}

		node = nodemap.getNamedItem("click");
		if (node != null) {
			channel.addClickNum(Integer.parseInt(node.getNodeValue()));
		}

		node = nodemap.getNamedItem("templateId");
		if (node != null) {
			channel.setTemplateId(node.getNodeValue());
		}

		node = nodemap.getNamedItem("refTime");
		if (node != null) {
			channel.setLastDataRefreshTime(Long.parseLong(node.getNodeValue()));
		}

		node = nodemap.getNamedItem("downHash");
		if (node != null) {
			channel.setLastDownloadHash(Integer.parseInt(node.getNodeValue()));
		}

		node = nodemap.getNamedItem("downCont");
		if (node != null) {
			channel.setDownloadContent(Boolean.valueOf(node.getNodeValue()));
		}

		// Registration happens before the children are attached, so for a folder the child loop in
		// addChannel finds nothing. Each child registers itself through its own parseOutline call,
		// so every channel is registered once.
		addChannel(channel);

		if (outlineNode instanceof Element) {
			Element outlineEle = (Element) outlineNode;
			NodeList children = outlineEle.getChildNodes();
			for (int k = 0; k < children.getLength(); k++) {
				// Only the node name is checked here, unlike the body loop.
				if ("outline".equalsIgnoreCase(children.item(k).getNodeName())) {
					Channel childChannel = parseOutline(children.item(k));
					channel.addChild(childChannel);
					childChannel.setParent(channel);
				}
			}
		}
		return channel;
	}

	public void addSeedListener(SeedListener listener) {
		_seedsListeners.add(listener);
	}

	protected void notifySeedAdded(RssSeed seed) {
		for (int i = 0; i < _seedsListeners.size(); i++) {
			_seedsListeners.get(i).seedAdded(seed);
		}
	}

	public static void main(String[] args) {
	}

	/**
	 * A non-folder channel gets this model as its listener and, for each url, is added to the
	 * url's channel list, with a seed created on first sight. A second channel on the same url
	 * reuses that seed, whose interval, type and template come from the first channel. A folder
	 * instead recurses into its current children.
	 */
	private void addChannel(Channel channel) {
		Vector<String> urls = Util.getUrls(channel.getXmlUrl());
		// type 0 is a folder; other types are fed by seeds
		if (channel.getType() != Channel.CHANNEL_FOLDER) {
			channel.addChannelListener(this);

			for (int i = 0; i < urls.size(); i++) {
				String url = urls.get(i);
				if (channel.getLastDownloadHash() != null) {
					_seedHash.put(url, channel.getLastDownloadHash());
				}

				Vector<Channel> tmpChannels = null;
				if (_urlToChannels.get(url) == null) {
					tmpChannels = new Vector<Channel>();
					_urlToChannels.put(url, tmpChannels);
				} else {
					tmpChannels = _urlToChannels.get(url);
				}

				tmpChannels.add(channel);
				// "*" marks a channel fed from every seed's content, so it never gets its own
				// seed.
				if (!"*".equals(url) && _seeds.get(url) == null) {
					RssSeed seed = new RssSeed(url, channel.getType(), 0L,
							channel.getInterval(), channel.getTemplateId());
					_seeds.put(url, seed);
					notifySeedAdded(seed);
					if(Util.DEBUG) {
						Logger.log("find seed:" + url);
					}
				}
			}
		} else {
			for (int i = 0; i < channel.getChildren().size(); i++) {
				Channel childChannel = channel.getChildren()
						.elementAt(i);
				addChannel(childChannel);
			}
		}
	}

	/**
	 * Attaches the channel to the top level or to parent, then registers it; a folder brings in
	 * all its existing children.
	 */
	public void addChannel(Channel parent, Channel newChannel) {
		if (parent == null) {
			_channels.add(newChannel);
		} else {
			parent.addChild(newChannel);
		}

		newChannel.setParent(parent);
		addChannel(newChannel);
	}

	/**
	 * Detaches the source first, then places it: at the end of the top level when target is null,
	 * as the last child of a folder target, otherwise just before the target among the target's
	 * siblings. Url maps and seeds are untouched because only tree position changes.
	 */
	public void moveChannel(Channel sourceChannel, Channel targetChannel) {
		Channel parentSourceChannel = sourceChannel.getParent();
		if (parentSourceChannel == null) {
			_channels.remove(sourceChannel);
		} else {
			parentSourceChannel.removeChild(sourceChannel);
		}

		if (targetChannel == null) {
			_channels.add(sourceChannel);
			sourceChannel.setParent(null);
		} else if (targetChannel.getType() == Channel.CHANNEL_FOLDER) {
			targetChannel.addChild(sourceChannel);
			sourceChannel.setParent(targetChannel);
		} else {
			Channel parentTargetChannel = targetChannel.getParent();
			if (parentTargetChannel != null) {
				// The index is read after the removal above. For example, top level [A, B, C] with
				// C moved onto A becomes [C, A, B].
				parentTargetChannel.insertChildAt(sourceChannel, parentTargetChannel.getChildren().indexOf(targetChannel));
			} else {
				_channels.insertElementAt(sourceChannel, _channels.indexOf(targetChannel));
			}
			sourceChannel.setParent(parentTargetChannel);
		}
	}

	@Override
	public void contentReceived(ContentReceivedEvent event) {
		RssSeed seed = (RssSeed) event.getSource();
		Vector<Channel> updatedChannels = null;
		
		// Null content only logs here and falls through; below, the url's channels get a failed
		// refresh status.
		if(event.getContent() == null) {
			if(Util.DEBUG) {
				Logger.log("****no content received, return");
			}
		}

		boolean hasDocReceived = false;
		Integer receivedHashcode = null;
		if (event.getContent() != null) {
			Integer seedHashcode = _seedHash.get(seed.getXmlUrl());
			// The content must be a ChannelDocument, or the cast throws ClassCastException.
			receivedHashcode = getNewsHashcode(((ChannelDocument) event
					.getContent()).getItems());
			if(Util.DEBUG) {
				Logger.log("get new content:" + seed.getXmlUrl() + ":" + receivedHashcode);
			}
			if (seedHashcode != null && seedHashcode.equals(receivedHashcode)) {
				if(Util.DEBUG) {
					Logger.log("****seed hash code is equal, same content received:" + seed.getXmlUrl());
				}
				hasDocReceived = true;
			}
			// Stored even when unchanged, so the map always holds the latest hash for the url.
			_seedHash.put(seed.getXmlUrl(), receivedHashcode);
		}

		if (_urlToChannels.get(seed.getXmlUrl()) != null) {
			updatedChannels = _urlToChannels.get(seed.getXmlUrl());
		}

		if (updatedChannels != null) {
			ChannelDocument receivedDoc = null;
			Vector<NewsItem> fetchedItems = null;
			if (event.getContent() != null) {
				receivedDoc = (ChannelDocument) event.getContent();
				fetchedItems = receivedDoc.getItems();
			}

			for (int i = 0; i < updatedChannels.size(); i++) {
				Channel channel = updatedChannels.get(i);
				if(hasDocReceived && channel.getLastDownloadHash() != null) {
					if(Util.DEBUG) {
						Logger.log("****channel hash code is equal, same content received:" + channel.getXmlUrl());
					}
					continue;
				}
				
				if(receivedHashcode != null) {
					channel.setLastDownloadHash(receivedHashcode);
				}
				
				if (event.getContent() != null) {
					// A channel whose items were not loaded before this update is unloaded again
					// afterwards, so receiving content does not leave its items in memory.
					boolean needUnload = !channel.isLoaded;

					boolean newItemsAdded = channel.addNewsItems(fetchedItems);
					// Success means at least one item arrived, whether or not any of them was new.
					if(fetchedItems != null && fetchedItems.size() > 0) {
						channel.setLastRefreshStatus(true);
					} else {
						channel.setLastRefreshStatus(false);
					}

					if (newItemsAdded) {
						channel.setRead(false);
					}

					// The feed's image is adopted only when the channel has none of its own.
					if (receivedDoc.getChannel().getImage() != null
							&& channel.getImage() == null) {
						channel.setImage(receivedDoc.getChannel().getImage());
					}

					if (needUnload) {
						channel.unloadNewsItems();
					}
				} else {
					channel.setLastRefreshStatus(false);
				}

				channel.setLastRefreshTime(System.currentTimeMillis());
			}
		}
		
		// "*" channels get every seed's items unless the content was unchanged, and are always
		// unloaded afterwards.
		if (_urlToChannels.get("*") != null && !hasDocReceived) {
			updatedChannels = _urlToChannels.get("*");
		} else {
			updatedChannels = null;
		}

		if (updatedChannels != null) {
			for (int i = 0; i < updatedChannels.size(); i++) {
				Channel channel = updatedChannels.get(i);
				if (event.getContent() != null) {
					boolean newItemsAdded = channel
							.addNewsItems(((ChannelDocument) event.getContent())
									.getItems());
					if (newItemsAdded) {
						channel.setRead(false);
					}
					channel.unloadNewsItems();
				}
			}
		}
	}

	@Override
	public void seedRefreshBegin(RssSeed seed) {
		if (Util.DEBUG) {
			Logger.log("ChannelsModel seed refresh begin");
		}

		long refreshTime = System.currentTimeMillis();
		Vector<Channel> channels = _urlToChannels.get(seed.getXmlUrl());

		if (channels != null) {
			for (int i = 0; i < channels.size(); i++) {
				channels.get(i).setLastRefreshTime(refreshTime);
			}

			for (int i = 0; i < _channelsModelListeners.size(); i++) {
				ChannelsModelListener listener = _channelsModelListeners
						.get(i);
				listener.channelsUpdateBegin(channels.toArray());
			}
		}
	}

	@Override
	public void seedRefreshEnd(RssSeed seed) {
		if (Util.DEBUG) {
			Logger.log("ChannelsModel seed refresh end");
		}
		// The clone lets the "*" channels be appended without altering the list stored in the map.
		Vector<Channel> channels = (Vector<Channel>) _urlToChannels.get(
				seed.getXmlUrl()).clone();
		if (channels != null) {
			if (_urlToChannels.get("*") != null) {
				Vector<Channel> commonChannels = _urlToChannels.get("*");
				channels.addAll(commonChannels);
			}

			for (int i = 0; i < _channelsModelListeners.size(); i++) {
				ChannelsModelListener listener = _channelsModelListeners
						.get(i);
				listener.channelsUpdateEnd(channels.toArray());
			}
		}
	}

	/**
	 * Returns the live top-level list, not a copy.
	 */
	public Vector<Channel> getChannels() {
		return _channels;
	}

	public Collection<RssSeed> getSeeds() {
		return _seeds.values();
	}

	// ////////////////////ChannelsModelListener///////////////////////////
	public void addChannelsModelListener(ChannelsModelListener listener) {
		_channelsModelListeners.add(listener);
	}

	public void removeChannelsModelListener(ChannelsModelListener listener) {
		_channelsModelListeners.remove(listener);
	}

	/**
	 * The OPML file is written before the per-channel item data; each step catches and prints its
	 * own errors.
	 */
	public void saveAll() {
		try {
			saveChannels();
			saveNewsItems();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// //////////////////////////////////////////////////////////
	/**
	 * save the channel tree to the default OPML file
	 */
	public synchronized void saveChannels() {
		// A null version means the root was not opml or the file did not parse.
		if (_version == null) {
			return;
		}
		try {
			String defaultOpml = Configuration.getInstance().getConfig_path()
					+ File.separator
					+ Configuration.getInstance().getDefault_opml_name();

			File outputFile = new File(defaultOpml);
			// Each save overwrites the whole file.
			FileOutputStream os = new FileOutputStream(outputFile);
			try {
				os.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
						.getBytes("UTF-8"));
				os.write(("<opml version=\"" + _version + "\">\n")
						.getBytes("UTF-8"));
				os.write("<head>".getBytes("UTF-8"));
				// Ampersands are escaped before less-than signs, so "a<b&c" becomes "a&lt;b&amp;c"
				// without double escaping. A null title is written as "null".
				os.write(("<title>" + String.valueOf(_title).replace("&", "&amp;").replace("<", "&lt;") + "</title>").getBytes("UTF-8"));
				os.write("</head>".getBytes("UTF-8"));
				os.write("<body>\n".getBytes("UTF-8"));

				for (int i = 0; i < _channels.size(); i++) {
					os.write(_channels.get(i).toXmlStr().getBytes(
							"UTF-8"));
				}

				os.write("</body>\n".getBytes("UTF-8"));
				os.write("</opml>".getBytes("UTF-8"));
			} finally {
				os.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ////////////////////////////////////////////////////////////////////
	/**
	 * save channels news data(news list)
	 */
	public void saveNewsItems() {
		try {
			Vector<Channel> leafChannels = getAllChannels();
			for (int i = 0; i < leafChannels.size(); i++) {
				Channel channel = leafChannels.get(i);
				if (channel.getType() != Channel.CHANNEL_FOLDER) {
					channel.saveNewsItems();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A folder passes the refresh down to every descendant. A leaf copies its interval, type and
	 * template onto each seed its urls map to and announces the update. When channels share a
	 * seed, the last channel refreshed sets its values.
	 */
	public void refreshChannel(Channel channel) {
		if (channel.getType() == Channel.CHANNEL_FOLDER) {
			Vector<Channel> children = channel.getChildren();
			for (int i = 0; i < children.size(); i++) {
				Channel childChannel = children.elementAt(i);
				refreshChannel(childChannel);
			}
			return;
		}

		Vector<String> urls = Util.getUrls(channel.getXmlUrl());
		for (int i = 0; i < urls.size(); i++) {
			String url = urls.get(i);
			// "*" never has a seed, so it is never updated here.
			if (_seeds.get(url) != null && !"*".equals(_seeds.get(url))) {
				RssSeed seed = _seeds.get(url);
				seed.setInterval(channel.getInterval());
				seed.setType(channel.getType());
				seed.setTemplate(channel.getTemplateId());
				notifyUpdateSeed(seed);
				if (Util.DEBUG) {
					Logger.log("update seed:" + url);
				}
			}
		}
	}

	protected void notifyUpdateSeed(RssSeed seed) {
		for (int i = 0; i < _seedsListeners.size(); i++) {
			_seedsListeners.get(i).seedUpdated(seed);
		}
	}

	/**
	 * A folder removes each descendant first. A leaf stops listening, deletes its stored items and
	 * leaves each url's channel list; the url's seed goes only when that list becomes empty.
	 * Finally the channel is detached from its parent and the top-level list.
	 */
	public void removeChannel(Channel channel) {
		if (channel.getType() == Channel.CHANNEL_FOLDER) {
			// The clone is iterated because each recursive call removes that child from this
			// folder's own list.
			Vector<Channel> children = (Vector<Channel>) channel.getChildren()
					.clone();

			if (Util.DEBUG) {
				Logger.log("remove channel child:" + channel.getTitle() + ":"
						+ children.size());
			}

			for (int i = 0; i < children.size(); i++) {
				Channel childChannel = children.get(i);
				if (Util.DEBUG) {
					Logger.log("remove child channel:"
							+ childChannel.getXmlUrl());
					Logger.log("remove child channel:" + childChannel.getTitle());
				}
				removeChannel(childChannel);
			}

			if (Util.DEBUG) {
				Logger.log("remove channel folder:" + channel.getTitle());
			}
		} else {
			channel.removeChannelListener(this);
			if (Util.DEBUG) {
				Logger.log("remove channel:" + channel.getTitle());
			}
			// remove news items
			channel.removeNewsItemsFromDisk();

			// remove rss seed
			Vector<String> urls = Util.getUrls(channel.getXmlUrl());
			for (int i = 0; i < urls.size(); i++) {
				String url = urls.get(i);

				if (Util.DEBUG) {
					Logger.log("remove channel url:" + url);
				}

				Vector<Channel> urlChannels = _urlToChannels.get(url);
				if (urlChannels != null) {
					urlChannels.remove(channel);
				}

				// The seed is removed and announced only once the last channel reading that url is
				// gone. The "*" url never has a seed.
				if (!"*".equals(url) && _seeds.get(url) != null
						&& urlChannels != null && urlChannels.size() == 0) {
					RssSeed seed = _seeds.remove(url);
					notifySeedRemoved(seed);

					if (Util.DEBUG) {
						Logger.log("remove seed:" + url);
					}
				}

				if(_seedHash != null) {
					// The stored hash is dropped even if other channels still read the url, so the
					// next content for it is never treated as unchanged.
					_seedHash.remove(url);
				}
			}
		}

		if (channel.getParent() != null) {
			channel.getParent().removeChild(channel);
		}

		_channels.remove(channel);
	}

	protected void notifySeedRemoved(RssSeed seed) {
		for (int i = 0; i < _seedsListeners.size(); i++) {
			_seedsListeners.get(i).seedRemoved(seed);
		}
	}

	/**
	 * Returns only non-folder channels, with each top-level folder replaced by its leaf
	 * descendants in place.
	 */
	public Vector<Channel> getAllChannels() {
		Vector<Channel> allChannels = new Vector<Channel>();
		for (int i = 0; i < _channels.size(); i++) {
			Channel channel = _channels.get(i);
			if (channel.getType() != Channel.CHANNEL_FOLDER) {
				allChannels.add(channel);
			} else {
				allChannels.addAll(channel.getLeafChildChannels());
			}
		}
		return allChannels;
	}

	/**
	 * Each folder comes before its descendants in the result.
	 */
	public Vector<Channel> getAllChannelsWithFolders() {
		Vector<Channel> allChannels = new Vector<Channel>();
		for (int i = 0; i < _channels.size(); i++) {
			Channel channel = _channels.get(i);
			if (channel.getType() != Channel.CHANNEL_FOLDER) {
				allChannels.add(channel);
			} else {
				allChannels.add(channel);
				allChannels.addAll(channel.getAllChildren());
			}
		}
		return allChannels;
	}

	//level-1 folder and all of level-1 channels
	public Vector<Channel> getLevelOneChildChannels() {
		Vector<Channel> allChannels = new Vector<Channel>();
		for (int i = 0; i < _channels.size(); i++) {
			Channel channel = _channels.get(i);
			Channel tempChannel = (Channel) channel.clone();
			allChannels.add(tempChannel);
			if (channel.getType() == Channel.CHANNEL_FOLDER) {
				Vector<Channel> directChildren = channel.getChildren();
				for (int j = 0; j < directChildren.size(); j++) {
					Channel childChannel = directChildren.get(j);
					if (childChannel.getType() != Channel.CHANNEL_FOLDER) {
						Channel cloneChild = (Channel) childChannel.clone();
						tempChannel.addChild(cloneChild);
					}
				}
				allChannels.addAll(channel.getLevelOneChildChannels());
			}
		}
		return allChannels;
	}

	// ////////////////////////////////////////////
	/**
	 * register a channel listener
	 * 
	 * @param listener
	 */
	public void addChannelListener(ChannelListener listener) {
		_channelListeners.add(listener);
	}

	public void removeChannelListener(ChannelListener listener) {
		_channelListeners.remove(listener);
	}

	//////////////// channel listener ///////////////////////
	@Override
	public void channelContentChanged(ChannelChangeEvent event) {
		for (int i = 0; i < _channelListeners.size(); i++) {
			_channelListeners.get(i)
					.channelContentChanged(event);
		}
	}

	@Override
	public void channelRefreshFailed(ChannelChangeEvent event) {
		for (int i = 0; i < _channelListeners.size(); i++) {
			_channelListeners.get(i)
					.channelRefreshFailed(event);
		}
	}

	// 4-byte XOR hash over the links and titles of the news items
	private Integer getNewsHashcode(Vector<NewsItem> news) {
		int hashcode = 0;
		byte[] codes = new byte[4];
		if (news != null) {
			for (int i = 0, size = news.size(); i < size; i++) {
				NewsItem item = news.get(i);
				String source = null;
				if(item.getLink() != null) {
					// With a link the text is "link:title", so a null title appears as "null";
					// without a link only the title is used.
					source = item.getLink() + ":" + item.getTitle();
				} else {
					source = item.getTitle();
				}
				
				if(source != null) {
					for (int j = 0, sz = source.length(); j < sz; j++) {
						// The compound assignment keeps only the low eight bits of each char.
						codes[j % 4] ^= source.charAt(j);
					}
				}
			}
			// The bytes are signed, so a byte of 0x80 or more is negative and sign-extends when
			// shifted and added.
			hashcode += codes[0] << 24;
			hashcode += codes[1] << 16;
			hashcode += codes[2] << 8;
			hashcode += codes[3];
		}
		return hashcode;
	}

	public Channel findChannel(Channel src, boolean compareChildren) {
		return findChannelInGroups(src, _channels, compareChildren);
	}

	/**
	 * Looks for an equal channel in this list, then depth-first in each entry's children. A folder
	 * match with compareChildren also needs every child of src among the match's children, so a
	 * subset is enough. A leaf match needs the same parent by equals or by reference, which
	 * includes both having none.
	 */
	protected Channel findChannelInGroups(Channel src, Vector<Channel> groups,
			boolean compareChildren) {
		Channel result = null;
		int pos = groups.indexOf(src);
		if(pos != -1) {
			result = groups.get(pos);
			if(src.getType() == Channel.CHANNEL_FOLDER) {
				if(compareChildren) {
					Vector<Channel> srcChildren = src.getChildren();
					boolean isChildrenSame = true;
					Vector<Channel> targetChildren = result.getChildren();
					Iterator<Channel> it = srcChildren.iterator();
					
					while(it.hasNext()) {
						if(!targetChildren.contains(it.next())) {
							isChildrenSame = false;
							break;
						}
					}
					
					if(!isChildrenSame) {
						result = null;
					}
				}
			} else {
				if(src.getParent() == null || !src.getParent().equals(result.getParent())) {
					if(src.getParent() != result.getParent()) {
						result = null;
					}
				}
			}
		}
		
		if(result == null) {
			for (Iterator<Channel> it = groups.iterator(); it.hasNext();) {
				Channel child = it.next();
				result = findChannelInGroups(src, child.getChildren(),
						compareChildren);
				if(result != null) {
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the live list, or null when no channel reads that url.
	 */
	public Vector<Channel> findChannelsByUrl(String url) {
		return (_urlToChannels != null ? _urlToChannels.get(url) : null);
	}
	
	public RssSeed findRssSeedByUrl(String url) {
		return (_seeds != null ? _seeds.get(url) : null);
	}
}
