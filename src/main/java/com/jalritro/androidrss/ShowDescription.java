/*
 * Displays one feed item in a WebView, either as an HTML page built from its title, description,
 * links and image link, or as the remote page behind the mobile prefix when there is no
 * description. The title bar buttons read the item aloud through the shared text-to-speech helper,
 * open the image viewer, or share the title and link. On the WebView, horizontal flings move the
 * shared position in SharedData and reload through showItem, a long press pages down, and a double
 * tap toggles the title bar. The title, description, link and images fields are filled by onCreate
 * or showItem, and must be set before initTitleBar and toHtml read them.
 */
package com.jalritro.androidrss;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrotec.Channel;
import com.galrotec.NewsItem;
import com.galrotec.android.AndroidEnvUtil;
import com.galrotec.android.AndroidTTSUtil;
import com.galrotec.android.AndroidUtil;
import com.galrotec.android.SharedData;
import com.galrotec.ui.Configuration;
import com.galrotec.util.Util;

import java.io.File;
import java.util.Vector;

public class ShowDescription extends Activity implements TextToSpeech.OnInitListener {

	private static final int MENU_BOOKMARK = 0;
	private static final int MENU_DISABLE_SHAKE = 0;
	
	private static final int SCROLL_WEBVIEW = 1;

	/**
	 * Static, so a title bar hidden by a double tap stays hidden in later instances of this
	 * screen, because initTitleBar checks it.
	 */
	static boolean showTitleBar = true;

	/**
	 * Set by onLongPress so that the touch listener consumes the next touch event.
	 */
	private boolean longPressed = false;

	private String title = null;

	private String description = null;
	
	private String link = null;

	private String[] images = null;

	private Sensor sensor;
	private long lastUpdate;

	TextView descTitle = null;

	WebView myWebview = null;
	
	ProgressBar pd = null;
	
	ImageButton btSpeak = null;
	
	ImageButton btPictures = null;

	ImageButton btShare = null;

