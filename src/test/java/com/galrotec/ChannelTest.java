/*
 * Tests in plain JUnit how Channel saves and reloads its NewsItems, how ChannelDocument reads RSS
 * 2.0, RDF and Atom feeds, how ChannelsModel writes and reads its OPML list, and how
 * Channel.addNewsItems merges new items. Before each test, Configuration's data path is pointed at
 * a new temporary folder, so items saved in one test never reach another. The helpers item,
 * channel and items build the fixtures. A channel rebuilt with the same feed address reads back
 * the items an earlier instance saved.
 */
package com.galrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrotec.ui.Configuration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Storage of items, the three feed formats and the merge rules of Channel.addNewsItems. */
public class ChannelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs before each test. Configuration is one shared instance, so its path has to be set again
	 * for every new temporary folder.
	 */
	@Before
	public void dataFolder() {
		Configuration.getInstance().setData_path(folder.getRoot().getAbsolutePath());
	}

	/**
	 * Every item gets a fixed pubDate; the merge test spaces these one day apart and checks which
	 * items the item limit keeps.
	 */
	static NewsItem item(String title, String link, long time) {
		NewsItem item = new NewsItem();
		item.setTitle(title);
		item.setLink(link);
		item.setPubDate(new Date(time));
		return item;
	}

	static Channel channel(String url) {
		Channel channel = new Channel();
		channel.setType(Channel.CHANNEL_RSS);
		channel.setTitle("Channel");
		channel.setXmlUrl(url);
		return channel;
	}

	static Vector<NewsItem> items(NewsItem... items) {
		Vector<NewsItem> result = new Vector<NewsItem>();
		for (NewsItem item : items) {
			result.add(item);
		}
		return result;
	}

	@Test
	public void savedItemsLoadBackWithEveryField() {
		// The title, link and author contain &, < and >, and the description also contains a CR LF
		// pair and ]]>. The round trip therefore checks that each character xmlEncode touches
		// comes back unchanged.
		NewsItem item = item("Tom & Jerry <live>", "http://a.example.com/1.html?x=1&y=2", 1765000000000L);
		item.setDescription("<p>first line\r\nsecond ]]> line</p>");
		item.setAuthor("Ann <ann@example.com>");
		item.setFetchDate(new Date(1765100000000L));
		item.setViewed(true);
		item.setDownloaded(1);
		item.addDownloadImage("a.png");
		// Both ways of adding images are used, so Imgs holds two names joined by a comma.
		item.addDownloadImages(java.util.Arrays.asList("b.png"));
		NewsItem second = item("Second", "http://a.example.com/2.html", 1765200000000L);
		second.setRead(true);
		Channel channel = channel("http://a.example.com/rss.xml");
		channel.setTitle("Q&A <live>");
		channel.setGenerator("Tom & Jerry");
		channel.addNewsItems(items(item, second));
		channel.saveNewsItems();

		// A new Channel with the same feed address reads what saveNewsItems wrote. Comparing the
		// toXml output checks every written field, in order, with one assertion.
		Vector<NewsItem> loaded = channel("http://a.example.com/rss.xml").getNewsItems();
		assertEquals(2, loaded.size());
		assertEquals(item.toXml(false), loaded.get(0).toXml(false));
		assertEquals(second.toXml(false), loaded.get(1).toXml(false));
		assertEquals("<p>first line\r\nsecond ]]> line</p>", loaded.get(0).getDescription());
	}

	static ChannelDocument parse(String xml, String url) throws Exception {
		return ChannelDocument.parseChannelDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))), url);
	}

	@Test
	public void readsRss2RdfAndAtom() throws Exception {
		// The link is relative and the title is padded: the link must be resolved against the feed
		// address, the title trimmed, and the CDATA description returned as plain text.
		ChannelDocument rss = parse("<rss version=\"2.0\"><channel><title> Daily </title><image><url>http://r.example.com/logo.png</url></image>"
				+ "<item><title>One</title><link>/one.html</link><description><![CDATA[<b>bold</b>]]></description>"
				+ "<pubDate>Mon, 14 Dec 2026 08:00:00 GMT</pubDate></item></channel></rss>", "http://r.example.com/rss.xml");
		assertEquals("Daily", rss.getChannel().getTitle());
		assertEquals("http://r.example.com/logo.png", rss.getChannel().getImage());
		NewsItem one = rss.getItems().get(0);
		assertEquals("http://r.example.com/one.html", one.getLink());
		assertEquals("<b>bold</b>", one.getDescription());
		// The expected value is an absolute instant in milliseconds, so the test passes whatever
		// the time zone of the machine, as long as the GMT offset in the text is applied.
		assertEquals(1797235200000L, one.getPubDate().getTime());
		// an absolute https link stays as it is; a time alone is a time of today
		NewsItem two = parse("<rss version=\"2.0\"><channel><title>Two</title><item><title>Two</title>"
				+ "<link>https://cdn.example.com/two.html</link><pubDate>00:30</pubDate></item></channel></rss>", "http://r.example.com/rss.xml").getItems().get(0);
		assertEquals("https://cdn.example.com/two.html", two.getLink());
		java.util.Calendar today = java.util.Calendar.getInstance();
		// Date.getDate and getMonth give the local day and month; they are compared with a
		// Calendar for the current moment.
		assertEquals(today.get(java.util.Calendar.DATE), two.getPubDate().getDate());
		assertEquals(today.get(java.util.Calendar.MONTH), two.getPubDate().getMonth());

		// In RDF the items stand beside the channel element, not inside it. The second item, with
		// neither link nor date, still counts, and a null feed address leaves the absolute link as
		// it is.
		ChannelDocument rdf = parse("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\">"
				+ "<channel><title>Science</title></channel><item><title>Moon</title><link>http://s.example.org/moon.html</link>"
				+ "<dc:date>2026-12-13T10:00:00</dc:date></item><item><title>Bees</title></item></rdf:RDF>", null);
		assertEquals("Science", rdf.getChannel().getTitle());
		assertEquals(2, rdf.getItems().size());
		assertEquals("http://s.example.org/moon.html", rdf.getItems().get(0).getLink());

		ChannelDocument atom = parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Tech</title><entry><title>Phones</title>"
				+ "<link href=\"http://t.example.net/p.html\"/><content>Two days</content></entry>"
				+ "<entry><title>Chips</title><published>2026-12-13T10:00:00</published><author><name>Ann</name></author></entry></feed>", null);
		// An Atom entry has no pubDate, so its date comes from published; the author's name
		// reaches the item's XML through the author element.
		assertEquals(13, atom.getItems().get(1).getPubDate().getDate());
		assertTrue(atom.getItems().get(1).toXml(false).contains("Ann"));
		// An empty channel title does not stop the entries from being read.
		assertEquals(1, parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title/><entry><title>A</title></entry></feed>", null).getItems().size());
		assertEquals("Tech", atom.getChannel().getTitle());
		assertEquals("http://t.example.net/p.html", atom.getItems().get(0).getLink());
		assertEquals("Two days", atom.getItems().get(0).getDescription());
		// No date: the item gets the time it was fetched.
		assertTrue(atom.getItems().get(0).getFetchDate() != null);

		// A root element that is none of the three formats gives null rather than an empty
		// document.
		assertEquals(null, parse("<html><body/></html>", null));
	}

	@Test
	public void feedsParsedOnTwoThreadsAtOnceKeepTheirDates() throws Exception {
		// Each thread parses a feed with its own date. If a date formatter were shared between
		// parses, one thread's date could appear in the other thread's items, so every item is
		// checked against its own feed's date.
		final String[] dates = { "Tue, 1 Dec 2026 05:01:00 GMT", "Fri, 20 Nov 2026 17:45:00 GMT" };
		// The barrier releases both workers at the same moment, so their 50 runs of 40 items each
		// overlap.
		final CyclicBarrier start = new CyclicBarrier(2);
		ExecutorService workers = Executors.newFixedThreadPool(2);
		List<Future<String>> runs = new ArrayList<Future<String>>();
		for (final String date : dates) {
			StringBuilder feed = new StringBuilder("<rss version=\"2.0\"><channel><title>T</title>");
			for (int i = 0; i < 40; i++) {
				feed.append("<item><title>n").append(i).append("</title><pubDate>").append(date).append("</pubDate></item>");
			}
			final String xml = feed.append("</channel></rss>").toString();
			// The expected instant comes from a formatter created here, with the same pattern
			// NewsItem writes.
			final long expected = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(date).getTime();
			runs.add(workers.submit(new Callable<String>() {
				public String call() throws Exception {
					start.await();
					for (int run = 0; run < 50; run++) {
						for (NewsItem item : parse(xml, null).getItems()) {
							// The wrong date is returned as text rather than asserted inside the
							// worker, so the failure message names both the date and how it was
							// read.
							if (item.getPubDate().getTime() != expected) {
								return date + " read as " + item.getPubDate();
							}
						}
					}
					return null;
				}
			}));
		}
		for (Future<String> run : runs) {
			// get waits for each worker; null means every item of every run kept its date.
			assertEquals(null, run.get());
		}
		workers.shutdown();
	}

	@Test
	public void channelListSavesAndLoadsBack() throws Exception {
		// The list is saved to the config path under the default OPML name, and the reload then
		// reads that file from the temporary folder.
		Configuration.getInstance().setConfig_path(folder.getRoot().getAbsolutePath());
		File opml = new File(folder.getRoot(), Configuration.getInstance().getDefault_opml_name());
		// One folder holding one channel; getAllChannels reaches the channel inside the folder,
		// and the escaped & and quotes check that the attributes are decoded.
		ChannelsModel model = new ChannelsModel(new ByteArrayInputStream(("<opml version=\"1.0\"><head><title>Q&amp;A</title></head><body>"
				+ "<outline title=\"Folder\"><outline title=\"News\" type=\"rss\" xmlUrl=\"http://n.example.com/rss.xml\""
				+ " generator=\"Say &quot;hi&quot;\"/></outline></body></opml>").getBytes("UTF-8")));
		Channel news = model.getAllChannels().get(0);
		// Moving the channel to null makes it top level, so after the reload the top level holds
		// both the folder and the channel, which gives the count of 2.
		model.moveChannel(news, null);
		assertEquals(null, news.getParent());
		model.saveChannels();
		ChannelsModel loaded = new ChannelsModel(new FileInputStream(opml));
		assertEquals(2, loaded.getChannels().size());
		assertEquals("Say \"hi\"", loaded.getAllChannels().get(0).getGenerator());

		// an empty title loads; a list that does not parse is kept as it is
		new ChannelsModel(new ByteArrayInputStream("<opml version=\"1.0\"><head><title/></head></opml>".getBytes("UTF-8")));
		// A truncated file: the model is built from it, and the final assertion shows that
		// saveChannels leaves the file's bytes exactly as they were.
		Files.write(opml.toPath(), "<opml version=\"1.0\"><body><outline title=\"Cut".getBytes("UTF-8"));
		new ChannelsModel(new FileInputStream(opml)).saveChannels();
		assertEquals("<opml version=\"1.0\"><body><outline title=\"Cut", new String(Files.readAllBytes(opml.toPath()), "UTF-8"));
	}

	@Test
	public void mergeSkipsDuplicatesAppliesTheFilterAndKeepsAtMostMaxItems() {
		// One day in milliseconds, 86,400,000; the items are spaced by it so their order by date
		// is clear.
		long day = 24L * 3600 * 1000;
		Channel channel = channel("http://m.example.com/rss.xml");
		// addNewsItems reports whether anything new was added: true for the first item, false when
		// the same link arrives again.
		assertTrue(channel.addNewsItems(items(item("Bridge opens", "http://m.example.com/1", 1765000000000L))));
		// The same link again is no new item, even under another title.
		assertFalse(channel.addNewsItems(items(item("Bridge opens today", "http://m.example.com/1", 1765000000000L))));
		assertEquals(1, channel.getUnreadNum());

		// Tunnel closed matches tunnel despite the capital letter and Market day matches neither
		// word, so only one of the two new items is kept and the channel grows from 1 to 2 items.
		channel.setFilter("bridge tunnel");
		channel.addNewsItems(items(item("Market day", "http://m.example.com/2", 1765000000000L + day),
				item("Tunnel closed", "http://m.example.com/3", 1765000000000L + 2 * day)));
		assertEquals(2, channel.getNewsItems().size());

		channel.setFilter(null);
		// With a limit of 2, the three items Bridge opens, Tunnel closed and Weather leave the two
		// newest, Tunnel closed and Weather; both are unread, which gives the count of 2.
		channel.setMaxNum(2);
		channel.addNewsItems(items(item("Weather", "http://m.example.com/4", 1765000000000L + 3 * day)));
		Vector<NewsItem> kept = channel.getNewsItems();
		assertEquals(2, kept.size());
		assertEquals("Tunnel closed", kept.get(0).getTitle());
		assertEquals("Weather", kept.get(1).getTitle());
		assertEquals(2, channel.getUnreadNum());
		// later trims, after a trim or a removal, drop only what is over the limit
		channel.addNewsItems(items(item("Rain", "http://m.example.com/5", 1765000000000L + 4 * day)));
		channel.addNewsItems(items(item("Hail", "http://m.example.com/7", 1765000000000L + 6 * day)));
		assertEquals(2, channel.getNewsItems().size());
		channel.removeNewsItems(items(channel.getNewsItems().get(0)));
		channel.addNewsItems(items(item("Snow", "http://m.example.com/6", 1765000000000L + 5 * day)));
		assertEquals(2, channel.getNewsItems().size());
	}
}
