package com.jalritro.androidrss;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse the RSS/RDF/Atom file, retrieve all the related fields (channel infors and rss items)
 *
 */
public class RSSHandler extends DefaultHandler{
	RSSFeed _feed;
	RSSItem _item;
	String _lastElementName = "";
	boolean bFoundChannel = false;
	
	//RSS can be in two formats, RSS 2.0 (start with <channel> element) or Atom (start with <feed> element)
	int rsstype = 0;
	static final int TYPE_RSS = 1;
	static final int TYPE_ATOM = 2;
	
	int depth = 0; //current depth of elements in the xml doc
	
	//Elements within an RSS item, some are shared by both RSS and Atom
	static final int RSS_TITLE = 1;
	static final int RSS_LINK = 2;
	static final int RSS_DESCRIPTION = 3;
	static final int RSS_CATEGORY = 4;
	static final int RSS_PUBDATE = 5;
	
	int currentstate = 0;
	StringBuffer currentStr = new StringBuffer();
	
	RSSHandler()
	{
		
	}

	RSSFeed getFeed()
	{
		return _feed;
	}

	@Override
	public void startDocument() throws SAXException
	{
		_feed = new RSSFeed();
		_item = new RSSItem();
	}

	@Override
	public void endDocument() throws SAXException
	{
		// Nothing to do
	}
    
	@Override
	public void startElement(String namespaceURI, String localName,	String qName, Attributes atts) throws SAXException
	{
		depth ++;
		// Cleared at every start tag but those inside a description or content, whose text goes
		// on through child markup such as XHTML.
		if (currentstate != RSS_DESCRIPTION) {
			currentStr.delete(0, currentStr.length());
		}
		
		if (localName.equals("image") || "generator".equals(localName)) { //parse the <image> or <feed generator's pubDate> header
			// The feed title and date are whatever was parsed into the first item before this tag,
			// before the image's own title can overwrite it.
			_feed.setTitle(_item.getTitle());
			_feed.setPubDate(_item.getPubDate()); 
		}
		if (localName.equals("item") || "entry".equals(localName)) {
			_item = new RSSItem();
			if(rsstype==TYPE_ATOM){
				// Atom entries start with the xml:base attribute as their link, until a link
				// element gives its href; the text of <link> is only stored for RSS.
				String url = atts.getValue("xml:base");
				_item.setLink(url);
			}
		} else if (localName.equals("title")) {
			currentstate = RSS_TITLE;
		} else if (localName.equals("description") || "content".equals(localName)) {
			currentstate = RSS_DESCRIPTION;			
		} else if (localName.equals("link")) {
			currentstate = RSS_LINK;
			// an Atom link gives its address in href; rel="alternate", the default, is the page
			if (rsstype == TYPE_ATOM && atts.getValue("href") != null
					&& (atts.getValue("rel") == null || "alternate".equals(atts.getValue("rel")))) {
				_item.setLink(atts.getValue("href"));
			}
		} else if (localName.equals("category")) {  //May have multiple category
			currentstate = RSS_CATEGORY;
			if(rsstype==TYPE_ATOM){ //In atom  <category term="A White Hot Topic" sypan=2>
				if(_item.getCategory()!=null){//there are multiple categories
					// Atom categories come from the term attribute and are joined with commas,
					// e.g. "a" then "b" gives "a,b".
					_item.setCategory(_item.getCategory()+","+atts.getValue("term"));
				}else{
					_item.setCategory(atts.getValue("term"));
				}
			}
		} else if (localName.equals("pubDate") || "published".equals(localName)) {
			currentstate = RSS_PUBDATE;
		}else if (localName.equals("channel")) {
			currentstate = 0;
			rsstype = TYPE_RSS;
		}else if ("feed".equals(localName)) {
			currentstate = 0;
			rsstype = TYPE_ATOM;
		}else if (currentstate != RSS_DESCRIPTION) {
			currentstate = 0;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName,String qName) throws SAXException
	{
		// Depth counts from 1 at the root, so after closing an entry's title it is 2 (entry) and
		// after the feed's title it is 1.
		depth --;
		if (localName.equals("item") || "entry".equals(localName)) {
			_feed.addItem(_item);
		}else if (localName.equals("image") ) { //</image> Close the <image> header and get the feed generate data
			// the title saved at the image's start is kept over the image's own
			if (_feed.getTitle() == null)
				_feed.setTitle(_item.getTitle());
			_feed.setPubDate(_item.getPubDate());
		} else if (localName.equals("title")) {//Interfered by the Title in RSSFeed
			//In Atom, only take titles of the feed or of an entry, not deeper nested ones
			if(rsstype != TYPE_ATOM || depth <= 2){
				_item.setTitle(currentStr.toString().trim());
			}
			currentstate = 0;
		} else if (localName.equals("description") || "content".equals(localName)) {
			_item.setDescription(currentStr.toString().trim());
			currentstate = 0;
		}else if (localName.equals("link")) {
			if(rsstype==TYPE_RSS)
				_item.setLink(currentStr.toString().trim());
			currentstate = 0;
		} else if (localName.equals("category")) {
			// RSS categories are joined with commas, as Atom's are.
			if(rsstype==TYPE_RSS) //Maybe belongs to multiple category
				_item.setCategory(_item.getCategory() == null ? currentStr.toString().trim()
						: _item.getCategory() + "," + currentStr.toString().trim());
			currentstate = 0;
		} else if (localName.equals("pubDate") || "published".equals(localName)) {
			_item.setPubDate(currentStr.toString().trim());
			currentstate = 0;
		}
	}

	@Override
	public void characters(char ch[], int start, int length)
	{	
		String theString = new String(ch, start, length);
		
		Log.i("RSSReader", "characters[" + theString + "]");
		
		// SAX may split one text node over several calls, so pieces are appended; text outside the
		// five tracked fields is dropped.
		switch(currentstate)
		{
		case RSS_TITLE:
			currentStr.append(theString);
			break;
		case RSS_LINK:
			currentStr.append(theString);
			break;
		case RSS_DESCRIPTION:
			currentStr.append(theString);
			break;
		case RSS_CATEGORY:
			currentStr.append(theString);
			break;
		case RSS_PUBDATE:
			currentStr.append(theString);
			break;
		default:
			return;
		}
	}
}
