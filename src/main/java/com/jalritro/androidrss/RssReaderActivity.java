/*
 * Shows one feed channel's news items in a WebView page, reads unread items aloud with
 * text-to-speech, and switches between channels on horizontal swipes. onCreate picks the channel
 * from the intent's URL, can start a refresh, and loads an HTML template. The page calls back into
 * this activity under the name AndroidRss to fetch item data in pages and to open items. Feed
 * downloads run on a worker thread that posts UPDATE_UI to a main-thread handler. Reading runs on
 * its own thread, which sleeps after queuing each item; the utterance listener, a shake, or the
 * dialog buttons interrupt that sleep. The item list, the channel, the stopRead flag and
 * SharedData's current-channel fields are shared between these paths, and the activity result
 * turns to RESULT_OK whenever a channel's unread count is changed.
 */
package com.jalritro.androidrss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrotec.Channel;
import com.galrotec.NewsItem;
import com.galrotec.android.AndroidEnvUtil;
import com.galrotec.android.AndroidTTSUtil;
import com.galrotec.android.AndroidUtil;
import com.galrotec.android.SharedData;
import com.galrotec.ui.Configuration;
import com.galrotec.util.ImgTagFilter;
import com.galrotec.util.Logger;
import com.galrotec.util.NewsItemDateComparator;
import com.galrotec.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class RssReaderActivity extends Activity implements
		AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, SensorEventListener {

	/**
	 * Text of the title bar; comes from the intent's "Title" extra and is replaced by the channel
	 * title when showChannel switches channels.
	 */
	private String title = null;
	
	private WebView myWebView = null;
	
	/**
	 * Progress indicator: made visible by beginDownload and hidden again when the handler receives
	 * UPDATE_UI.
	 */
	ImageView imageUpdating = null;
	ImageButton btSpeak = null;
	ImageButton btRefresh = null;
	/**
	 * True while reading is switched on; it tracks the speak button's icon, mute meaning reading
	 * is active.
	 */
	boolean btSpeakState = false;
	
	/**
	 * Written on the main thread by beginDownload just before the worker starts; mTask reads it to
	 * decide whether to also fetch each item's content or images.
	 */
	boolean isDownloadNews = false;

	/**
	 * Message code the download worker posts so the list is redrawn on the main thread.
	 */
	static private final int UPDATE_UI = 1;
	// Menu item
	private static final int MENU_GET_RSS_SERVICE = 0;
	private static final int MENU_READ_ALL_ITEMS = 1;
	private static final int MENU_CLICK_OPEN = 2;
	private static final int MENU_DISABLE_SHAKE = 3;
	private static final int MENU_MARK_ALL_READ = 4;
	private static final int MENU_SHOW_UNREAD_ONLY = 5;

	private Channel channel = null;
	private Vector<NewsItem> items = null;
	/**
	 * Checked by the reading loop before each item; set by the stop controls, onDestroy and
	 * showChannel, and cleared again when a reading task starts.
	 */
	private boolean stopRead = false;

	public static final String tag = "RSSReader";

	/**
	 * Utterance ids that tag the spoken title and description, so the completion listener can tell
	 * which one finished.
	 */
	private static final String ITEM_TITLE_ID = "Item_Title_ID";
	private static final String ITEM_DESC_ID = "Item_Desc_ID";

	private TextToSpeech.OnUtteranceCompletedListener listener = null;
	/**
	 * Reading thread; null or dead means readAllNewsItems may start a new one, and the task sets
	 * it back to null when it ends normally.
	 */
	private Thread mTTSThread = null;
	private Runnable mTTSTask = null;
	/**
	 * Reset to false for each item; once both are true the utterance listener interrupts the
	 * reading thread so it moves on.
	 */
	boolean titlePlayed = false;
	boolean descPlayed = false;

	Resources resources = null;
	/**
	 * Set when this activity asked for TTS to be enabled, so onDestroy disables it again.
	 */
	boolean initTTS = false;
	
	/**
	 * Number of pages of items the page has loaded; it is kept across instance-state saves so a
	 * rebuilt page can reload the same amount.
	 */
	private int currentPage = 0;
	private static final char QUOTE_CHAR = '"';
	/**
	 * Ends one quoted array element, so each value is appended as "value", in the JavaScript array
	 * text.
	 */
	private static final String DATA_SUFFIX = QUOTE_CHAR + ",";
	/**
	 * 10 days after the epoch (10*24*60*60*1000 = 864000000 ms); publication dates not after this
	 * are treated as unusable.
	 */
	private static final Date MIN_DATE = new Date(10L*24*60*60*1000);
	/**
	 * The same 10 days as an int (864000000 fits below Integer.MAX_VALUE); a publication date more
	 * than this far in the future is treated as unusable.
	 */
	private static final int MIN_MINISEC = 10*24*60*60*1000;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		resources = this.getResources();
		setContentView(R.layout.rssnewslist);

		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			Bundle bundle = startingIntent.getExtras();

			// The URL extra may hold several comma-separated URLs; only the first is used to find
			// the channel.
			String url = bundle.getString("URL");
			title = bundle.getString("Title");
			initTitleBar();
			
			initWebView();

			initSensor();
			initPowerManager();
			if (url != null) {
				Vector<Channel> chnList = SharedData.getChannelsModel()
						.findChannelsByUrl(url.split(",")[0]);
				// When no channel matches the URL, the bookmark channel is shown instead.
				if (chnList == null || chnList.size() == 0) {
					chnList = new Vector<Channel>(1);
					chnList.add(SharedData.getBookmarkChannel(this));
				}
				if (chnList != null && chnList.size() > 0) {
					this.channel = chnList.get(0);
					// MainHandler redraws after a download only while isRead() is false, so
					// marking the channel read here means the download's completion redraws only
					// if the download clears that flag.
					this.channel.setRead(true);
					if (Configuration.getInstance().isRefreshChannelOnOpen()) {
						// Refreshes the feed list only; item content and images are fetched only
						// from the menu's download item.
						beginDownload(false);
					}
					// Draws the items already held without waiting for the refresh thread.
					this.updateDisplay();
					// Reading starts on open only when a TTS engine is already available;
					// otherwise the user must start it from the speak button or the menu.
					if (AndroidTTSUtil.getTTS() != null) {
						this.readAllNewsItems();
					}
				}
			}
		}
		// Default result; it becomes RESULT_OK as soon as any unread count is changed here.
		setResult(RESULT_CANCELED);
	}
	
	/**
	 * Sets up the list page: link navigation is cancelled, touches go to the swipe detector, and
	 * this activity is exposed to page script as AndroidRss so the template can call
	 * getTotalCount, loadMoreItems, showNewsItem and the other public methods.
	 */
	protected void initWebView() {
		myWebView = (WebView) findViewById(R.id.newslistview);
		myWebView.setWebViewClient(new DisableLinkWebViewClient());
		
		// The detector must exist before the touch listener is installed, because the listener
		// calls gd for every event.
		gd = new GestureDetector(this, sogl);
		myWebView.setOnTouchListener(touchListener);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.addJavascriptInterface(this, "AndroidRss");
		myWebView.setBackgroundColor(Color.rgb(243, 247, 248));
	}

	/**
	 * Also called by showChannel; the null checks look up each view and attach its listener only
	 * once, while the title text and hidden spinner are reset on every call.
	 */
	protected void initTitleBar() {
		TextView newsListTitle = (TextView) findViewById(R.id.newsListTitle);
		newsListTitle.setText(title);

		if (imageUpdating == null) {
			imageUpdating = (ImageView) findViewById(R.id.imageUpdating);
		}
		imageUpdating.setVisibility(View.INVISIBLE);

		if (btSpeak == null) {
			btSpeak = (ImageButton) findViewById(R.id.btSpeak);
			// TTS already available means onCreate will start reading, so the button starts in the
			// active (mute) state.
			if (AndroidTTSUtil.getTTS() != null) {
				btSpeakState = true;
				btSpeak.setImageResource(android.R.drawable.stat_notify_call_mute);
			}
			btSpeak.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// When reading is off and TTS is missing, the button only asks for TTS to be
					// enabled and leaves the state off, so a second tap after setup starts
					// reading.
					if (!btSpeakState) {
						if (AndroidTTSUtil.getTTS() == null) {
							initTTS = true;
							AndroidUtil.showToastMessage(RssReaderActivity.this, 
									resources.getString(R.string.tts_not_enable_warning));
							AndroidTTSUtil.enableTts(RssReaderActivity.this);
						} else {
							btSpeakState = !btSpeakState;
							btSpeak.setImageResource(android.R.drawable.stat_notify_call_mute);
							readAllNewsItems();
						}
					} else {
						// close TTS
						AndroidTTSUtil.stopTTS();
						// Setting stopRead and interrupting the thread wakes it from its long
						// sleep, so the loop ends instead of going on to the next item.
						stopRead = true;
						if (mTTSThread != null) {
							mTTSThread.interrupt();
						}
						btSpeak.setImageResource(android.R.drawable.ic_btn_speak_now);
						btSpeakState = !btSpeakState;
					}

				}
			});
		}

		if (btRefresh == null) {
			btRefresh = (ImageButton) findViewById(R.id.btRefresh);
			btRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					beginDownload(false);
				}

			});
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Reading is stopped before the channel's items are unloaded, so the reading thread does
		// not go on using them.
		super.onDestroy();
		stopRead = true;
		if (mTTSThread != null) {
			mTTSThread.interrupt();
		}
		AndroidTTSUtil.stopTTS();
		if (initTTS) {
			AndroidTTSUtil.disableTts();
		}
		if (channel != null) {
			channel.unloadNewsItems();
			channel.setRead(true);
		}
		// Clears the shared current-channel state that updateDisplay and showNewsItem set.
		SharedData.setCurrentNewsItems(null);
		SharedData.setCurrentChannel(null);
		SharedData.setCurrentNewsPos(0);
		SharedData.setCurrentNewsItem(null);
		if (items != null) {
			items.clear();
			items = null;
		}
		
		// Removes the shake listener in case a reading task registered it and never reached its
		// own cleanup.
		sensorManager.unregisterListener(this);
		if (wl != null && wl.isHeld()) {
			wl.release();
		}
	}// onDestroy

	@Override
	public void onInit(int status) {
		// TTS engine initialisation result is passed to the shared TTS helper.
		AndroidTTSUtil.processTTSInit(this, status);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of the TTS setup activity started by AndroidTTSUtil.enableTts are handled by the
		// same helper.
		AndroidTTSUtil.processTTSActivityResult(this, this, requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_GET_RSS_SERVICE, 0, resources.getString(R.string.download));
		menu.add(0, MENU_READ_ALL_ITEMS, 1, resources.getString(R.string.read_all_items));
		// The titles of the toggle items show the action a tap will take; onPrepareOptionsMenu
		// refreshes them each time the menu opens.
		if (Configuration.getInstance().isClick_show_content()) {
			menu.add(0, MENU_CLICK_OPEN, 2, resources.getString(R.string.click_open_abstract));
		} else {
			menu.add(0, MENU_CLICK_OPEN, 2, resources.getString(R.string.click_open_mobilepage));
		}
		if (AndroidEnvUtil.getPreference(this, AndroidEnvUtil.DISABLE_SHAKE_PREF)) {
			menu.add(0, MENU_DISABLE_SHAKE, 3, resources.getString(R.string.enable_shake));
		} else {
			menu.add(0, MENU_DISABLE_SHAKE, 3, resources.getString(R.string.disable_shake));
		}
		menu.add(0, MENU_MARK_ALL_READ, 4, resources.getString(R.string.mark_all_read));
		menu.add(0, MENU_SHOW_UNREAD_ONLY, 5, resources.getString(R.string.show_unread_only));

		Log.i(tag, "onCreateOptionsMenu");
		return true;
	}// onCreateOptionsMenu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case MENU_GET_RSS_SERVICE: {
			// Unlike the refresh button, this download also fetches each item's content or
			// abstract images.
			beginDownload(true);
			Log.i(tag, "Set RSS Feed");
			handled = true;
		}
			break;
		case MENU_READ_ALL_ITEMS: {
			if (AndroidTTSUtil.getTTS() == null) {
				AndroidUtil.showToastMessage(RssReaderActivity.this, resources
						.getString(R.string.tts_not_enable_warning));
				AndroidTTSUtil.enableTts(this);
			} else {
				this.readAllNewsItems();
			}
			Log.i(tag, "Begin read news items");
			handled = true;
		}
			break;
		case MENU_CLICK_OPEN: {
			// The choice is kept both in the preference store and in Configuration, and
			// Configuration is saved at once.
			if (Configuration.getInstance().isClick_show_content()) {
				AndroidEnvUtil.setPreference(this, AndroidEnvUtil.CLICK_TO_OPEN_CONTENT_PREF, false);
				Configuration.getInstance().setClick_show_content(false);
			} else {
				AndroidEnvUtil.setPreference(this, AndroidEnvUtil.CLICK_TO_OPEN_CONTENT_PREF, true);
				Configuration.getInstance().setClick_show_content(true);
			}
			Configuration.getInstance().save();
			handled = true;
		}
			break;
		case MENU_DISABLE_SHAKE: {
			if (AndroidEnvUtil.getPreference(this, AndroidEnvUtil.DISABLE_SHAKE_PREF)) {
				AndroidEnvUtil.setPreference(this, AndroidEnvUtil.DISABLE_SHAKE_PREF, false);
				// The shake listener is only needed while a reading thread exists, so enabling
				// shake re-registers it only then.
				if (mTTSThread != null) {
					sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
				}
			} else {
				AndroidEnvUtil.setPreference(this, AndroidEnvUtil.DISABLE_SHAKE_PREF, true);
				sensorManager.unregisterListener(this);
			}
			handled = true;
		}
		break;
		case MENU_MARK_ALL_READ: {
			// Marks every item of the channel read and zeroes its unread count; the page is not
			// redrawn, so the read flags it already shows stay as they were.
			Vector<NewsItem> items = channel.getNewsItems();
			for (Iterator<NewsItem> iter = items.iterator(); iter.hasNext();) {
				NewsItem newsItem = iter.next();
				newsItem.setRead(true);
			}
			channel.setUnreadNum(0);
			channel.isDirty(true);
			setResult(RESULT_OK);
			handled = true;
		}
		break;
		case MENU_SHOW_UNREAD_ONLY: {
			// Flips the unread-only filter, saves it, and redraws so the filter is applied to the
			// list.
			Configuration.getInstance().setShowUnread(!Configuration.getInstance().getShowUnread());
			Configuration.getInstance().save();
			updateDisplay();
			handled = true;
		}
		break;
		}
		return handled;
	}// onOptionsItemSelected

	//**********************Shake To Stop************************************///

	private SensorManager sensorManager;
	private Sensor sensor;
	/**
	 * Time of the last accelerometer sample examined; a detected shake pushes it forward to ignore
	 * samples for a while.
	 */
	private long lastUpdate;
	  
	protected void initSensor() {
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		lastUpdate = System.currentTimeMillis();
	}
	
	/**
	 * Screen-dim wake lock; the reading task acquires it only when shake detection is enabled, and
	 * it is released when reading ends or in onDestroy.
	 */
	PowerManager.WakeLock wl = null;
	protected void initPowerManager() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "RssReader");
	}
		
	/**
	 * Runs on a worker thread. It downloads the channel, optionally fetches each item's content or
	 * abstract images, then posts UPDATE_UI, because the views may only be touched on the main
	 * thread.
	 */
	Runnable mTask = new Runnable() {
		public void run() {
			SharedData.downloadChannel(channel);
			
			if (isDownloadNews) {
				NewsItem latestImageItem = null;
				Vector<NewsItem> items = channel.getNewsItems();
				if (items.size() > 0) {
					// The channel image is cleared first so processDownloadImages can choose a new
					// one; latestImageItem carries its choice from one item to the next.
					channel.setNewsImage(null);
				}
				for (Iterator<NewsItem> iter = items.iterator(); iter.hasNext();) {
					NewsItem item = iter.next();
					
					if (channel.isDownloadContent()) {
						Util.downloadNewsItem(channel, item);
					} else {
						Util.downloadNewsAbstractImages(channel, item);
					}	
					
					latestImageItem = Util.processDownloadImages(channel, latestImageItem, item);
						
				}
			} 

			// A delay of 0 queues the redraw message right away.
			mHandler.sendEmptyMessageDelayed(UPDATE_UI, 0);
		}
	};

	public void beginDownload(boolean isDownloadNews) {
		// Set before the thread starts, so mTask sees this call's value.
		this.isDownloadNews = isDownloadNews;
		Thread thr = new Thread(null, mTask, resources
				.getString(R.string.get_rss_service));
		thr.start();
		imageUpdating.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called before each display of the menu, so toggle titles match settings changed
		// elsewhere, such as in a previous menu choice.
		MenuItem item = menu.findItem(MENU_SHOW_UNREAD_ONLY);
		if (Configuration.getInstance().getShowUnread()) {
			item.setTitle(resources.getString(R.string.show_all));
		} else {
			item.setTitle(resources
					.getString(R.string.show_unread_only));
		}
		item = menu.findItem(MENU_CLICK_OPEN);
		if (Configuration.getInstance().isClick_show_content()) {
			item.setTitle(resources.getString(R.string.click_open_abstract));
		} else {
			item.setTitle(resources.getString(R.string.click_open_mobilepage));
		}
		item = menu.findItem(MENU_DISABLE_SHAKE);
		if (AndroidEnvUtil.getPreference(this, AndroidEnvUtil.DISABLE_SHAKE_PREF)) {
			item.setTitle(resources.getString(R.string.enable_shake));
		} else {
			item.setTitle(resources.getString(R.string.disable_shake));
		}

		return true;
	}// onPrepareOptionsMenu

	protected void showRssFeeds() {
		Intent itemintent = new Intent(this, RssFeedsUI.class);
		startActivity(itemintent);
	}// showRssFeeds

	/**
	 * Created once and reused. Each finished utterance sets its flag, and when both the title and
	 * description of the current item are done the reading thread is interrupted out of its sleep;
	 * an item with a missing title or description has that flag preset to true.
	 */
	public TextToSpeech.OnUtteranceCompletedListener getUtteranceListener() {
		if (listener == null) {
			listener = new TextToSpeech.OnUtteranceCompletedListener() {
				@Override
				public void onUtteranceCompleted(String utteranceId) {
					if (ITEM_TITLE_ID.equals(utteranceId)) {
						titlePlayed = true;
					} else if (ITEM_DESC_ID.equals(utteranceId)) {
						descPlayed = true;
					}
					if (mTTSThread != null && titlePlayed && descPlayed) {
						mTTSThread.interrupt();
					}
				}
			};
		}
		return listener;
	}// getUtteranceListener

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			long actualTime = System.currentTimeMillis();
			// Samples are examined at most once every 100 ms.
			if (actualTime - lastUpdate >= 100) {
				lastUpdate = actualTime;
				float[] values = sensorEvent.values;
				float x = values[SensorManager.DATA_X];
				float y = values[SensorManager.DATA_Y];
				float z = values[SensorManager.DATA_Z];
				// Squared acceleration divided by g squared: a phone at rest (0, 0, 9.81) gives
				// about 1, while (10, 0, 10) gives 200 / 96.2, about 2.08, which counts as a
				// shake.
				float speed = (x * x + y * y + z * z)
						/ (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
				if (speed >= 2) {
					// A shake stops the current speech and interrupts the thread's sleep, so
					// reading skips to the next item.
					AndroidTTSUtil.stopTTS();
					if (mTTSThread != null) {
						mTTSThread.interrupt();
					}
					// Pushing lastUpdate ahead by SHAKE_INTERVAL makes later samples wait that
					// much longer, so one shake does not skip several items.
					lastUpdate += AndroidEnvUtil.SHAKE_INTERVAL;
				}
			}
		}
	}// onSensorChanged

	/**
	 * Created with the activity on the main thread, so UPDATE_UI is handled there.
	 */
	private Handler mHandler = new MainHandler();

	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_UI: {
				Log.i("TTSDeamon", "UPDATE_UI");
				if (imageUpdating != null) {
					imageUpdating.setVisibility(View.INVISIBLE);
				}
				// The list is redrawn only when the channel is no longer marked read after the
				// download.
				if (! channel.isRead()) {
					updateDisplay();
				}
			}
				break;
			}
		}
	}
	
	/**
	 * Sorts the channel's items by date, drops read and viewed ones in unread-only mode, publishes
	 * the list and channel to SharedData, and reloads the template; the page then asks for item
	 * data through loadMoreItems.
	 */
	private void updateDisplay() {
		if (channel != null) {
			items = channel.getNewsItems();
			Collections.sort(items, new NewsItemDateComparator());
			if (Configuration.getInstance().getShowUnread()) {
				for (Iterator<NewsItem> iter = items.iterator(); iter.hasNext();) {
					NewsItem item = iter.next();
					if (item.isRead() || item.isViewed()) {
						iter.remove();
					}
				}
			}
			SharedData.setCurrentNewsItems(items);
			SharedData.setCurrentChannel(channel);
			// The fixed base URL gives the template page an origin; link clicks inside it are
			// cancelled by DisableLinkWebViewClient.
			myWebView.loadDataWithBaseURL("http://local",
					AndroidUtil.getNewsListHtmlTemplate(this), "text/html",
					"utf-8", null);
		}
	}

	@Override
	public void onItemClick(AdapterView aview, View view, int position, long id) {
		showNewsItem(position);
	}

	@SuppressWarnings("unused")
	public int getTotalCount() {
		// Counts the filtered list built by updateDisplay, not every item of the channel.
		return items != null ? items.size() : 0;
	}

	@SuppressWarnings("unused")
	public void log(String str) {
		Logger.log(str);
	}
	
	@SuppressWarnings("unused")
	public String getLoadingString() {
		return resources.getString(R.string.loading);
	}

	@SuppressWarnings("unused")
	public void loadMoreItems(int beginIndex) {
		int total = getTotalCount();
		if (beginIndex < total) {
			int itemCount = Math.min(Configuration.getInstance().getShowCount(), total - beginIndex);
			// A call with beginIndex 0 after pages were already loaded is a page rebuild; it
			// reloads every loaded page at once without counting a new page. Example: currentPage
			// 3, show count 10, total 25 gives itemCount min(30, 25) = 25.
			if (currentPage == 0 || beginIndex != 0) {
				currentPage ++;
			} else {
				beginIndex = 0;
				itemCount = Math.min(currentPage * Configuration.getInstance().getShowCount(), total);
			}
			
			StringBuffer titleStrs = new StringBuffer();
			titleStrs.append("[");
			StringBuffer descStrs = new StringBuffer();
			descStrs.append("[");
			StringBuffer dateStrs = new StringBuffer();
			dateStrs.append("[");
			StringBuffer readStrs = new StringBuffer();
			readStrs.append("[");
			StringBuffer imageStrs = new StringBuffer();
			imageStrs.append("[");
			
			// Folder that holds the channel's downloaded item images, used to find each item's
			// first image file.
			String rootPath = Configuration.getInstance().getData_path()
					+ File.separator + channel.getId() + Channel.ITEMS_FOLDER_SUFFIX + File.separator;
			
			for (int i = total-beginIndex-1; i > (total-beginIndex-itemCount-1); i --){
				NewsItem item = items.get(i);
				
				String str = item.getTitle();
				if (str != null) {
					// encode feed text as JS unicode escapes so it stays inside the JS string literal
					str = escapeJsString(str);
				} else {
					str = "";
				}
				titleStrs.append(QUOTE_CHAR).append(str).append(DATA_SUFFIX);
				
				str = Util.toSimpleDescription(item.getDescription());
				if (str != null) {
					// Line breaks in the simplified description are turned into spaces before
					// escaping.
					str = escapeJsString(str.replaceAll("[\n\r]", " "));
				} else {
					str = "";
				}
				
				String imageStr = "";
				if (item.getDownloadImages() != null && item.getDownloadImages().size() > 0) {
					imageStr = Util.getFirstAvailableImage(rootPath, item.getDownloadImages());
					if (imageStr != null) {
						imageStr = "file://" + imageStr;
					}
				}
				
				descStrs.append(QUOTE_CHAR).append(str).append(DATA_SUFFIX);
	
				dateStrs.append(QUOTE_CHAR).append(escapeJsString(NewsItem.df.format(getItemDisplayDate(item)))).append(DATA_SUFFIX);
				
				// Read state for the page: '1' read, '2' viewed but not opened, '0' new.
				char flag = item.isRead()?'1':(item.isViewed()?'2':'0');
				readStrs.append(QUOTE_CHAR).append(flag).append(DATA_SUFFIX);
				imageStrs.append(QUOTE_CHAR).append(escapeJsString(String.valueOf(imageStr))).append(DATA_SUFFIX);
				
				// An item counts as viewed once it is sent to the page, and the unread count drops
				// here only once per item; showNewsItem later skips the decrement for viewed
				// items.
				if (! item.isViewed() && !item.isRead()) {
					item.setViewed(true);
					channel.isDirty(true);
					channel.setUnreadNum(channel.getUnreadNum() - 1);
					setResult(RESULT_OK);
				}
			}
			titleStrs.append("]");
			descStrs.append("]");
			dateStrs.append("]");
			readStrs.append("]");
			imageStrs.append("]");
			
			StringBuffer javascriptStr = new StringBuffer();
			// A javascript: URL runs this text in the page; it stores the five arrays in
			// loadedItems and then calls the page's addMoreItems.
			javascriptStr.append("javascript:loadedItems=new Array(")
			.append(titleStrs).append(",").append(descStrs)
			.append(",").append(dateStrs)
			.append(",").append(readStrs)
			.append(",").append(imageStrs)
			.append(")").append(";");
			javascriptStr.append("addMoreItems();");
			myWebView.loadUrl(javascriptStr.toString());
		} else if (total == 0) {
			// With no items, addMoreItems is still called, without setting loadedItems.
			myWebView.loadUrl("javascript:addMoreItems();");
		}
		
	}
	
	private static String escapeJsString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == ' ') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int p = hex.length(); p < 4; p++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}
	
	@SuppressWarnings("unused")
	public Date getItemDisplayDate(NewsItem item) {
		if ((item.getPubDate() != null && item.getPubDate().after(MIN_DATE) && 
				item.getPubDate().before(new Date(System.currentTimeMillis() + MIN_MINISEC))) ||
				item.getFetchDate() == null) {
			return item.getPubDate();
		} else {
			return item.getFetchDate();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the page count so the rebuilt page can reload the same number of pages.
		outState.putInt("currentPage", currentPage);
	}
	
	@Override 
	protected void onRestoreInstanceState(Bundle inState) {
		currentPage = inState.getInt("currentPage");
	}

	@SuppressWarnings("unused")
	public void showNewsItem(String indexstr) {
		if (indexstr != null) {
			this.showNewsItem(Integer.parseInt(indexstr));
		}
	}

	@SuppressWarnings("unused")
	public void showNewsItem(int position) {
		if (items != null && items.size() > 0 && items.size() > position) {
			NewsItem item = items.get(items.size() - 1 - position);
			if (!item.isRead()) {
				if (!item.isViewed()) {
					channel.setUnreadNum(channel.getUnreadNum() - 1);
					setResult(RESULT_OK);
				}
				item.setRead(true);
				channel.isDirty(true);
			}
			Log.i(tag, "item clicked! [" + item.getTitle() + "]");
			
			boolean isDownloadedContent = Util.isNewsContentDownloaded(channel, item);
			
			boolean openDetailFlag = Configuration.getInstance().isClick_show_content();
			// For a downloaded item, the full content opens exactly when its file exists; for
			// other items, a channel that does not download content always shows the abstract.
			if (item.isDownloaded() != 0) {
				openDetailFlag = isDownloadedContent;
			} else if (!channel.isDownloadContent()){
				openDetailFlag = false;
				
			} 
			
			SharedData.setCurrentNewsPos(items.size() - 1 - position);
			SharedData.setCurrentNewsItem(item);
			Intent itemintent = new Intent(this, ShowDescription.class);
			Bundle b = new Bundle();
			b.putString("title", item.getTitle());
			b.putString("link", item.getLink());
			
			// Description, date and images are sent only for the abstract view or content already
			// on disk; otherwise the bundle holds only title and link.
			if (!openDetailFlag || isDownloadedContent) {
				String content = null;
				if (!openDetailFlag) {
					if (item.getDescription() != null) {
						content = item.getDescription();
					}
				} else {
					content = channel.loadNewsContent(item);
				}
				b.putString("description", content);
				
				if (item.getPubDate() != null) {
					b.putString("pubdate", SimpleDateFormat.getDateTimeInstance()
							.format(item.getPubDate()));
				}
				
				String[] absImages = SharedData.getAbsoluteImagePath(channel, item);
				if (absImages != null && absImages.length > 0) {		
					b.putStringArray("images", absImages);
				} else if (item.isDownloaded() == 0 && content != null) {
					ArrayList<String> imageSrcs = new ArrayList<String>();
					ArrayList<String> imageNames = new ArrayList<String>();
					ImgTagFilter.rewriteImgTag(content, "", imageSrcs, imageNames);
					b.putStringArray("images", imageSrcs.toArray(new String[0]));
				}
			} 
			// ShowDescription receives its data as a bundle nested under EXTRA_INTENT.
			itemintent.putExtra(Intent.EXTRA_INTENT, b);
			startActivity(itemintent);
		}// if
	}// showNewsItem

	public void readAllNewsItems() {
		// while a reading thread runs, only its controls are shown again
		if (mTTSThread == null || !mTTSThread.isAlive()) {
			mTTSThread = new Thread(null, getTTSTask(), resources
					.getString(R.string.read_news_service));
			mTTSThread.start();
		}

		showTTSControlDialog();
	}// readAllNewsItems

	/**
	 * Next stops the current speech and interrupts the sleep so the following item starts; Pause
	 * only stops speech and does not interrupt the thread; Stop also ends the loop and resets the
	 * speak button.
	 */
	protected void showTTSControlDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.utterancecontrol,
				(ViewGroup) findViewById(R.id.utterance_control_dialog));
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
				resources.getString(R.string.utcontrol)).setView(layout).setNegativeButton(
				resources.getString(R.string.exit), null).show();

		ImageButton btNext = (ImageButton) dialog.findViewById(R.id.btNext);
		btNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AndroidTTSUtil.stopTTS();
				if (mTTSThread != null) {
					mTTSThread.interrupt();
				}
			}

		});

		ImageButton btPause = (ImageButton) dialog.findViewById(R.id.btPause);
		btPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AndroidTTSUtil.stopTTS();
			}
		});

		ImageButton btStop = (ImageButton) dialog.findViewById(R.id.btStop);
		btStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AndroidTTSUtil.stopTTS();
				stopRead = true;
				if (mTTSThread != null) {
					mTTSThread.interrupt();
				}
				btSpeak
						.setImageResource(android.R.drawable.ic_btn_speak_now);
				btSpeakState = false;
			}
		});
	}// showTTSControlDialog

	/**
	 * The task is created once and reused by each new reading thread.
	 */
	protected Runnable getTTSTask() {
		if (mTTSTask == null) {
			mTTSTask = new Runnable() {
				public void run() {
					if (channel != null) {
						stopRead = false;
						Vector<NewsItem> items = channel.getNewsItems();
						// An empty channel gets a spoken notice and the task returns without
						// registering the sensor, taking the wake lock or clearing mTTSThread.
						if (items.size() == 0) {
							AndroidTTSUtil.speakTTS(resources
									.getString(R.string.no_item_to_read),
									TextToSpeech.QUEUE_ADD, null);
						} else {
							if (! AndroidEnvUtil.getPreference(RssReaderActivity.this, 
									AndroidEnvUtil.DISABLE_SHAKE_PREF)) {
								sensorManager.registerListener(RssReaderActivity.this,
								        sensor, SensorManager.SENSOR_DELAY_NORMAL);
								if (wl != null && !wl.isHeld()) {
									wl.acquire();
								}
							}
							boolean firstItem = true;
							HashMap<String, String> ttsParam = new HashMap<String, String>();
							AndroidTTSUtil
									.setOnUtteranceCompletedListener(getUtteranceListener());
							int totalReadCount = 0;
							// Walks from the end of the list, in the same order the page shows
							// items.
							for (int i = items.size() - 1; i >= 0 && !stopRead; i--) {
								NewsItem item = items.get(i);
								// Selection follows the display filter: in unread-only mode viewed
								// items are skipped too, otherwise only read items are skipped.
								if ((Configuration.getInstance().getShowUnread() && !item.isViewed() && !item.isRead())
										|| (! Configuration.getInstance().getShowUnread() && !item.isRead())) {
									totalReadCount ++;
									titlePlayed = false;
									descPlayed = false;
									String itemTitle = item.getTitle();
									String itemDescription = item
											.getDescription();
									// From the second item on, a "next item" phrase is queued
									// before the title.
									if (!firstItem) {
										AndroidTTSUtil
												.speakTTS(
														resources
																.getString(R.string.next_item),
														TextToSpeech.QUEUE_ADD,
														null);
									} else {
										firstItem = false;
									}
									if (itemTitle != null) {
										if (Util.DEBUG)
											Logger.log("Begin speak:"
												+ itemTitle);
										Log.i(tag, "Begin speak:" + itemTitle);
										ttsParam.put(
												TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
												ITEM_TITLE_ID);
										AndroidTTSUtil.speakTTS(itemTitle,
												TextToSpeech.QUEUE_ADD,
												ttsParam);
										if (Util.DEBUG)
											Logger.log("End speak:" + itemTitle);
										Log.i(tag, "End speak:" + itemTitle);
									} else {
										// A missing title counts as already spoken, so the
										// listener can act on the description alone.
										titlePlayed = true;
									}// if

									if (itemDescription != null) {
										if (Util.DEBUG)
											Logger.log("Begin speak:"
												+ itemDescription);
										ttsParam.put(
												TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
												ITEM_DESC_ID);
										// The description is HTML; it is turned into plain text
										// before it is spoken.
										AndroidTTSUtil.speakTTS(Html
												.fromHtml(itemDescription)
												.toString(),
												TextToSpeech.QUEUE_ADD,
												ttsParam);
										if (Util.DEBUG)
											Logger.log("End speak:"
												+ itemDescription);
									} else {
										descPlayed = true;
									}// if

									// Reading an item marks it read; the unread count drops only
									// if the item was not already viewed, which loadMoreItems
									// counted earlier.
									if (!item.isRead()) {
										item.setRead(true);
										channel.isDirty(true);
										if (!item.isViewed()) {
											channel
													.setUnreadNum(channel
															.getUnreadNum() - 1);
											setResult(RESULT_OK);
										}
									}
									try {
										// Waits up to ten minutes for an interrupt from the
										// listener, a shake or the controls; an interrupt that
										// arrives before the sleep begins stays pending and makes
										// this sleep end at once.
										Thread.sleep(10*60*1000);
									} catch (InterruptedException ex) {
									}
								}//if
							}// for
							if (totalReadCount == 0) {
								AndroidTTSUtil.speakTTS(resources
										.getString(R.string.no_item_to_read),
										TextToSpeech.QUEUE_ADD, null);
							} else {
								AndroidTTSUtil.speakTTS(resources
										.getString(R.string.item_utt_complete),
										TextToSpeech.QUEUE_ADD,
										null);
							}
							sensorManager.unregisterListener(RssReaderActivity.this);
							if (wl != null && wl.isHeld()) {
								wl.release();
							}
							AndroidTTSUtil.setOnUtteranceCompletedListener(null);
							// Clearing the field lets readAllNewsItems start a fresh thread next
							// time.
							mTTSThread = null;
						}// if
					}// if
				}// run
			};// Runnable
		}// if

		return mTTSTask;
	}// getTTSTask

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	//**************************Switch Channel************************************
	protected void showPreviousChannel(){
		Channel[] channels = SharedData.getCurrentChannels();
		// Steps one channel back in SharedData's channel list, or shows a warning when already on
		// the first one.
		if (channels != null && channels.length > 0 && SharedData.getCurrentChannelPos() > 0) {
			SharedData.setCurrentChannelPos(
					SharedData.getCurrentChannelPos() - 1);
			showChannel(channels[SharedData.getCurrentChannelPos()]);
		} else {
			AndroidUtil.showToastMessage(this, resources
					.getString(R.string.first_channel_warning));
		}
	}
	
	protected void showNextChannel(){
		Channel[] channels = SharedData.getCurrentChannels();
		// Steps one channel forward, or shows a warning when already on the last one.
		if (channels != null && channels.length > 0 && SharedData.getCurrentChannelPos() < channels.length - 1) {
			SharedData.setCurrentChannelPos(
					SharedData.getCurrentChannelPos() + 1);
			showChannel(channels[SharedData.getCurrentChannelPos()]);
		} else {
			AndroidUtil.showToastMessage(this, resources
					.getString(R.string.last_channel_warning));
		}
	}
	
	public void showChannel(Channel channel){
		// Reading of the previous channel is stopped first, so the thread does not go on speaking
		// its items.
		if (btSpeakState) {
			stopRead = true;
			AndroidTTSUtil.stopTTS();
			if (mTTSThread != null) {
				mTTSThread.interrupt();
			}
		}
		this.channel = channel;
		title = channel.getTitle();
		// The page count restarts at 0 so the new channel's page loads its first page as new.
		currentPage = 0;
		initTitleBar();
		updateDisplay();
		
		// Scrolls the page back to the top for the new channel.
		myWebView.scrollTo(0, 0);
	}
	
    GestureDetector gd;
    GestureDetector.SimpleOnGestureListener sogl = new GestureDetector.SimpleOnGestureListener() {
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
        	// Swipes that drift too far vertically are ignored; a right-to-left swipe opens the
        	// next channel and a left-to-right one the previous.
        	if (Math.abs(e1.getY() - e2.getY()) > AndroidEnvUtil.SWIPE_MAX_OFF_PATH) {
        		
        	} else if((e1.getX() - e2.getX()) > AndroidEnvUtil.SWIPE_MIN_DISTANCE) {
        		showNextChannel();
        	} else if((e2.getX() - e1.getX()) > AndroidEnvUtil.SWIPE_MIN_DISTANCE) {
        		showPreviousChannel();
        	}
        	// Returns false so the fling is not consumed.
        	return false;        		
        }// onFling
    };
 
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			gd.onTouchEvent(event);
			// Returning false lets the WebView still handle the same touch for scrolling and taps.
			return false;
		}
	};// onTouch

    private class DisableLinkWebViewClient extends WebViewClient {
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
             // Returning true cancels every link the page tries to follow; items are opened
             // through the JavaScript interface instead.
             return true;
         }
    }
}// RssReaderActivity