	RelativeLayout titlebar = null;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.showdescription);

		/** 异常处理 **/
		CustomExceptionHandler handler = new CustomExceptionHandler(Configuration.getInstance().getData_path(), null);
		/** 捕获UncaughtException exception **/
		Thread.setDefaultUncaughtExceptionHandler(handler);

		// The item data comes in a Bundle stored under Intent.EXTRA_INTENT, not as plain extras.
		// If either is absent, every field stays null.
		Intent i = getIntent();
		if (i != null) {
			Bundle b = i.getBundleExtra(Intent.EXTRA_INTENT);
			if (b != null) {
				title = b.getString("title");
				description = b.getString("description");
				link = b.getString("link");
				images = b.getStringArray("images");
			}
		}

		titlebar = (RelativeLayout) findViewById(R.id.titlebar);
		// The title bar and WebView must be set up after the fields are read, because both render
		// title, link, description and images.
		initTitleBar();
		initWebView();
		initSensor();
	}

	/**
	 * Also called by showItem for each new item. The null checks on the buttons attach each click
	 * listener only once, while the title text and the picture button's visibility are refreshed
	 * on every call.
	 */
	protected void initTitleBar() {
		descTitle = (TextView) findViewById(R.id.descTitle);
		descTitle.setText(title);
		descTitle.setMaxLines(2);
		
		if (btSpeak == null) {
			btSpeak = (ImageButton) findViewById(R.id.btSpeak);
			btSpeak.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When not speaking and no engine exists, the first press only requests one
					// and sets initTTS. Speaking starts on a later press once getTTS returns an
					// engine.
					if(!btSpeakState){
						if (AndroidTTSUtil.getTTS() == null) {
							initTTS = true;
							AndroidUtil.showToastMessage(ShowDescription.this, getResources().getString(
									R.string.tts_not_enable_warning));
							AndroidTTSUtil.enableTts(ShowDescription.this);
						} else {
							btSpeakState = !btSpeakState;
							btSpeak.setImageResource(android.R.drawable.stat_notify_call_mute);
							// Stops any speech still queued before the current item is queued.
							AndroidTTSUtil.stopTTS();
							speakCurrentItem();
						}
					}else{
						AndroidTTSUtil.stopTTS();
						btSpeak.setImageResource(android.R.drawable.ic_btn_speak_now);
						btSpeakState = !btSpeakState;
					}
				}
			});
		}
		
		if (btPictures == null) {
			btPictures = (ImageButton) findViewById(R.id.btPictures);
			btPictures.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showImage(null);
				}
			});
		}
		
		if (btShare == null) {
			btShare = (ImageButton) findViewById(R.id.btShare);
			btShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String text = title + " " + link + "\n" + getResources().getString(R.string.shareFrom);
					AndroidUtil.shareText(ShowDescription.this,text);
				}
			});
		}
		

		if (images != null && images.length > 0) {
			btPictures.getLayoutParams().width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
			btPictures.setVisibility(android.view.View.VISIBLE);
		} else {
			// A width of 1 together with INVISIBLE keeps the button from taking space in the bar
			// while there are no images.
			btPictures.getLayoutParams().width = 1;
			btPictures.setVisibility(android.view.View.INVISIBLE);
		}

		if (!showTitleBar) {
			titlebar.setVisibility(android.view.View.GONE);
		}
	}

	protected void initWebView() {
		myWebview = (WebView) findViewById(R.id.webview);
		// 启用javascript
		WebSettings webSettings = myWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultFontSize(20); 
		// the page's script, which may come from the feed, reaches showImage and nothing else
		myWebview.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void showImage(String url) {
				ShowDescription.this.showImage(url);
			}
		}, "AndroidRss");
		gd = new GestureDetector(this, sogl);
		myWebview.setOnTouchListener(touchListener);
		pd = (ProgressBar) findViewById(R.id.web_view_progress_bar);

		myWebview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The bar is shown again whenever a new load reports under 100, so it reappears
				// for each page loaded into the view.
				if (progress < 100 && pd.getVisibility() == ProgressBar.GONE) {
					pd.setVisibility(ProgressBar.VISIBLE);
				}
				pd.setProgress(progress);
				if (progress == 100) {
					pd.setVisibility(ProgressBar.GONE);
				}
			}
		});

		// A null description means there is nothing local to render, so the page at the mobile
		// prefix plus the link is loaded instead.
		if (description == null) {
			myWebview.loadUrl(AndroidUtil.MOBILE_TRANS_PREFIX + link);
		} else {
			myWebview.loadDataWithBaseURL(null, toHtml(), "text/html", "utf-8",null);
		}
	}
	
	/**
	 * Only records the start time in lastUpdate; the sensor field is not set here.
	 */
	protected void initSensor() {
		lastUpdate = System.currentTimeMillis();
	}


	protected void speakCurrentItem() {
		if (description != null) {
			// Converts the HTML to plain text first so the markup is not read aloud. For example,
			// with title "Rain" and text "Rain today: heavy", speech starts at " today: heavy".
			Spanned span = Html.fromHtml(description);
			String str = span.toString();
			// description中常有标题，删除它
			int pos = str.indexOf(title);
			if (pos >= 0) {
				str = str.substring(pos + title.length());
			}
			// QUEUE_ADD queues both utterances, so the completion phrase follows the body instead
			// of cutting it off.
			AndroidTTSUtil.speakTTS(str, TextToSpeech.QUEUE_ADD, null);
		}
		AndroidTTSUtil.speakTTS(this.getResources().getString(R.string.item_utt_complete), TextToSpeech.QUEUE_ADD, null);
	}

	/**
	 * When the item has no image list, the given url becomes a one-element list; when a list
	 * exists, the url is not used.
	 */
	public void showImage(String url) {
		if (images == null && url != null) {
			images = new String[1];
			images[0] = url;
		}
		Intent itemintent = new Intent(this, RssImageSwitcher.class);
		Bundle b = new Bundle();
		b.putStringArray("images", images);
		itemintent.putExtras(b);
		startActivity(itemintent);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes this activity as the init listener, so the engine's start-up result arrives in
		// onInit.
		AndroidTTSUtil.processTTSActivityResult(this, this, requestCode, resultCode, data);
	}
	@Override
	public void onInit(int code) {
		AndroidTTSUtil.processTTSInit(this,code);
	}

	/**
	 * Builds the page from title, description, a "more info" line, one link to the original page
	 * and one through the mobile prefix, and an image link only when images is not empty.
	 */
	public String toHtml() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<html><head><title>");
		buffer.append(title);
		buffer.append("</title><meta http-equiv=\"Content-type\" content=\"text/html; charset=GB18030\">");
		buffer.append("</head>\n");

		buffer.append("<body bgcolor=#F3F7F8 topmargin=5 marginheight=5 leftmargin=5 marginwidth=5>");
		buffer.append("<p>");
		buffer.append(description);
		buffer.append("<p>");
		buffer.append(getResources().getString(R.string.more_info));
		buffer.append("<p>");
				
		String initialPage = getResources().getString(R.string.initial_page);
		String mobilePage = getResources().getString(R.string.mobile_page);
		
		buffer.append("<a href="  + link + ">" + initialPage + "</a><br>\n");
		buffer.append("<p>");
		buffer.append("<a href=" + AndroidUtil.MOBILE_TRANS_PREFIX + link + ">" + mobilePage + "</a><br>\n");

		if (images != null && images.length > 0) {
			buffer.append("<p>");
			// This div appears only when images is not empty, so showImage keeps the existing list
			// and does not use the empty argument.
			buffer.append("<div style=\"color:#0000FF;text-decoration: underline;\" onclick=\"AndroidRss.showImage('');\">" + getResources().getString(R.string.view_image) + "</div><br>\n");
		}
		
		buffer.append("</body></html>");
		return buffer.toString();
	}

	/**
	 * Moves to a higher index in the shared list. At the last index it only warns and leaves the
	 * position unchanged.
	 */
	protected void showPreviousItem() {
		Vector<NewsItem> currentItems = SharedData.getCurrentNewsItems();
		if (currentItems != null && currentItems.size() > 0 && SharedData.getCurrentNewsPos() < currentItems.size() - 1) {
			SharedData.setCurrentNewsPos(SharedData.getCurrentNewsPos() + 1);
			showItem(currentItems);
		} else {
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.first_item_warning));
		}
	}
	
	/**
	 * Reads the item at the position SharedData already holds, so callers change the position
	 * before calling. The item is also stored as current in SharedData and marked read.
	 */
	public void showItem(Vector<NewsItem> currentItems) {
		Channel currentChannel = SharedData.getCurrentChannel();
		NewsItem item = currentItems.get(SharedData.getCurrentNewsPos());
		SharedData.setCurrentNewsItem(item);
		item.setRead(true);
		title = item.getTitle();
		link = item.getLink();
		boolean isDownloaded = Util.isNewsContentDownloaded(currentChannel, item);
		if (isDownloaded) {
			description = currentChannel.loadNewsContent(item);
		} else {
			description = item.getDescription();
		}
		
		if (item.getDownloadImages() != null && item.getDownloadImages().size() > 0) {
			String[] tmpImg = item.getDownloadImages().toArray(new String[0]);
			String[] tmpAbsoluteImg = new String[tmpImg.length];
			String baseDir = "file://" + Configuration.getInstance().getData_path() + File.separator + currentChannel.getId() + Channel.ITEMS_FOLDER_SUFFIX + File.separator;
			for (int j = 0; j < tmpImg.length; j++) {
				tmpAbsoluteImg[j] = baseDir + tmpImg[j];
			}
			images = tmpAbsoluteImg;
		} else {
			images = null;
		}
	
		// Refreshes the title text and the picture button for the new fields before the page
		// reloads.
		initTitleBar();
		// When the channel downloads content and the setting to show content on click is on, an
		// item that is not yet downloaded opens the mobile page instead of its short description.
		if (!isDownloaded && currentChannel.isDownloadContent() && Configuration.getInstance().isClick_show_content()) {
			myWebview.loadUrl(AndroidUtil.MOBILE_TRANS_PREFIX + link);
		} else {
			myWebview.loadDataWithBaseURL(null, toHtml(), "text/html", "utf-8",null);
		}
		
		// Returns to the top, because the WebView would otherwise keep the previous item's scroll
		// offset.
		myWebview.scrollTo(0, 0);
	}

	/**
	 * Moves to a lower index. At index 0 it warns that this is the last item.
	 */
	protected void showNextItem() {
		Vector<NewsItem> currentItems = SharedData.getCurrentNewsItems();
		if (currentItems != null && currentItems.size() > 0 && SharedData.getCurrentNewsPos() > 0) {
			SharedData.setCurrentNewsPos(SharedData.getCurrentNewsPos() - 1);
			showItem(currentItems);
		} else {
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.last_item_warning));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (btSpeakState) {
			AndroidTTSUtil.stopTTS();
		}
		// The engine is released only if this screen requested it, leaving an engine started
		// elsewhere running.
		if (initTTS) {
			AndroidTTSUtil.disableTts();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_BOOKMARK, 0, getResources().getString(R.string.bookmark_this_page));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_BOOKMARK:
			Vector<NewsItem> items = new Vector<NewsItem>(1);
			Channel channel = SharedData.getBookmarkChannel(this);
			// Stores a clone of the item at the current shared position, so the bookmark channel
			// holds its own copy. The channel is marked dirty before saving.
			items.add(SharedData.getCurrentNewsItems().get(SharedData.getCurrentNewsPos()).clone());
			channel.addNewsItems(items);
			channel.isDirty(true);
			channel.saveNewsItems();
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.news_bookmarked));
			break;
		}
		return true;
	}

	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case SCROLL_WEBVIEW:
				// Scrolls one view height less 20 pixels, so 20 pixels of the previous screen stay
				// visible as context.
				myWebview.scrollBy(0, myWebview.getHeight() - 20);
				break;
			
			default:
				break;
			}
		}
	}

	private Handler mHandler = new MainHandler();
	
	GestureDetector.SimpleOnGestureListener sogl = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public void onLongPress(MotionEvent e) {

			longPressed = true;
			AndroidUtil.showToastMessage(ShowDescription.this, ShowDescription.this.getResources().getString(R.string.show_pagedown));
			// The scroll runs 500 ms later on the main thread, through MainHandler.
			mHandler.sendEmptyMessageDelayed(SCROLL_WEBVIEW, 500);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (titlebar != null) {
				if (showTitleBar) {
					titlebar.setVisibility(android.view.View.GONE);
				} else {
					titlebar.setVisibility(android.view.View.VISIBLE);
				}
				showTitleBar = !showTitleBar;
				return true;
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float y_distance = Math.abs(e1.getY() - e2.getY());
			// A fling that moves too far vertically counts as a scroll, not an item change.
			if (y_distance > AndroidEnvUtil.SWIPE_MAX_OFF_PATH) {
				return false;
			}

			// 判断向左还是向右滑
			if (e1.getX() - e2.getX() > AndroidEnvUtil.SWIPE_MIN_DISTANCE) {
				showNextItem();
			} else if ((e2.getX() - e1.getX() > AndroidEnvUtil.SWIPE_MIN_DISTANCE)) {
				showPreviousItem();
			}

			// Returning false lets the WebView still handle the fling.
			return false;
		}
	};

	GestureDetector gd;

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every touch goes to the gesture detector first. After a long press, the next event
			// is consumed so the WebView does not act on it too.
			gd.onTouchEvent(event);
			if (longPressed) {
				longPressed = false;
				return true;
			}
			return false;
		}
	};

	private class LinkWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 当切换横竖屏时调用
	 */
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	boolean btSpeakState = false;
	boolean initTTS = false;

}
