/*
 * Stand-in for the internet (not part of the app). A small HTTP proxy on 127.0.0.1 that the JVM
 * running the app reaches through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. It serves:
 *   http://HOST/PATH                   the file stubs/web/HOST/PATH, 404 when missing;
 *   gate.baidu.com/tc?...src=URL       the page URL from stubs/web with script and style removed;
 *   news.baidu.com/ns?word=W&rn=N      an RSS 2.0 feed of at most N items under stubs/web whose
 *                                      title or description holds W (GB2312, as ie=gb2312 says);
 *   www.search4rss.com/search.php?q=Q  one result line for each feed under stubs/web whose title or
 *                                      description holds Q.
 * Run: java stubs/WebProxyStub.java PORT [WEB_DIR]   (port 0 picks a free one; it prints "listening on PORT")
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answers each proxied HTTP request from local files instead of fetching it from the network as a
 * real proxy would: handle picks a route by host and path, the two search routes rebuild the feed
 * list from every .xml file under the web folder on each request through feeds, and anything
 * unmatched or missing gets a 404 with a plain-text body. Search matching is a case-insensitive
 * substring test on titles and descriptions, and an empty search word matches nothing, so such a
 * search returns a feed with no items or a page with no results.
 */
public class WebProxyStub {

	private final File web;

	WebProxyStub(File web) {
		this.web = web;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File web = new File(args.length > 1 ? args[1] : "stubs/web");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		WebProxyStub stub = new WebProxyStub(web);
		server.createContext("/", stub::handle);
		server.start();
		System.out.println("listening on " + server.getAddress().getPort());
	}

	void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String path = uri.getRawPath();
		String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
		byte[] body = null;
		String type = "text/html; charset=utf-8";
		if ("gate.baidu.com".equals(host) && "/tc".equals(path)) {
			int src = query.indexOf("src=");
			File page = src < 0 ? null : siteFile(query.substring(src + 4));
			if (page != null) {
				String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
				html = html.replaceAll("(?is)<script.*?</script>", "").replaceAll("(?is)<style.*?</style>", "");
				body = html.getBytes(StandardCharsets.UTF_8);
			}
		} else if ("news.baidu.com".equals(host) && "/ns".equals(path)) {
			String word = param(query, "word", "GB2312");
			String rn = param(query, "rn", "UTF-8");
			body = newsSearch(word, rn.isEmpty() ? 50 : Integer.parseInt(rn)).getBytes(StandardCharsets.UTF_8);
			type = "text/xml; charset=utf-8";
		} else if ("www.search4rss.com".equals(host) && "/search.php".equals(path)) {
			body = feedSearch(param(query, "q", "UTF-8")).getBytes(StandardCharsets.UTF_8);
		} else {
			// Any other host is served from stubs/web/HOST/PATH. The query string is dropped, and
			// a path containing .. gives 404, where a real proxy would forward the full URL to
			// that host.
			File file = siteFile("http://" + host + path);
			if (file != null) {
				body = Files.readAllBytes(file.toPath());
				type = contentType(file.getName());
			}
		}
		if (body == null) {
			body = "not found".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(404, body.length);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
		}
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	/** The file behind an http URL, or null when there is none. */
	File siteFile(String url) {
		URI uri;
		try {
			uri = new URI(url);
		} catch (Exception e) {
			return null;
		}
		if (uri.getHost() == null || uri.getPath() == null || uri.getPath().contains("..")) {
			return null;
		}
		File file = new File(new File(web, uri.getHost()), uri.getPath());
		return file.isFile() ? file : null;
	}

	static String contentType(String name) {
		if (name.endsWith(".xml")) {
			return "text/xml; charset=utf-8";
		} else if (name.endsWith(".png")) {
			return "image/png";
		} else if (name.endsWith(".jpg")) {
			return "image/jpeg";
		}
		return "text/html; charset=utf-8";
	}

	static String param(String query, String name, String charset) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), java.nio.charset.Charset.forName(charset));
			}
		}
		return "";
	}

	/** A feed under stubs/web: its URL, title, description and items. */
	static class Feed {
		String url, title, description;
		List<String[]> items = new ArrayList<>(); // title, link, description, date
	}

	List<Feed> feeds() {
		List<Feed> feeds = new ArrayList<>();
		File[] hosts = web.listFiles(File::isDirectory);
		if (hosts == null) {
			return feeds;
		}
		java.util.Arrays.sort(hosts);
		for (File host : hosts) {
			File[] files = host.listFiles((dir, name) -> name.endsWith(".xml"));
			java.util.Arrays.sort(files);
			for (File file : files) {
				try {
					Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
					Feed feed = new Feed();
					feed.url = "http://" + host.getName() + "/" + file.getName();
					Element root = doc.getDocumentElement();
					feed.title = text(root, "title");
					feed.description = text(root, "description").isEmpty() ? text(root, "subtitle") : text(root, "description");
					NodeList items = doc.getElementsByTagName(root.getNodeName().equals("feed") ? "entry" : "item");
					for (int i = 0; i < items.getLength(); i++) {
						Element item = (Element) items.item(i);
						String link = text(item, "link");
						if (link.isEmpty() && item.getElementsByTagName("link").getLength() > 0) {
							link = ((Element) item.getElementsByTagName("link").item(0)).getAttribute("href");
						}
						String description = text(item, "description").isEmpty() ? text(item, "content") : text(item, "description");
						String date = text(item, "pubDate");
						if (date.isEmpty()) {
							date = text(item, "dc:date").isEmpty() ? text(item, "created") : text(item, "dc:date");
						}
						feed.items.add(new String[] { text(item, "title"), link, description, date });
					}
					feeds.add(feed);
				} catch (Exception e) {
					System.err.println("not a feed: " + file + ": " + e);
				}
			}
		}
		return feeds;
	}

	static String text(Element element, String tag) {
		NodeList nodes = element.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	static boolean holds(String text, String word) {
		return text != null && !word.isEmpty() && text.toLowerCase().contains(word.toLowerCase());
	}

	String newsSearch(String word, int max) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel>");
		sb.append("<title>").append(escape(word)).append(" - news search</title><link>http://news.baidu.com/</link>");
		int count = 0;
		for (Feed feed : feeds()) {
			for (String[] item : feed.items) {
				if (count < max && (holds(item[0], word) || holds(item[2], word))) {
					sb.append("<item><title>").append(escape(item[0])).append("</title><link>").append(escape(item[1]))
							.append("</link><description>").append(escape(item[2])).append("</description><pubDate>")
							.append(escape(item[3])).append("</pubDate></item>");
					count++;
				}
			}
		}
		return sb.append("</channel></rss>").toString();
	}

	String feedSearch(String q) {
		StringBuilder sb = new StringBuilder("<html><body>\n");
		for (Feed feed : feeds()) {
			if (holds(feed.title, q) || holds(feed.description, q)) {
				sb.append("<div id='results'><a href=\"").append(feed.url).append("\">").append(escape(feed.title))
						.append("</a> <a href=\"").append(feed.url).append("\">").append(feed.url)
						.append("</a> Preview More articles from this Feed</div>\n");
			}
		}
		return sb.append("</body></html>\n").toString();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
