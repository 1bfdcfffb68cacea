/*
 * Holds the application settings as a lazily created singleton with built-in defaults. load reads
 * config.xml from the config folder and overwrites only the fields whose elements it finds; save
 * writes the persisted fields back as XML built by toXmlStr. Both folders are the relative names
 * "config" and "data" unless the system property rss.data.root gives a root to prefix them with.
 * Times are kept in milliseconds but stored in minutes (channelInterval) and seconds (playSpeed),
 * converted on each side. Errors in load and save are printed and swallowed, so the current values
 * stay in effect.
 */
package com.galrotec.ui;

import com.galrotec.XMLUtil;
import com.galrotec.util.Logger;
import com.galrotec.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Configuration {
	public final static String CONFIG_FOLDER = "config";
	public final static String DATA_FOLDER = "data";
	public final static String DATA_ROOT_PROPERTY_NAME = "rss.data.root";
	private static Configuration theInstance = null; // 配置类的唯一实例
	private String config_path = null; // 配置文件的存放文件夹
	private String data_path = null; // 数据文件的存放文件夹
	/**
	 * Joined to config_path by both load and save; change it before calling either.
	 */
	private String config_file_name = "config.xml";
	private String default_opml_name = "default.opml";
	private int workerNum = 0;
	// 右边频道检查间隔
	private int channel_interval = 0;
	// 每个频道最大的新闻项数目
	private int channel_maxNum = 0;
	// 是否提示某个频道有未读的新闻
	private boolean channel_prompt = false;
	// 是否循环提示某个频道有未读的新闻
	private boolean channel_prompt_cycle = false;
	// 是否自动关闭信息提示框
	private boolean autoClosePromptWindow = false;
	// 是否显示 信息提示框
	private boolean showPromptWindow = false;
	// 新闻扫读的显示间隔(ms)
	private int playSpeed = 0;
	// 是否启动软件时刷新频道
	private boolean refreshOnStart = false;
	// 是否打开频道时刷新频道
	private boolean refreshChannelOnOpen = true;
	// 在新闻缩略列表中点击新闻时，新开一个窗口显示新闻
	private boolean click_show_content = false;
	// 是否只显示未读新闻
	private boolean show_unread = false;
	// 显示的新闻范围：0 未读， 1 所有
	private int show_range_type = 0;
	/**
	 * channel_show and show_count are saved and loaded but not set in the constructor; their
	 * defaults come from these initializers.
	 */
	private boolean channel_show = true;
	private int show_count = 10;

	public Configuration() {
		// An empty property counts as unset. With rss.data.root "/sdcard/rss" the paths become
		// "/sdcard/rss/config" and "/sdcard/rss/data"; otherwise they stay relative.
		String rootPath = System.getProperty(DATA_ROOT_PROPERTY_NAME);
		this.config_path = CONFIG_FOLDER;
		this.data_path = DATA_FOLDER;
		// 如果系统环境变量 有设置 数据文件根路径,则使用它
		if (rootPath != null && !"".equals(rootPath)) {
			this.config_path = rootPath + File.separator + config_path;
			this.data_path = rootPath + File.separator + data_path;
		}
		// Defaults that load may override: the interval is 30*60*1000 = 1,800,000 ms (30 minutes)
		// and playSpeed is 2000 ms. channel_prompt_cycle and refreshChannelOnOpen keep their field
		// initializers.
		this.workerNum = 10;
		// 右边频道的刷新间隔时间
		this.channel_interval = 30 * 60 * 1000;
		// 每个频道的新闻缩略最多保存多少条
		this.channel_maxNum = 1000;
		// 是否提示频道有未读新闻
		this.channel_prompt = true;
		this.autoClosePromptWindow = true;
		this.showPromptWindow = true;
		this.playSpeed = 2000;
		this.refreshOnStart = true;
		this.click_show_content = false;
	}

	/**
	 * Not synchronized. The constructor is public, so new Configuration() makes a separate
	 * instance that getInstance never returns.
	 */
	public static Configuration getInstance() {
		if (theInstance == null) {
			theInstance = new Configuration();
		}
		return theInstance;
	}

	public void save() {
		try {
			// The whole file is overwritten. FileOutputStream does not create the config folder,
			// and a failure is only printed, so the caller can't tell whether the save worked.
			FileOutputStream fos = new FileOutputStream(config_path
					+ File.separator + config_file_name);
			try {
				fos.write(toXmlStr().getBytes("UTF-8"));
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void load() {
		try {
			if (Util.DEBUG) {
				Logger.log("begin load config:" + config_path +
						File.separator + config_file_name);
			}
			// A missing file throws here; the outer catch prints it and every field keeps its
			// current value.
			FileInputStream fis = new FileInputStream(config_path +
					File.separator + config_file_name);
			DocumentBuilderFactory factory = XMLUtil
					.getDocumentBuilderFactory();
			Document document = null;
			// A parse error is only logged in debug mode. The document stays null, nothing is
			// applied, and the stream is still closed below.
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				document = builder.parse(fis);
				if (Util.DEBUG) {
					Logger.log("parse doc ok. Document:" + document);
				}
			} catch (Exception e) {
				if (Util.DEBUG) {
					Logger.log(e);
				}
			}
			fis.close();
			if (document != null) {
				Element element = document.getDocumentElement();
				if (Util.DEBUG) {
					Logger.log("get element:" + element);
					Logger.log("get element:" + element.getNodeName());
				}
				// The root element must be named "config", case-insensitive, which is what
				// toXmlStr writes.
				if (CONFIG_FOLDER.equalsIgnoreCase(element.getNodeName())) {
					NodeList children = element.getChildNodes();
					for (int j = 0; j < children.getLength(); j++) {
						if (Util.DEBUG) {
							Logger.log("child element:" + children.item(j));
						}
						// Text nodes, such as the newlines and tabs that toXmlStr writes between
						// elements, are skipped.
						if (children.item(j) instanceof Element) {
							Element childEle = (Element) children.item(j);
							if ("defaultOpml".equalsIgnoreCase(childEle
									.getNodeName())) {
								if (Util.DEBUG) {
									Logger.log("get defaultOpmlStr:"
											+ childEle.getFirstChild()
													.getNodeValue());
								}
								// An empty element makes getFirstChild return null, and a
								// non-number makes Integer.valueOf throw. Either way the exception
								// leaves the loop for the outer catch, so elements after it are
								// not applied, while earlier ones keep their new values.
								this.default_opml_name = childEle
										.getFirstChild().getNodeValue();
							} else if ("workerNum".equalsIgnoreCase(childEle
									.getNodeName())) {
								this.workerNum = Integer.valueOf(childEle
										.getFirstChild().getNodeValue());
							} else if ("channelInterval"
									.equalsIgnoreCase(childEle.getNodeName())) {
								// Stored in minutes: a value of 30 becomes 30*60*1000 = 1,800,000
								// ms.
								this.channel_interval = Integer
										.valueOf(
												childEle.getFirstChild()
														.getNodeValue())
										.intValue() * 60 * 1000;
							} else if ("channelMaxNum"
									.equalsIgnoreCase(childEle.getNodeName())) {
								this.channel_maxNum = Integer.valueOf(childEle
										.getFirstChild().getNodeValue());
							} else if ("channelPrompt"
									.equalsIgnoreCase(childEle.getNodeName())) {
								// Boolean.valueOf gives true only for "true" in any case; any
								// other text gives false.
								this.channel_prompt = Boolean.valueOf(
										childEle.getFirstChild().getNodeValue())
										.booleanValue();
							} else if ("channelPromptCycle"
									.equalsIgnoreCase(childEle.getNodeName())) {
								this.channel_prompt_cycle = Boolean.valueOf(
										childEle.getFirstChild().getNodeValue())
										.booleanValue();
							} else if ("autoClosePromptWindow"
									.equalsIgnoreCase(childEle.getNodeName())) {
								this.autoClosePromptWindow = Boolean.valueOf(
										childEle.getFirstChild().getNodeValue())
										.booleanValue();
							} else if ("refreshOnStart"
									.equalsIgnoreCase(childEle.getNodeName())) {
								this.refreshOnStart = Boolean.valueOf(
										childEle.getFirstChild().getNodeValue())
										.booleanValue();
							} else if ("clickShowContent"
									.equalsIgnoreCase(childEle.getNodeName())) {
								this.click_show_content = Boolean.valueOf(
										childEle.getFirstChild().getNodeValue())
										.booleanValue();
							} else if ("refreshChannelOnOpen"
									.equalsIgnoreCase(childEle.getNodeName())) {
								this.refreshChannelOnOpen = Boolean.valueOf(
										childEle.getFirstChild().getNodeValue())
										.booleanValue();
							} else if ("showPromptWindow"
									.equalsIgnoreCase(childEle.getNodeName())) {
								this.showPromptWindow = Boolean.valueOf(
										childEle.getFirstChild().getNodeValue())
										.booleanValue();
							} else if ("playSpeed".equalsIgnoreCase(childEle
									.getNodeName())) {
								// Stored in whole seconds: 2 becomes 2000 ms.
								this.playSpeed = Integer.valueOf(
										childEle.getFirstChild().getNodeValue())
										.intValue() * 1000;
							}
							// A second if-chain; its element names differ from the first chain's,
							// so at most one branch applies to each element.
							if ("channelShow".equalsIgnoreCase(childEle
									.getNodeName())) {
								this.channel_show = Boolean.valueOf(
										childEle.getFirstChild().getNodeValue())
										.booleanValue();
							} else if ("showCount".equalsIgnoreCase(childEle
									.getNodeName())) {
								this.show_count = Integer.valueOf(childEle
										.getFirstChild().getNodeValue());
							}
						}
					}
					if (Util.DEBUG) {
						Logger.log("load config ok");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isAutoClosePromptWindow() {
		return autoClosePromptWindow;
	}

	public void setAutoClosePromptWindow(boolean autoClosePromptWindow) {
		this.autoClosePromptWindow = autoClosePromptWindow;
	}

	/**
	 * The interval is in milliseconds; save divides it by 60000, so a value under one minute is
	 * written as 0.
	 */
	public int getChannel_interval() {
		return channel_interval;
	}

	public void setChannel_interval(int channel_interval) {
		this.channel_interval = channel_interval;
	}

	public int getChannel_maxNum() {
		return channel_maxNum;
	}

	public void setChannel_maxNum(int channel_maxNum) {
		this.channel_maxNum = channel_maxNum;
	}

	public boolean isChannel_prompt() {
		return channel_prompt;
	}

	public void setChannel_prompt(boolean channel_prompt) {
		this.channel_prompt = channel_prompt;
	}

	public boolean isChannel_prompt_cycle() {
		return channel_prompt_cycle;
	}

	public void setChannel_prompt_cycle(boolean channel_prompt) {
		this.channel_prompt_cycle = channel_prompt;
	}

	public boolean isClick_show_content() {
		return click_show_content;
	}

	public void setClick_show_content(boolean click_show_content) {
		this.click_show_content = click_show_content;
	}

	public String getConfig_file_name() {
		return config_file_name;
	}

	public void setConfig_file_name(String config_file_name) {
		this.config_file_name = config_file_name;
	}

	public String getConfig_path() {
		return config_path;
	}

	/**
	 * A path that contains a separator is returned as it is, even a relative one such as
	 * "a/config". A bare name is put under user.dir, so "config" becomes user.dir + "/config".
	 */
	public String getConfigFullPath() {
		String fullpath = null;
		if (config_path.indexOf(File.separator) >= 0) {
			fullpath = config_path;
		} else {
			String sCurrDir = System.getProperty("user.dir");
			fullpath = sCurrDir + File.separator + config_path;
		}
		return fullpath;
	}

	public void setConfig_path(String config_path) {
		this.config_path = config_path;
	}

	public String getData_path() {
		return data_path;
	}

	public void setData_path(String data_path) {
		this.data_path = data_path;
	}

	public String getDefault_opml_name() {
		return default_opml_name;
	}

	public void setDefault_opml_name(String default_opml_name) {
		this.default_opml_name = default_opml_name;
	}

	@Override
	public String toString() {
		// A colon-joined summary of six fields, used when main logs the loaded configuration.
		StringBuilder sb = new StringBuilder();
		sb.append(default_opml_name).append(":").append(channel_interval)
				.append(":").append(channel_maxNum).append(":")
				.append(channel_prompt).append(":").append(autoClosePromptWindow)
				.append(":").append(click_show_content);
		return sb.toString();
	}

	public static void main(String[] args) {
		// Loads the configuration from the current paths and logs the summary.
		Configuration config = Configuration.getInstance();
		config.load();
		Logger.log(config.toString());
	}

	public boolean isShowPromptWindow() {
		return showPromptWindow;
	}

	public void setShowPromptWindow(boolean showPromptWindow) {
		this.showPromptWindow = showPromptWindow;
	}

	public int getWorkerNum() {
		return workerNum;
	}

	public void setWorkerNum(int workerNum) {
		this.workerNum = workerNum;
	}

	public String toXmlStr() {
		// Element names must match those read in load; the OPML name is escaped, the rest are numbers.
		// Integer division drops parts of a unit: a playSpeed of 2500 ms is written as 2 and
		// reloads as 2000.
		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		sBuffer.append("<config>\n");
		sBuffer.append("\t<defaultOpml>" + default_opml_name.replace("&", "&amp;").replace("<", "&lt;") + "</defaultOpml>\n");
		sBuffer.append("\t<workerNum>" + workerNum + "</workerNum>\n");
		// 1,800,000 ms is written as 30, which load multiplies back by 60*1000.
		sBuffer.append("\t<channelInterval>" + channel_interval / 60000
				+ "</channelInterval>\n");
		sBuffer.append("\t<channelMaxNum>" + channel_maxNum + "</channelMaxNum>\n");
		sBuffer.append("\t<channelPrompt>" + channel_prompt + "</channelPrompt>\n");
		sBuffer.append("\t<channelPromptCycle>" + channel_prompt_cycle
				+ "</channelPromptCycle>\n");
		sBuffer.append("\t<showPromptWindow>" + showPromptWindow + "</showPromptWindow>\n");
		sBuffer.append("\t<autoClosePromptWindow>" + autoClosePromptWindow
				+ "</autoClosePromptWindow>\n");
		sBuffer.append("\t<clickShowContent>" + click_show_content + "</clickShowContent>\n");
		sBuffer.append("\t<refreshChannelOnOpen>" + refreshChannelOnOpen
				+ "</refreshChannelOnOpen>\n");
		sBuffer.append("\t<refreshOnStart>" + refreshOnStart
				+ "</refreshOnStart>\n");
		sBuffer.append("\t<playSpeed>" + playSpeed / 1000 + "</playSpeed>\n");
		// These two come last and are read by the second if-chain in load.
		sBuffer.append("\t<channelShow>" + channel_show + "</channelShow>\n");
		sBuffer.append("\t<showCount>" + show_count + "</showCount>\n");
		sBuffer.append("</config>");
		return sBuffer.toString();
	}

	public boolean isRefreshOnStart() {
		return refreshOnStart;
	}

	public void setRefreshOnStart(boolean refreshOnStart) {
		this.refreshOnStart = refreshOnStart;
	}

	public boolean isRefreshChannelOnOpen() {
		return refreshChannelOnOpen;
	}

	public void setRefreshChannelOnOpen(boolean refreshChannelOnOpen) {
		this.refreshChannelOnOpen = refreshChannelOnOpen;
	}

	public int getPlaySpeed() {
		return playSpeed;
	}

	/**
	 * The value is in milliseconds, but it is saved in whole seconds.
	 */
	public void setPlaySpeed(int playSpeed) {
		this.playSpeed = playSpeed;
	}

	/**
	 * show_unread and show_range_type are neither saved nor loaded, so each new instance starts
	 * with false and 0.
	 */
	public void setShowUnread(boolean flag) {
		this.show_unread = flag;
	}

	public boolean getShowUnread() {
		return this.show_unread;
	}

	public void setShowRangeType(int type) {
		this.show_range_type = type;
	}

	public int getShowRangeType() {
		return this.show_range_type;
	}

	public int getShowCount() {
		return this.show_count;
	}

	public void setShowCount(int count) {
		this.show_count = count;
	}

	public boolean getChannelShow() {
		return this.channel_show;
	}

	public void setChannelShow(boolean flag) {
		this.channel_show = flag;
	}

}
