/*
 * Keeps app-wide static state that the screens share: the loaded ChannelsModel, the channel and
 * news item on display, list positions and the main Activity. Adding, deleting, downloading and
 * listing channels all go through the one static _channelsModel, so createNewChannelsModel or
 * setChannelsModel must run first. Most of these methods return null or do nothing while it is
 * null, but addChannel uses it without a check. The image methods decode files from a per-channel
 * folder built from Configuration's data path, the channel id and Channel.ITEMS_FOLDER_SUFFIX. No
 * field is synchronized.
 */
package com.galrotec.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalritro.androidrss.R;
import com.galrotec.Channel;
import com.galrotec.ChannelDocument;
import com.galrotec.ChannelsModel;
import com.galrotec.ContentReceivedEvent;
import com.galrotec.NewsItem;
import com.galrotec.RssSeed;
import com.galrotec.ui.Configuration;
import com.galrotec.util.ImgTagFilter;
import com.galrotec.util.Util;

import java.io.File;
import java.io.InputStream;
import java.util.Vector;

/**
 * 各流程当前信息共享使用
 */
public class SharedData {
	private static ChannelsModel _channelsModel = null; // 频道保存模型
	private static Vector<NewsItem> currentNewsItems = null; // 当前新闻扫读项
	private static Channel[] currentChannels = null; // 当前频道列表
	private static NewsItem currentNewsItem = null; // 当前显示的新闻项
	private static Channel currentChannel = null; // 当前显示的频道示
	private static int currentChannelPos = 0; // 在频道列表显示当前频道时的位置，用于从频道列表cancel时回到频道列表的原先位置
	private static int currentNewsPos = 0; // 扫读列表或新闻列表的当前位置
	private static Activity mainActivity = null; // 在app启动时设定
	/**
	 * Built lazily by getBookmarkChannel and then reused for the life of the process.
	 */
	private static Channel bookmarkChannel = null;

	public final static String ICE_READER_BOOKMARKS = "IceReader_Bookmarks";
	public final static String HTTP_LOCALHOST_BOOKMARK = "http://localhost/bookmark";

	/**
	 * Only the first call builds the channel, so its title is read from resources once; a later
	 * context or locale doesn't change it.
	 */
	public static Channel getBookmarkChannel(Context context) {
		if (bookmarkChannel == null) {
			bookmarkChannel = new Channel();
			bookmarkChannel.setId(ICE_READER_BOOKMARKS);
			bookmarkChannel.setXmlUrl(HTTP_LOCALHOST_BOOKMARK);
			bookmarkChannel.setTitle(context.getResources().getString(
					R.string.bookmark_channel_title));
		}
		return bookmarkChannel;
	}

	/**
	 * 获取频道保存模式
	 */
	public static ChannelsModel getChannelsModel() {
		return _channelsModel;
	}

	public static void clearChannelsModel() {
		_channelsModel = null;
	}

	public static ChannelsModel createNewChannelsModel(InputStream is) {
		_channelsModel = new ChannelsModel(is);
		return _channelsModel;
	}

	public static void setChannelsModel(ChannelsModel channelsModel) {
		_channelsModel = channelsModel;
	}

	/**
	 * 获取频道模型中所有 RSS 频道
	 */
	public static Channel[] getAllRSSChannels() {
		// The loop runs backwards so that removing index i never shifts entries not yet visited.
		// Each non-RSS channel, and each channel whose XML URL is "*", is dropped from the
		// returned list and also passed to removeChannel, so calling this changes the shared
		// model.
		if (_channelsModel != null) {
			Vector<Channel> channels = _channelsModel.getAllChannels();
			for (int i = channels.size() - 1; i >= 0; i--) {
				Channel channel = channels.get(i);
				// 去除非RSS频道
				if (channel.getType() != Channel.CHANNEL_RSS
						|| "*".equals(channel.getXmlUrl())) {
					channels.remove(i);
					_channelsModel.removeChannel(channel);
				}
			}
			return channels.toArray(new Channel[0]);
		}
		// With no model loaded the caller gets null, not an empty array.
		return null;
	}

	/**
	 * 删除频道
	 * 
	 * @param channel
	 */
	public static void deleteChannel(Channel channel) {
		if (_channelsModel != null) {
			_channelsModel.removeChannel(channel);
		}
	}

