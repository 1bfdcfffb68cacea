package com.jalritro.androidrss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrotec.Channel;
import com.galrotec.ChannelDocument;
import com.galrotec.NewsItem;
import com.galrotec.XMLUtil;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library calls: feed XML to HTML, and the SAX feed handler. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void xmlToHtmlShowsTheChannelAndItsItems() {
		Channel channel = new Channel();
		channel.setTitle("Tom & Co");
		channel.setXmlUrl("http://t.example.com/rss.xml");
		NewsItem item = new NewsItem();
		item.setTitle("Launch day");
		item.setLink("http://t.example.com/launch.html");
		item.setDescription("<b>Rockets</b> fly");
		item.setPubDate(new Date(1797235200000L));
		Vector<NewsItem> items = new Vector<NewsItem>();
		items.add(item);
		ChannelDocument document = new ChannelDocument();
		document.setChannel(channel);
		document.setItems(items);

		String html = XMLUtil.xmlToHTML(RuntimeEnvironment.getApplication(), document.toXml());
		assertTrue(html, html.contains("<h1>Tom &amp; Co</h1>"));
		assertTrue(html, html.contains("<a href=\"http://t.example.com/launch.html\">Launch day</a>"));
		assertTrue(html, html.contains("<b>Rockets</b> fly"));
		assertTrue(html, html.contains("14 Dec 2026"));
	}

	static RSSFeed parse(String xml) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		RSSHandler handler = new RSSHandler();
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
		return handler.getFeed();
	}

	@Test
	public void rssHandlerReadsRssAndAtom() throws Exception {
		RSSFeed rss = parse("<rss version=\"2.0\"><channel><title>Daily</title><image><title>Daily</title></image>"
				+ "<item><title> First </title><link>http://d.example.com/1</link><description>One &amp; two</description>"
				+ "<category>news</category><category>world</category><pubDate>Mon, 14 Dec 2026 08:00:00 GMT</pubDate></item>"
				+ "<item><title>Second</title></item></channel></rss>");
		assertEquals("Daily", rss.getTitle());
		assertEquals(2, rss.getItems().size());
		RSSItem first = rss.getItems().get(0);
		assertEquals("First", first.getTitle());
		assertEquals("http://d.example.com/1", first.getLink());
		assertEquals("One & two", first.getDescription());
		assertEquals("world", first.getCategory());
		assertEquals("Mon, 14 Dec 2026 08:00:00 GMT", first.getPubDate());

		RSSFeed atom = parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Notes</title><generator>gen</generator>"
				+ "<entry xml:base=\"http://n.example.net/a.html\"><title>Entry</title><link href=\"http://n.example.net/a.html\"/>"
				+ "<content>Body</content><category term=\"a\"/><category term=\"b\"/><published>2026-12-13T08:00:00Z</published>"
				+ "<author><name>Ann</name></author></entry></feed>");
		assertEquals("Notes", atom.getTitle());
		RSSItem entry = atom.getItems().get(0);
		assertEquals("Entry", entry.getTitle());
		assertEquals("http://n.example.net/a.html", entry.getLink());
		assertEquals("Body", entry.getDescription());
		assertEquals("a,b", entry.getCategory());
		assertEquals("2026-12-13T08:00:00Z", entry.getPubDate());
	}
}
