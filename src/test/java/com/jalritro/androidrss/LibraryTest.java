/*
 * Tests two ways of reading feeds. XMLUtil.xmlToHTML turns feed XML into an HTML page, which is
 * checked by substring. RSSHandler is a SAX handler driven by a namespace-aware parser, and the
 * RSSFeed it builds is checked field by field. The HTML path is fed a ChannelDocument's own XML,
 * an RSS 1.0 RDF document and an Atom feed. The handler path gets an RSS 2.0 channel and an Atom
 * feed. Robolectric supplies the application context that xmlToHTML takes.
 */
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
		// Builds a one-item channel in memory. The ampersand in the title must come out escaped in
		// the page heading, while the description's bold markup must pass through as HTML.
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

		// toXml serialises the document, so the page comes from the same converter that real feeds
		// go through; the expected date text is how the page shows the pub date set above.
		assertPage(document.toXml(), "Tom &amp; Co", "http://t.example.com/launch.html", "Launch day", "<b>Rockets</b> fly", "14 Dec 2026");
		// a DTD that the feed names is not read
		document.setXmlHeader("<!DOCTYPE rss SYSTEM \"rss-0.91.dtd\">");
		// The expectations are the same as on the line above, so adding the DOCTYPE header must
		// leave the page unchanged.
		assertPage(document.toXml(), "Tom &amp; Co", "http://t.example.com/launch.html", "Launch day", "<b>Rockets</b> fly", "14 Dec 2026");
		// RSS 1.0 case: the escaped italic tags in the description are expected as real markup in
		// the page, and the dc:date value is expected exactly as written.
		assertPage("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>Tech Notes</title><link>http://r.example.org/</link></channel>"
				+ "<item><title>New chip</title><link>http://r.example.org/chip.html</link><description>Faster &lt;i&gt;now&lt;/i&gt;</description>"
				+ "<dc:date>2026-12-12T08:00:00Z</dc:date></item></rdf:RDF>",
				"Tech Notes", "http://r.example.org/chip.html", "New chip", "Faster <i>now</i>", "2026-12-12T08:00:00Z");
		// Atom case: the link is taken from the href attribute, and updated and content take the
		// places of the pub date and the description.
		assertPage("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Notes</title><entry><title>Entry</title>"
				+ "<link href=\"http://n.example.net/a.html\"/><updated>2026-12-13T08:00:00Z</updated><content>Body</content></entry></feed>",
				"Notes", "http://n.example.net/a.html", "Entry", "Body", "2026-12-13T08:00:00Z");
	}

	/** Converts a feed with XMLUtil.xmlToHTML and checks the page's title, its item's link, text and date. */
	static void assertPage(String xml, String title, String link, String itemTitle, String text, String date) {
		// Each assertion passes the whole page as its message, so a failure shows what was
		// produced.
		String html = XMLUtil.xmlToHTML(RuntimeEnvironment.getApplication(), xml);
		assertTrue(html, html.contains("<h1>" + title + "</h1>"));
		assertTrue(html, html.contains("<a href=\"" + link + "\">" + itemTitle + "</a>"));
		assertTrue(html, html.contains(text));
		assertTrue(html, html.contains(date));
	}

	static RSSFeed parse(String xml) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With namespace awareness on, the handler receives the namespace URI and local name even
		// for elements in a default namespace, as in the Atom feed below.
		factory.setNamespaceAware(true);
		RSSHandler handler = new RSSHandler();
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
		// The feed is read only after parse returns, when the whole document has gone through the
		// handler.
		return handler.getFeed();
	}

	@Test
	public void rssHandlerReadsRssAndAtom() throws Exception {
		// RSS 2.0 case: the title text is trimmed, the escaped ampersand arrives as a plain one,
		// repeated category elements are joined with commas, and pubDate is kept as written.
		RSSFeed rss = parse("<rss version=\"2.0\"><channel><title>Daily</title><image><title>Daily</title></image>"
				+ "<item><title> First </title><link>http://d.example.com/1</link><description>One &amp; two</description>"
				+ "<category>news</category><category>world</category><pubDate>Mon, 14 Dec 2026 08:00:00 GMT</pubDate></item>"
				+ "<item><title>Second</title></item></channel></rss>");
		assertEquals("Daily", rss.getTitle());
		// The second item has only a title but still counts as an item.
		assertEquals(2, rss.getItems().size());
		RSSItem first = rss.getItems().get(0);
		assertEquals("First", first.getTitle());
		assertEquals("http://d.example.com/1", first.getLink());
		assertEquals("One & two", first.getDescription());
		assertEquals("news,world", first.getCategory());
		assertEquals("Mon, 14 Dec 2026 08:00:00 GMT", first.getPubDate());

		// Atom case: the xhtml content is flattened to its text without the inner tags, category
		// term attributes are joined like RSS categories, and published becomes the pub date.
		RSSFeed atom = parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Notes</title><generator>gen</generator>"
				+ "<entry><title>Entry</title><link href=\"http://n.example.net/a.html\"/>"
				+ "<content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\">Body <b>in</b> full</div></content><category term=\"a\"/><category term=\"b\"/><published>2026-12-13T08:00:00Z</published>"
				+ "<author><name>Ann</name></author></entry></feed>");
		assertEquals("Notes", atom.getTitle());
		RSSItem entry = atom.getItems().get(0);
		assertEquals("Entry", entry.getTitle());
		assertEquals("http://n.example.net/a.html", entry.getLink());
		assertEquals("Body in full", entry.getDescription());
		assertEquals("a,b", entry.getCategory());
		assertEquals("2026-12-13T08:00:00Z", entry.getPubDate());
	}
}