	/**
	 * 下载频道信息
	 * 
	 * @param channel
	 */
	public static void downloadChannel(Channel channel) {
		if (_channelsModel != null) {
			// The seed is found by the channel's XML URL; a channel with no matching seed is
			// skipped with no error.
			RssSeed seed = _channelsModel.findRssSeedByUrl(channel.getXmlUrl());
			if (seed != null) {
				ChannelDocument chnl = (ChannelDocument) Util
						.getDocument(seed);
				ContentReceivedEvent event = new ContentReceivedEvent();
				event.setContent(chnl);

				// 根据频道内容修改 downloadContent 属性，用于更新 channelsModel 时使用
				if (channel.getLastDataRefreshTime() == 0
						&& channel.getLastRefreshTime() == 0
						&& chnl != null) {
					// Only a channel that has never been refreshed (both times 0) is sampled here;
					// if its items look HTML-heavy (type 1), downloadContent is turned off before
					// the model processes the content.
					int type = getItemsType(chnl.getItems());
					if (type == 1) {
						channel.setDownloadContent(false);
					}
				}
				// The event carries both the parsed document, which may be null, and the seed it
				// came from into the model's contentReceived.
				event.setSource(seed);
				_channelsModel.contentReceived(event);
				Util.downloadChannelIcon(channel);
			}
		}
	}

	/**
	 * 获取频道图标
	 * 
	 * @param channel
	 */
	public static Bitmap getChannelIcon(Channel channel) {
		// inPurgeable lets Android reclaim the decoded pixels under memory pressure; decodeFile
		// returns null if the file is missing or can't be decoded.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPurgeable = true;
		// The icon's file name is taken from the channel's image value by ImgTagFilter and looked
		// up in the channel's items folder.
		String newsImage = ImgTagFilter.getImageName(channel.getImage());
		String folderPath = Configuration.getInstance().getData_path()
				+ File.separator + channel.getId() + Channel.ITEMS_FOLDER_SUFFIX;
		return BitmapFactory.decodeFile(folderPath + File.separator
				+ newsImage, opts);
	}

