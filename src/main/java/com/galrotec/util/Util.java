/*
 * Static helpers for a feed reader: they fetch feeds over HTTP and parse them into DOM and channel
 * documents, guess and apply date formats, and turn URLs into absolute links and file-safe ids.
 * They also download item pages and their images into a per-channel folder under the configured
 * data path. An item's saved page is found by the same id that fromURLToID builds, in both
 * downloadNewsItem and isNewsContentDownloaded. Downloads pass through downloadHTML, and images go
 * through downloadImages. Date detection is done once with parseDateFormatStr, and the returned
 * format is then reused with parseDate.
 */
package com.galrotec.util;

import com.galrotec.Channel;
import com.galrotec.ChannelDocument;
import com.galrotec.NewsItem;
import com.galrotec.RssSeed;
import com.galrotec.XMLUtil;
import com.galrotec.XmlFilterInputStream;
import com.galrotec.android.AndroidUtil;
import com.galrotec.ui.Configuration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class Util {

    /**
     * Milliseconds, applied to both the connect and the read timeout of every request made here.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int HTTP_CONNECTION_BUFFER_SIZE = 4096;
    /**
     * Read once at class load from the system property "rssdebug"; only the exact string "true"
     * turns on the extra logging.
     */
    public static boolean DEBUG = "true".equals(System.getProperty("rssdebug"));
    public static String SUBJECT = "Subject";
    public static String CONTENT = "";
    public static String PICURL = "http://";
    /**
     * Order matters: parseDateFormatStr returns the first pattern that parses without an error
     * index. Parsing from a ParsePosition may stop before the end of the string, so a shorter
     * pattern placed earlier would win over a longer, more exact one.
     */
    private static final String[] dateFormatStrs = new String[] {
        "EEE, d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm:ss",
        "EEE,d MMM yyyy HH:mm:ss z",
        "MMM d, yyyy HH:mm:ss z",
        "EEE,d MMM yyyy HH:mm:ss",
        "d MMM yyyy HH:mm:ss z",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "MM.dd",
        "EEE, d MMM yyyy HH:mm:ss Z",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy\u5E74MM\u6708dd\u65E5",
        "d MMM yyyy",
        "yyyy-MM-dd",
        "yyyy MM dd HH:mm:ss",
        "yyyy MM dd HH:mm",
        "MM-dd HH:mm",
        "HH:mm"
    };
    /**
     * Parallel to dateFormatStrs and of the same length, 18 entries. Entry i is the locale for
     * pattern i; every entry is US except index 11.
     */
    private static final Locale[] dateLocales = {
        Locale.US,
        Locale.US,
        Locale.US,
        Locale.US,
        Locale.US,
        Locale.US,
        Locale.US,
        Locale.US,
        Locale.US,
        Locale.US,
        Locale.US,
        Locale.CHINA,
        Locale.US,
        Locale.US,
        Locale.US,
        Locale.US,
        Locale.US,
        Locale.US
    };
    /**
     * Filled lazily by getSimpleDateFormat; callers get copies, as a SimpleDateFormat is not safe on two threads at once.
     */
    private static SimpleDateFormat[] simpleDateFormats = new SimpleDateFormat[dateFormatStrs.length];

    /**
     * fetch the given URL and parse it as an XML document when type is 1.
     * 
     * @param strURL
     * @param type
     * @return the parsed document, or null
     */
    public static org.w3c.dom.Document getDocument(String strURL, int type) {
        // Returns null when the URL is malformed, the response is not 200, the type is not
        // CHANNEL_RSS or parsing fails. The connection is disconnected in every case.
        HttpURLConnection conn = null;
        org.w3c.dom.Document dom = null;
        try {
            URL url = new URL(strURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Ice Rss Reader");
            conn.setRequestProperty("From", "Ice Rss Reader");
            conn.setRequestProperty("Accept", "*/*");
            // Asks the server to close the connection after this response, which fits the
            // disconnect in the finally block.
            conn.setRequestProperty("Connection", "close");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(CONNECTION_TIMEOUT);
            conn.setRequestMethod("GET");
            conn.connect();
            // Redirect and error statuses produce no document; the body is not read at all.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();

                DocumentBuilderFactory factory = XMLUtil.getDocumentBuilderFactory();

                // Only RSS channels are parsed; any other type returns null even after a
                // successful response.
                if (type == Channel.CHANNEL_RSS) {
                    try {

                        DocumentBuilder domBuilder = factory.newDocumentBuilder();

                        // The buffered stream is wrapped in XmlFilterInputStream before it reaches
                        // the parser, so the DOM is built from the filtered bytes.
                        dom = domBuilder.parse(new XmlFilterInputStream(new BufferedInputStream(
                                inputStream, HTTP_CONNECTION_BUFFER_SIZE)));
                        inputStream.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.log("error url:" + strURL);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return dom;

    }

    public static ChannelDocument getRSSDocument(String url) {
        // Fetches with the RSS type, so the document passed on is null whenever getDocument failed
        // for any of its reasons.
        org.w3c.dom.Document doc = getDocument(url, Channel.CHANNEL_RSS);
        return ChannelDocument.parseChannelDocument(doc);
    }

    /**
     * The result is a ChannelDocument for RSS seeds and null for other types or on an exception.
     * The same variable first holds the DOM and then the parsed channel.
     */
    public static Object getDocument(RssSeed rss) {
        Object doc = null;
        try {
            if (rss.getType() == Channel.CHANNEL_RSS) {
                doc = getDocument(rss.getXmlUrl(), rss.getType());
                doc = ChannelDocument.parseChannelDocument((org.w3c.dom.Document) doc, rss.getXmlUrl());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return doc;
    }

    /**
     * find and return the host part of the specific URL string.
     * 
     * @param urlStr
     *            the string of URL
     * @return the host part of the specific URL, like "protocol://host:port", or
     *         "" if any occurs exception.
     */
    public static String getHostPartOfUrl(String urlStr) {
        String hosturl = "";
        try {
            URL url = new URL(urlStr);
            hosturl = url.getProtocol() + "://" + url.getHost() + (url.getPort() > 0 ? (":" + url.getPort()) : "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hosturl;
    }

    /**
     * Builds each pattern once with its matching locale; every call gets its own copy of it.
     */
    private static SimpleDateFormat getSimpleDateFormat(int i) {
        // Each pattern is built at most once per slot. Two threads that arrive together may both
        // build it, which only costs an extra instance.
        if (simpleDateFormats[i] == null) {
            simpleDateFormats[i] = new SimpleDateFormat(dateFormatStrs[i], dateLocales[i]);
        }

        // The clone gives each caller its own parser, so the cached instance is never used for
        // parsing.
        return (SimpleDateFormat) simpleDateFormats[i].clone();
    }

    /**
     * Picks the format to use for a date string and returns the format, not the date. It first
     * tries the default locale's LONG date, SHORT time format. If that fails, it tries the
     * patterns in order. If none matches, including for null input, the last pattern's format
     * ("HH:mm") is returned instead of null.
     */
    public static DateFormat parseDateFormatStr(String datestr) {
        DateFormat dateFormat = null;
        try {
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
            // The one-argument parse throws ParseException on failure, and the catch then moves on
            // to the pattern list.
            Date date = dateFormat.parse(datestr);
            System.out.println("*********** parse date succ:" + datestr + ":" + date);
            return dateFormat;
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < dateFormatStrs.length; i++) {

            dateFormat = getSimpleDateFormat(i);
            try {
                ParsePosition pos = new ParsePosition(0);
                dateFormat.parse(datestr, pos);
                // An error index of -1 means the pattern parsed a leading part of the string
                // without error. Any text after it is ignored.
                if (pos.getErrorIndex() == -1) {
                    return dateFormat;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return dateFormat;
    }

    /**
     * Returns Date(0) for null, empty or unparsable input, so callers can compare against the
     * epoch instead of checking for null.
     */
    public static Date parseDate(String datestr, DateFormat dateFormat) {
        Date date;
        if (datestr == null || dateFormat == null || "".equals(datestr)) {
            date = new Date(0);
        } else {
            ParsePosition pos = new ParsePosition(0);
            try {
                // When nothing parses, this returns null. The year check below then throws, and
                // the catch turns that into Date(0).
                date = dateFormat.parse(datestr, pos);
                // Patterns without a year, such as "MM.dd" or "HH:mm", leave the year at 1970.
                // That year is replaced with the current one.
                if (!new Date(0).equals(date) && date.getYear() == 70) {
                    date.setYear(Calendar.getInstance().get(Calendar.YEAR) - 1900);
                    // Only a time was parsed when the date is still January 1 and the time is not
                    // midnight. Example: "14:30" with "HH:mm" becomes today at 14:30. "00:00"
                    // stays January 1 of the current year.
                    if (date.getMonth() == 0 && date.getDate() == 1 && (date.getHours() != 0 || date.getMinutes() != 0)) {
                        date.setMonth(Calendar.getInstance().get(Calendar.MONTH));
                        date.setDate(Calendar.getInstance().get(Calendar.DATE));
                    }
                }
                // A failed parse sets the error index, so this fallback applies even when a date
                // object was returned.
                if (pos.getErrorIndex() != -1) {
                    date = new Date(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                date = new Date(0);
            }
        }
        return date;
    }

    public static String formatFileName(String fileName) {
        // Replaces each of ? * / " < > : and backslash with an underscore. For example, "a:b/c"
        // becomes "a_b_c".
        return fileName.replaceAll("[\\?\\*\\/\\\"\\<\\>:\\\\]", "_");
    }

    /**
     * Convert the baseURL and relative URL to absolute URL
     * 
     * @param baseUrl
     *            the base URL
     * @param relativeUrl
     *            could be a relative or absolute URL
     * @return the absolute URL
     */
    public static String toAbsoluteUrl(String baseUrl, String relativeUrl) {
        // A null relative URL resolves to the base itself.
        if (relativeUrl != null) {
            if (relativeUrl.startsWith("/")) {
                // A root-relative path is joined to the base's protocol, host and port. If the
                // base is malformed, the host part is "", so the path is returned alone.
                relativeUrl = getHostPartOfUrl(baseUrl) + relativeUrl;
            } else if (!relativeUrl.startsWith(".") && relativeUrl.toLowerCase().startsWith("http://")
                    || relativeUrl.toLowerCase().startsWith("https://") || relativeUrl.toLowerCase().startsWith("ftp://")) {

            } else {

                try {
                    URL url = new URL(baseUrl);

                    String path = url.getPath();
                    int index = path.lastIndexOf('/');
                    if (index != -1) {
                        relativeUrl = url.getProtocol() + "://" + url.getHost()
                            + (url.getPort() == -1 ? "" : (":" + url.getPort()))
                            + path.substring(0, index + 1) + relativeUrl;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            relativeUrl = baseUrl;
        }
        return relativeUrl;
    }

    /**
     * trim the time part of the given date.
     * 
     * @param date
     *            the specified date
     * @return
     */
    public static Date trimTime(Date date) {
        // Uses the default time zone and locale, so the result is local midnight of that day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Fetches an item's page through the mobile transcoding prefix and stores it gzipped as
     * <itemId>.gz in the channel's items folder. Image tags are rewritten to point at local files,
     * and those images are downloaded. Returns true when the item is flagged as downloaded, its
     * file already exists or the fetch succeeds. When the file already exists or the fetch
     * succeeds, the item's flag is set and the channel is marked dirty.
     */
    public static boolean downloadNewsItem(Channel channel, NewsItem item) {
        boolean result;
        if (item.isDownloaded() == 1) {
            result = true;
        } else {
            if (DEBUG) {
                Logger.log("loading item:channel:" + channel.getTitle() + ":" + item.getTitle() + ":"
                    + item.getLink());

            }
            // 1. firstly,check if the item already downloaded:
            String pathName = Configuration.getInstance().getData_path() + File.separator + channel.getId()
                + Channel.ITEMS_FOLDER_SUFFIX;
            File pathFile = new File(pathName);
            if (!pathFile.exists()) {
                // mkdir creates only the last folder level, so the data path must already exist.
                pathFile.mkdir();
            }

            String itemId = fromURLToID(item.getLink());
            // The file name depends on the id from the link, so an item without a usable link id
            // cannot be stored and returns false.
            if (itemId == null || itemId.length() <= 0 || item.getLink() == null || item.getLink().length() <= 0) {
                return false;
            }
            String fileName = pathName + File.separator + itemId + ChannelDocument.EXT_GZIP;
            File itemFile = new File(fileName);
            try {
                if (itemFile.exists()) { // already downloaded
                    item.setDownloaded(1);

                    // make channel dirty, so that item index will be updated.
                    channel.isDirty(true);

                    return true;
                }
                // before downloading it using the content downloader
                ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
                // Closing a ByteArrayOutputStream has no effect, so the buffer stays usable after
                // downloadHTML closes it. After a failed first attempt, reset drops any partial
                // bytes before the single retry.
                result = downloadHTML(AndroidUtil.MOBILE_TRANS_PREFIX_DOWNLOAD + item.getLink(), byteOs);
                if (!result) {
                    byteOs.reset();
                    result = downloadHTML(AndroidUtil.MOBILE_TRANS_PREFIX_DOWNLOAD + item.getLink(), byteOs);
                }
                if (result) {

                    FileOutputStream os = new FileOutputStream(itemFile);
                    GZIPOutputStream gzipos = new GZIPOutputStream(new BufferedOutputStream(os));

                    // ISO8859-1 maps each byte to one char and back, so the page's bytes survive
                    // the string rewrite whatever its real encoding.
                    String str = byteOs.toString("ISO8859-1");

                    ArrayList<String> imageSrcs = new ArrayList<String>(3);
                    ArrayList<String> imageNames = new ArrayList<String>(3);
                    str = ImgTagFilter.rewriteImgTag(str, "file://" + pathName + File.separator, imageSrcs, imageNames);

                    if (imageSrcs.size() == 0) {
                        // With no images found, the untouched original bytes are stored instead of
                        // the rewritten string.
                        gzipos.write(byteOs.toByteArray());
                        gzipos.close();
                    } else {
                        gzipos.write(str.getBytes("ISO8859-1"));
                        gzipos.close();

                        // Image URLs are resolved against the item's own link, not the prefixed
                        // download URL. Images that fail are removed from imageNames before it is
                        // recorded on the item.
                        if (downloadImages(item.getLink(), pathName + File.separator, imageSrcs, imageNames)) {
                            item.addDownloadImages(imageNames);
                        }
                    }
                    item.setDownloaded(1);

                    channel.isDirty(true);
                }
            } catch (Exception e) {
                Logger.log(e);
                // a partial page would pass for a downloaded one later
                itemFile.delete();
                result = false;
            }
        }
        return result;
    }

    /**
     * The flag alone is not enough: downloadNewsAbstractImages sets it without writing a page
     * file. This method reports true only when the gzipped page file exists.
     */
    public static boolean isNewsContentDownloaded(Channel channel, NewsItem item) {
        boolean downloaded;
        if (item.isDownloaded() == 0) {
            downloaded = false;
        } else {

            String pathName = Configuration.getInstance().getData_path() + File.separator + channel.getId()
                + Channel.ITEMS_FOLDER_SUFFIX;
            // 1. firstly,check if the item already downloaded:
            String itemId = fromURLToID(item.getLink());
            String fileName = pathName + File.separator + itemId + ChannelDocument.EXT_GZIP;
            File itemFile = new File(fileName);
            downloaded = itemFile.exists();
        }
        return downloaded;

    }

    /**
     * Download only the channel's abstract pictuers, which is contained in the item's description.
     * 
     * @param channel
     * @param item
     * @return
     */
    public static boolean downloadNewsAbstractImages(Channel channel, NewsItem item) {
        // Localizes only the images referenced in the item's description. The rewritten
        // description is kept only if at least one image was obtained. The flag and dirty mark are
        // set only then. An item without a link, a description or image tags returns false and is
        // left unchanged.
        boolean result;
        if (item.isDownloaded() == 1) {
            result = true;
        } else {
            if (DEBUG) {
                Logger.log("loading item:channel:" + channel.getTitle() + ":" + item.getTitle() + ":"
                    + item.getLink());

            }

            String pathName = Configuration.getInstance().getData_path() + File.separator + channel.getId()
                + Channel.ITEMS_FOLDER_SUFFIX;
            File pathFile = new File(pathName);
            if (!pathFile.exists()) {
                pathFile.mkdir();
            }

            if (item.getLink() == null || item.getLink().length() <= 0) {
                return false;
            }
            String descripStr = item.getDescription();
            if (descripStr == null || "".equals(descripStr)) {
                return false;
            }
            ArrayList<String> imageSrcs = new ArrayList<String>(1);
            ArrayList<String> imageNames = new ArrayList<String>(1);
            // The description is rewritten into a local variable first, so the item keeps its
            // original description when the image downloads fail.
            descripStr = ImgTagFilter.rewriteImgTag(descripStr, "file://" + pathName + File.separator, imageSrcs,
                    imageNames);
            if (imageSrcs.size() == 0) {
                return false;
            }
            if (downloadImages(item.getLink(), pathName + File.separator, imageSrcs, imageNames)) {
                item.addDownloadImages(imageNames);
                item.setDescription(descripStr);
                item.setDownloaded(1);
                channel.isDirty(true);
                return true;
            } else {
                return false;
            }
        }
        return result;
    }

    /**
     * download the pictures to the path likes <code>xxx/rss-channel-file/channel-items</code>
     * 
     * @param baseUrl
     *            the current url which the html refers to
     * @param path
     *            the path to store the image file
     * @param imageSrcs
     *            , url of the specied images
     * @param imageNames
     *            , the only names of the specied images
     * @return true if at least one of the <code>imageSrcs</code> already existed or was downloaded successfully,
     *         otherwise false. Failed images are removed from both collections.
     */
    public static boolean downloadImages(String baseUrl, String path, Collection<String> imageSrcs,
            Collection<String> imageNames) {
        // imageNames must have at least as many elements as imageSrcs, because each source takes
        // the next name.
        boolean result = false;
        if (imageSrcs == null || imageNames == null || baseUrl == null) {
            return result;
        }
        Iterator<String> itSrc = imageSrcs.iterator();
        Iterator<String> itName = imageNames.iterator();
        int downloadCount = 0;
        while (itSrc.hasNext()) {
            String imageSrc = itSrc.next();
            String imageName = itName.next();

            // extract the whole path of an image from base url.
            imageSrc = getImageAbsoluteURL(baseUrl, imageSrc);

            File imageFile = new File(path + imageName);
            // An existing file counts as obtained with no request, so repeated calls do not fetch
            // the same image again.
            if (!imageFile.exists()) {
                try {
                    BufferedOutputStream buffos = new BufferedOutputStream(new FileOutputStream(imageFile));
                    if (downloadHTML(imageSrc, buffos)) {
                        downloadCount++;

                    } else {
                        // downloadHTML closes the stream it was given only on success, so it is
                        // closed here and the retry gets a fresh stream on the same file.
                        buffos.close();
                        // A new FileOutputStream truncates the file, so the retry does not append
                        // to bytes left by the first attempt.
                        BufferedOutputStream buffos1 = new BufferedOutputStream(new FileOutputStream(imageFile));
                        if (downloadHTML(imageSrc, buffos1)) {
                            downloadCount++;

                        } else {
                            buffos1.close();
                            // remove the failed items
                            itSrc.remove();
                            itName.remove();
                            if (imageFile.exists()) {
                                imageFile.delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    // remove the failed items
                    itSrc.remove();
                    itName.remove();
                    try {
                        if (imageFile.exists()) {
                            imageFile.delete();
                        }
                    } catch (Exception ex) {
                        // Ignore
                    }
                    Logger.log(e);
                }
            } else {
                downloadCount++;
            }
        }
        // For example, 3 sources with 1 already on disk, 1 fetched and 1 failed give a count of 2
        // and true. The failed pair is removed from both collections.
        if (downloadCount > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Carries the most recent item that has downloaded images across calls; the caller passes the
     * returned item back in. Images shared by that item and the current one are recorded as
     * channel-wide images and removed from both lists. The channel's news image is then taken from
     * the remaining images. Example: latest [a, b, logo] and item [c, logo] add [logo] to the
     * channel and leave [a, b] and [c]. The news image becomes c if the item is newer.
     */
    public static NewsItem processDownloadImages(Channel channel, NewsItem latestImageItem, NewsItem item) {
        ArrayList<String> clone;
        ArrayList<String> itemDownloadImages = item.getDownloadImages();
        if (itemDownloadImages != null) {

            ArrayList<String> latestDownloadImages;
            if (latestImageItem != null) {
                latestDownloadImages = latestImageItem.getDownloadImages();
            } else {
                latestDownloadImages = null;
            }
            if (latestDownloadImages != null) {
                // The clone keeps latestDownloadImages intact for the removeAll below.
                clone = (ArrayList<String>) latestDownloadImages.clone();
                clone.retainAll(itemDownloadImages);
                channel.addChannelImages(clone);

                if (channel.getImages() != null) {
                    // These removeAll calls change the lists held by the two items themselves.
                    latestDownloadImages.removeAll(channel.getImages());
                    itemDownloadImages.removeAll(channel.getImages());
                }

                // get the first image of itemDownloadImages as channel's
                // newsImage
                if (channel.getNewsImage() == null || (item.getPubDate().after(latestImageItem.getPubDate()))) {

                    if (itemDownloadImages != null && itemDownloadImages.size() > 0) {
                        channel.setNewsImage(itemDownloadImages.get(0));
                    }
                }
                if (item.getPubDate().after(latestImageItem.getPubDate())) {
                    latestImageItem = item;
                }

            } else {
                // This branch is reached when there is no previous item or the previous item has
                // no image list. The current item becomes the latest.
                if (channel.getImages() != null) {
                    itemDownloadImages.removeAll(channel.getImages());
                }

                if (itemDownloadImages != null && itemDownloadImages.size() > 0) {
                    channel.setNewsImage(itemDownloadImages.get(0));
                }
                // When there was no previous item at all, the image set above is cleared again, so
                // the news image ends up null.
                if (latestImageItem == null) {
                    channel.setNewsImage(null);
                }
                latestImageItem = item;
            }

        }
        return latestImageItem;
    }

    /**
     * convert the relative url to absolute url
     * 
     * @param baseUrl
     * @param imageSrc
     * @return
     */
    public static String getImageAbsoluteURL(String baseUrl, String imageSrc) {
        if (!imageSrc.startsWith("http://") && !imageSrc.startsWith("https://")) {
            if (imageSrc.startsWith("//")) { // e.g:baseUrl:
                // http://news.baidu.com/z/080512xiaoshuo1.htm
                // imagesrc://a0.csdn.net/1.jpg
                int index = baseUrl.indexOf("//");
                // A protocol-relative source takes the base's scheme. An index of 0 or -1 means
                // the base has no scheme, and the source is left as it is.
                if (index > 0) {
                    imageSrc = baseUrl.substring(0, index) + imageSrc;
                }

            } else if (imageSrc.startsWith("/")) { // e.g: baseUrl:
                // http://news.baidu.com/z/080512xiaoshuo1.htm
                // imagesrc:/1.jpg
                int index = baseUrl.indexOf("//");
                if (index > 0) {
                    index = baseUrl.indexOf("/", index + 2);
                    if (index >= 0) {
                        imageSrc = baseUrl.substring(0, index) + imageSrc;
                    }
                }
            } else {
                // With no '/' in the base, the index is -1 and substring(0, 0) is empty, so the
                // source is returned unchanged.
                int index = baseUrl.lastIndexOf("/");
                imageSrc = baseUrl.substring(0, index + 1) + imageSrc; // e.g: baseUrl:
                // http://news.baidu.com/z/080512xiaoshuo1.htm
                // imagesrc:1.jpg
            }
        }
        return imageSrc;

    }

    /**
     * Stores the channel's image in the same items folder, named by ImgTagFilter.getImageName. A
     * relative image URL is resolved against the feed's XML URL. Failure is not reported;
     * downloadImages' result is ignored.
     */
    public static void downloadChannelIcon(Channel channel) {
        if (channel.getImage() != null) {
            String fileName = ImgTagFilter.getImageName(channel.getImage());
            String pathName = Configuration.getInstance().getData_path() + File.separator + channel.getId()
                + Channel.ITEMS_FOLDER_SUFFIX;
            File pathFile = new File(pathName);
            if (!pathFile.exists()) {
                pathFile.mkdir();
            }
            ArrayList<String> imageSrcs = new ArrayList<String>(1);
            imageSrcs.add(channel.getImage());
            ArrayList<String> imageNames = new ArrayList<String>(1);
            imageNames.add(fileName);
            downloadImages(channel.getXmlUrl(), pathName + File.separator, imageSrcs, imageNames);
        }
    }

    /**
     * generate the unique String used as a item id
     * 
     * @param urlStr
     * @return string without invalid filename characters
     */
    public static String fromURLToID(String urlStr) {
        if (urlStr != null) {
            try {

                int index = urlStr.indexOf("//");
                if (index >= 0) {
                    index = urlStr.indexOf("/", index + 2);
                    if (index >= 1) {

                        // Only the last 50 characters are kept. Two long URLs that end the same
                        // way therefore map to the same id and the same file.
                        String s = urlStr.substring(index).replaceAll(
                            "[/|\\&|=|\\?|\\.|\\#|\\+|\\,|\\:|\\!|\\@|\\$|\\^|\\*|\\\\|\\||\\\"|\\<|\\>]", "");
                        if (s.length() > 0) {
                            if (s.length() > 50) {
                                s = s.substring(s.length() - 50);
                            }

                            return s;
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null is returned when there is no "//", no path after the host, or nothing left after
        // stripping.
        return null;

    }

    /**
     * generate the unique String used as a channel id
     * 
     * @param urlStr
     * @return string without invalid filename characters
     */
    public static String fromURLToChannelID(String urlStr) {
        if (urlStr != null) {
            int index = 0; // start index in urlStr
            try {
                if (urlStr.startsWith("http")) {
                    index = 4;
                }
                if (index >= 0) {

                    String s = urlStr.substring(index).replaceAll(
                        "[/|\\&|=|\\?|\\.|\\#|\\+|\\,|\\:|\\!|\\@|\\$|\\^|\\*|\\\\|\\||\\\"|\\<|\\>]", "");
                    if (s.length() > 0) {
                        if (s.length() > 50) {
                            s = s.substring(s.length() - 50);
                        }

                        return s;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;

    }

    public static String convertStreamToString(java.io.InputStream is, String charSet) throws UnsupportedEncodingException {
        // An unsupported charset throws here, before any reading or closing happens.
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is, charSet));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Each line gets "\n", so "\r\n" endings become "\n" and a trailing newline is
                // always present in non-empty output.
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            // A read error returns the lines read so far instead of failing.
            e.printStackTrace();
        } finally {
            try {
                // The input stream is closed in every case, so the caller must not reuse it.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * remove all the html tags in description and return the first 100 characters
     * 
     * @param description
     * @return
     */
    public static String toSimpleDescription(String description) {
        String result = description;
        if (description != null) {
            // Removes every "<...>" run, for example "<p>Hi</p>" becomes "Hi". A '<' with no
            // closing '>' is kept. Null input returns null.
            String simpleDesc = description.replaceAll("\\<[^>]*>", "");
            if (simpleDesc.length() > 100) {
                result = simpleDesc.substring(0, 100);
            } else {
                result = simpleDesc;
            }
        }
        return result;
    }

    /**
     * download the HTML file from the given URL.
     * 
     * @param strURL
     *            URL for the file
     * @return true if everything is OK
     */
    public static boolean downloadHTML(String strURL, OutputStream os) {
        // Copies the body of a 200 response into os. It returns true only if at least one byte
        // arrived. After a 200 response, os is closed even when the body was empty. After any
        // other status or an exception, os is left open.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(strURL);
            conn = (HttpURLConnection) url.openConnection();
            // Sends a browser-style User-Agent.
            conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; baidu Transcoder;)");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(CONNECTION_TIMEOUT);
            conn.setRequestMethod("GET");
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream(),
                        HTTP_CONNECTION_BUFFER_SIZE);
                int bytesRead = -1;
                int totalBytes = 0;
                byte[] buffer = new byte[HTTP_CONNECTION_BUFFER_SIZE];
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;
                }
                inputStream.close();
                os.close();
                // An empty 200 body counts as failure, so callers retry or discard it.
                if (totalBytes > 0) {
                    return true;
                }
                if (DEBUG) {
                    Logger.log("No content read when download html:" + strURL);
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }

    /**
     * The term is encoded in GB2312 to match the ie=gb2312 parameter. If that charset is not
     * supported, the one-argument encode with the platform default is used instead.
     */
    public static String generateBaiDuSearch(String value) {
        String s;
        try {
            s = "http://news.baidu.com/ns?word=" + URLEncoder.encode(value, "GB2312")
                + "&ie=gb2312&cl=2&rn=50&ct=0&tn=newsrss&class=0";
        } catch (Exception e) {
            s = "http://news.baidu.com/ns?word=" + URLEncoder.encode(value)
                + "&ie=gb2312&cl=2&rn=50&ct=0&tn=newsrss&class=0";
        }
        return s;
    }

    public static String getFirstAvailableImage(String rootPath, Collection<String> imageNames) {
        if (imageNames != null) {
            for (String imageFileName : imageNames) {
                imageFileName = rootPath + imageFileName;
                File imageFile = new File(imageFileName);
                // Files of 1000 bytes or less are skipped. rootPath is prefixed directly, so it
                // must end with a separator.
                if (imageFile.exists() && imageFile.length() > 1000) {
                    return imageFileName;
                }
            }

        }
        return null;
    }

    public static Vector< String> getUrls(String urlStr) {
        Vector< String> resultUrls;
        if (urlStr == null) {
            resultUrls = null;
        } else {
            resultUrls = new Vector< String>(2);
            // StringTokenizer drops empty tokens and does not trim, so "a,,b " gives "a" and "b ".
            // Null input returns null rather than an empty vector.
            StringTokenizer st = new StringTokenizer(urlStr, ",");
            while (st.hasMoreTokens()) {
                String url = st.nextToken();
                resultUrls.add(url);
            }
        }
        return resultUrls;
    }

}