	/**
	 * 获得新闻图片
	 * 
	 * @param channel
	 */
	public static Bitmap getChannelNewsImage(Channel channel) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPurgeable = true;
		// A sample size of 2 decodes at half width and height, so an 800x600 image comes back as
		// 400x300, a quarter of the memory.
		opts.inSampleSize = 2;
		String newsImage = channel.getNewsImage();
		String folderPath = Configuration.getInstance().getData_path()
				+ File.separator + channel.getId() + Channel.ITEMS_FOLDER_SUFFIX;
		return BitmapFactory.decodeFile(folderPath + File.separator
				+ newsImage, opts);
	}

	/**
	 * 判断新闻是摘要、全文
	 * 
	 * @param items
	 * @return 前几条新闻描述中 HTML 标记较多时为 1，否则为 0
	 */
	public static int getItemsType(Vector<NewsItem> items) {
		int cnt = 0;
		if (items == null) {
			return 0;
		}

		// Only the first five items are sampled. Example: counts 12, 8, 9, 11, 15 give running
		// sums 12, 20, 29, 40, 55; the check against 5*10=50 fires on the fifth item and returns
		// 1. Three items summing to 31 exceed 30 and also return 1.
		int total = Math.min(5, items.size());
		for (int i = 0; i < total; i++) {
			NewsItem item = items.get(i);
			cnt += getBraceCount(item.getDescription());
			if (cnt > total * 10) {
				return 1;
			}
		}
		// An empty list has total 0; this guard keeps it from dividing by zero, and the result is
		// 0.
		if (total > 0) {
			if (cnt / total > 10) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * 计算 html 里 < 和 > 的个数
	 * 
	 * @param content
	 */
	public static int getBraceCount(String content) {
		if (content == null) {
			return 0;
		}
		int cnt = 0;
		for (int i = 0; i < content.length(); i++) {
			// Both brackets count, so a single tag such as "<p>" adds 2; ten per item is about
			// five tags.
			if ('<' == content.charAt(i) || '>' == content.charAt(i)) {
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * 增加频道
	 * 
	 * @param channel
	 */
	public static boolean addChannel(Channel channel) {
		boolean result = false;
		if (channel != null) {
			// The model is used without a null check, so a model must be loaded before adding.
			ChannelsModel cModel = getChannelsModel();
			// 判断有没有相同的RSS频道
			Vector<Channel> foundChannels = cModel
					.findChannelsByUrl(channel.getXmlUrl());

			// 相同RSS不存在(新频道)
			if (foundChannels == null || foundChannels.size() <= 0) {
				// 获取分类 (取第一层分类)
				Channel nodeParent = channel.getParent();
				// Climbs to the topmost ancestor. For A > B > channel, the parent B has parent A,
				// and A has no parent, so A is the category used.
				while (nodeParent != null && nodeParent.getParent() != null) {
					nodeParent = nodeParent.getParent();
				}
				if (nodeParent != null) {
					// Swaps in the model's own node for that top category; the result, possibly
					// null, becomes the parent passed to cModel.addChannel.
					nodeParent = cModel.findChannel(nodeParent, false);
				}

				// 设置channel的ID
				String id = Util.fromURLToChannelID(channel.getXmlUrl());
				if (!id.equals(channel.getId())) {
					channel.setId(id);
				}
				// Zeroing both refresh times makes downloadChannel treat the channel as never
				// refreshed and sample its item type on the first download.
				channel.setTotal(0);
				channel.setUnreadNum(0);
				channel.setLastDataRefreshTime(0);
				channel.setLastRefreshTime(0);
				channel.setMaxNum(Configuration.getInstance()
						.getChannel_maxNum());
				
				cModel.addChannel(nodeParent, channel);
				result = true;
			}
		}
		// False when the channel is null or a channel with the same XML URL already exists.
		return result;
	}

	/**
	 * @return the currentNewsItems
	 */
	public static Vector<NewsItem> getCurrentNewsItems() {
		return currentNewsItems;
	}

	/**
	 * @param currentNewsItems
	 *            the currentNewsItems to set
	 */
	public static void setCurrentNewsItems(Vector<NewsItem> currentNewsItems) {
		SharedData.currentNewsItems = currentNewsItems;
	}

	/**
	 * @return the currentNewsItem
	 */
	public static NewsItem getCurrentNewsItem() {
		return currentNewsItem;
	}

	/**
	 * @param currentNewsItem
	 *            the currentNewsItem to set
	 */
	public static void setCurrentNewsItem(NewsItem currentNewsItem) {
		SharedData.currentNewsItem = currentNewsItem;
	}

	/**
	 * @return the currentNewsPos
	 */
	public static int getCurrentNewsPos() {
		return currentNewsPos;
	}

	/**
	 * @param currentNewsPos
	 *            the currentNewsPos to set
	 */
	public static void setCurrentNewsPos(int currentNewsPos) {
		SharedData.currentNewsPos = currentNewsPos;
	}

	/**
	 * @return the currentChannel
	 */
	public static Channel getCurrentChannel() {
		return currentChannel;
	}

	/**
	 * @param currentChannel
	 *            the currentChannel to set
	 */
	public static void setCurrentChannel(Channel currentChannel) {
		SharedData.currentChannel = currentChannel;
	}

	/**
	 * @return the currentChannelPos
	 */
	public static int getCurrentChannelPos() {
		return currentChannelPos;
	}

	/**
	 * @param currentChannelPos
	 *            the currentChannelPos to set
	 */
	public static void setCurrentChannelPos(int currentChannelPos) {
		SharedData.currentChannelPos = currentChannelPos;
	}

	/**
	 * @return the currentChannels
	 */
	public static Channel[] getCurrentChannels() {
		return currentChannels;
	}

	/**
	 * @param currentChannels
	 *            the currentChannels to set
	 */
	public static void setCurrentChannels(Channel[] currentChannels) {
		SharedData.currentChannels = currentChannels;
	}

	/**
	 * @return the mainActivity
	 */
	public static Activity getMainActivity() {
		return mainActivity;
	}

	/**
	 * @param mainActivity
	 *            the mainActivity to set
	 */
	public static void setMainActivity(Activity mainActivity) {
		SharedData.mainActivity = mainActivity;
	}

	/**
	 * 获得新闻项中的全部图片文件的绝对地址
	 * 
	 * @param item
	 */
	public static String[] getAbsoluteImagePath(Channel channel, NewsItem item) {
		String[] result = null;
		if (item != null && item.getDownloadImages() != null
				&& item.getDownloadImages().size() > 0) {
			String[] values = item.getDownloadImages().toArray(
					new String[0]);
			result = new String[values.length];
			String base = "file://";
			String absolute_image_path = base
					+ Configuration.getInstance().getData_path()
					+ File.separator
					+ channel.getId()
					+ Channel.ITEMS_FOLDER_SUFFIX
					+ File.separator;
			for (int i = 0; i < values.length; i++) {
				result[i] = absolute_image_path + values[i];
			}
			return result;
		}
		return result;
	}
}
