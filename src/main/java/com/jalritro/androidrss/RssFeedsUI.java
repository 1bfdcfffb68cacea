/*
 * Shows the user's RSS channels as a grid of drawn tiles and runs downloads of their feeds and
 * news items on background threads. onCreate sizes the grid from the screen density, loads the
 * shared channel list into the channels array and binds RssFeedsAdapter, which paints each tile
 * from channels[position] when the tile is drawn. A full download fills a seed stack sorted by
 * click counts and starts the configured number of worker threads running mTask. The workers share
 * that stack, a queue of channels waiting for news items and the progress counters, all guarded by
 * downloadObject. The flags isDownloading and stopDownload tie the buttons, the menus and the
 * workers together, and the last worker to finish resets them and saves the channels.
 */
package com.jalritro.androidrss;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.ToggleButton;

import com.galrotec.Channel;
import com.galrotec.ChannelDocument;
import com.galrotec.ChannelsModel;
import com.galrotec.ContentReceivedEvent;
import com.galrotec.NewsItem;
import com.galrotec.RssSeed;
import com.galrotec.android.AndroidEnvUtil;
import com.galrotec.android.AndroidTTSUtil;
import com.galrotec.android.AndroidUtil;
import com.galrotec.android.SharedData;
import com.galrotec.ui.Configuration;
import com.galrotec.util.SeedComparator;
import com.galrotec.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

/**
 * Main UI handles user interactions
 * 
 * 
 */
public class RssFeedsUI extends Activity implements TextToSpeech.OnInitListener {
    public final String tag = "RSSReader";

    /**
     * Holds the instance most recently created, set in onCreate alongside the registration with
     * SharedData.
     */
    public static RssFeedsUI MAIN_ACTIVITY = null;

    /**
     * Id 0 keeps this item apart from the other option ids, which start at Menu.FIRST (1). The
     * item starts a full download, or stops one while it runs.
     */
    private static final int MENU_DOWNLOAD = 0;

    private static final int MENU_SETTINGS_ID = Menu.FIRST;

    private static final int MENU_ENABLE_TTS = Menu.FIRST + 1;

    private static final int MENU_DISABLE_TTS = Menu.FIRST + 2;

    private static final int MENU_RESTORE_OPML = Menu.FIRST + 3;

    private static final int MENU_SHOW_BOOKMARKS = Menu.FIRST + 4;

    private static final int MENU_SHOW_UNREAD_CHANNEL = Menu.FIRST + 5;

    /**
     * Counts channel opens; showRssFeed saves the channels on every fifth open and then resets it
     * to zero.
     */
    private int clickCount = 0;

    /**
     * Both request codes lead to the same refresh of the channel array in onActivityResult when
     * the result is RESULT_OK.
     */
    private static final int REQUEST_OPEN_CHANNEL_RESULT = 2000;

    private static final int REQUEST_ADD_CHANNEL_RESULT = 2001;

    /**
     * Context menu ids are handled only in onContextItemSelected, so they may reuse the values of
     * the option menu ids.
     */
    private static final int CTX_MENU_DOWNLOAD = 0;

    private static final int CTX_MENU_DELETE = 1;

    private static final int CTX_MENU_EDIT = 2;

    Resources resources = null;

    ImageButton btDownload = null;

    ImageButton btSpeak = null;

    ImageButton btRefresh = null;

    /**
     * True after the speak button turned text-to-speech on. Each click flips it and swaps the
     * button icon.
     */
    boolean btSpeakState = false;

    ImageButton btAdd = null;

    GridView rssfeedsview;

    /**
     * These three sizes stay -1 until calculateSize runs in onCreate, and they are recomputed on a
     * configuration change. The grid reads the column count and the adapter reads the tile width
     * and height.
     */
    int columnWidth = -1;

    int columnNum = -1;

    int iconHeight = -1;

    /**
     * Tile size in centimetres. calculateSize divides dpi by 2.54 to get pixels per centimetre, so
     * at 160 dpi a tile is about 63 * 1.4 = 88 pixels.
     */
    private static final float RSS_ICON_SIZE = 1.4f;

    private static final int RSS_ICON_FONT_SIZE = 24;

    private static final int RSS_COUNT_FONT_SIZE = 18;

    /**
     * The array the grid shows, which is either all channels or only the unread ones. It is
     * replaced rather than changed in place, and each new array is also passed to
     * SharedData.setCurrentChannels. The single-channel download thread reads it by index.
     */
    Channel[] channels = null;

    RssFeedsAdapter dataAdapter = null;

    private static Bitmap newIcon = null;

    private static Bitmap errorIcon = null;

    private static Bitmap rssIcon = null;

    protected static final String SEARCH_URL = "http://www.search4rss.com/search.php?lang=en&q=";

    protected static final String RESULT_START = "div id\\=\\'results\\'";

    protected static final String RESULT_END = "Preview More articles from this Feed";

    /**
     * Padding values, in pixels, are taken off the screen width in calculateSize. COLUMNSPACING is
     * also used there and as the grid's spacing in both directions.
     */
    private final static int LEFTPADDING = 10;

    private final static int RIGHTPADDING = 10;

    private final static int COLUMNSPACING = 4;

    /**
     * Position of the channel opened last; only showRssFeed sets it.
     */
    int lastShowItem = -1;

    /**
     * True while the grid shows only unread channels. It picks the menu title and how
     * onActivityResult rebuilds the array.
     */
    private boolean showUnread = false;

    /**
     * Maximum of the download progress bar. It holds the seed count when a run starts, then the
     * number of channels queued for item download once the seeds run out. A filter change or a
     * deletion sets it to the array length.
     */
    int allDownloadChannelCount = 0;

    int allDownloadItemCount = 0;

    /**
     * Set by the first worker that finds the seed stack empty, so that the switch to the item
     * phase (saving, resetting the progress count) happens only once per run. executeDownload
     * clears it.
     */
    private boolean channelDownloaded = false;

    /**
     * Raised by the download button during a run and by onDestroy. Workers check it between seeds
     * and between items, and the last worker to exit clears it.
     */
    boolean stopDownload = false;

    /**
     * True from the start of a run until the last worker finishes. While it is set, the download
     * button and menu item mean stop.
     */
    boolean isDownloading = false;

    /**
     * False for a run started by the refresh button, so workers skip the news-item phase. The last
     * worker sets it back to true.
     */
    boolean isDownloadNewsItems = true;

    /**
     * Created lazily by getSeedStack. Workers pop from it only while holding downloadObject.
     */
    private Stack<RssSeed> m_seedStack = null;

    /**
     * Channels whose fetched feed had items, waiting for the news-item phase. It is created on the
     * first add and set to null by cleanToBeDownloadChannel, and every access holds
     * downloadObject.
     */
    private Vector<Channel> m_toBeDownloadChan = null;

    /**
     * Handler runs on UI thread
     */
    Handler handler = new Handler();

    /**
     * Fetched once, on the first initProgressBarNotification, which also builds the first
     * notification.
     */
    NotificationManager nm;

    /**
     * A fixed id makes every notify call replace the same notification instead of adding new ones.
     */
    int notification_id = 1201021407;

    /**
     * Number of workers still running. It is set to the configured count before any worker starts
     * and decremented under downloadObject as each one exits; zero marks the end of the run.
     */
    private Integer downloadThreadCount = 0;

    /**
     * Lock shared by the workers for the seed stack, the to-be-downloaded queue, count,
     * channelDownloaded and downloadThreadCount.
     */
    private Object downloadObject = new Object();

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedData.setMainActivity(this);

        MAIN_ACTIVITY = this;

        resources = getResources();

        setContentView(R.layout.rssfeedsui);

        // Must run before the adapter builds views and before setNumColumns, because both read the
        // sizes it computes.
        calculateSize();

        // The environment is set up only when no channel model exists. onDestroy clears the model,
        // so an activity created after a destroy sets it up again.
        if (SharedData.getChannelsModel() == null) {
            AndroidEnvUtil.initEnvironment(this);
        }

        // The same array is handed to SharedData so that other screens see the list shown here.
        channels = SharedData.getAllRSSChannels();
        SharedData.setCurrentChannels(channels);

        rssfeedsview = (GridView) findViewById(R.id.rssfeedsview);

        dataAdapter = new RssFeedsAdapter(this);
        rssfeedsview.setAdapter(dataAdapter);
        rssfeedsview.setBackgroundColor(Color.rgb(243, 247, 248));
        rssfeedsview.setPadding(0, 0, 0, 0);
        rssfeedsview.setVerticalSpacing(RssFeedsUI.COLUMNSPACING);
        rssfeedsview.setHorizontalSpacing(RssFeedsUI.COLUMNSPACING);
        rssfeedsview.setNumColumns(columnNum);

        // Listen GridView's item click events
        rssfeedsview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // pos indexes the channels array directly, as the adapter's item ids are positions.
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                showRssFeed(pos);
            }
        });

        // A long press opens the menu built in onCreateContextMenu; the pressed position reaches
        // onContextItemSelected through AdapterContextMenuInfo.
        registerForContextMenu(rssfeedsview);

        btDownload = (ImageButton) findViewById(R.id.btDownload);
        btDownload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // A full run, including news items. If a run is already going, the same call only
                // asks it to stop.
                executeDownload(true);
            }
        });

        btSpeak = (ImageButton) findViewById(R.id.btSpeak);
        btSpeak.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // btSpeakState tells which way to switch, and the icon shows the action the next
                // click will take.
                if (!btSpeakState) {
                    AndroidTTSUtil.enableTts(RssFeedsUI.this);
                    btSpeak.setImageResource(android.R.drawable.stat_notify_call_mute);
                } else {
                    AndroidTTSUtil.disableTts();
                    btSpeak.setImageResource(android.R.drawable.ic_btn_speak_now);
                }

                btSpeakState = !btSpeakState;
            }
        });

        btRefresh = (ImageButton) findViewById(R.id.btRefresh);
        btRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // A feed-only run: workers refresh the channels but skip the news-item phase.
                executeDownload(false);
            }
        });

        btAdd = (ImageButton) findViewById(R.id.btAdd);
        btAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showChannelAddDialog();
            }
        });

        // Installs a process-wide default handler for uncaught exceptions, built from the
        // configured data path. Worker threads install it again when they start.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(Configuration.getInstance().getData_path(),
                null));
    }

    /**
     * Stops downloading, shuts down TTS and saves channels and configuration.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Emptying the queue leaves workers nothing to take in the item phase, and raising
        // stopDownload makes the running workers leave their loops.
        cleanToBeDownloadChannel();

        this.stopDownload = true;

        AndroidTTSUtil.shutdownTTS();

        AndroidEnvUtil.backupOPMLFile();

        SharedData.getChannelsModel().saveChannels();

        Configuration.getInstance().save();

        // With the model cleared, the next onCreate initialises the environment again.
        SharedData.clearChannelsModel();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
     * Options menu
     * 
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set menu titles by unread filter and download status
        MenuItem item = menu.findItem(MENU_SHOW_UNREAD_CHANNEL);
        // Runs before each display of the menu, so both titles follow showUnread and
        // isDownloading, which change after onCreateOptionsMenu has run.
        if (showUnread) {
            if (item != null) {
                item.setTitle(R.string.show_all_channel);
            }
        } else {
            if (item != null) {
                item.setTitle(R.string.show_unread_channel);
            }
        }

        item = menu.findItem(MENU_DOWNLOAD);
        if (!isDownloading) {
            item.setTitle(this.resources.getString(R.string.download_all_channels));
        } else {
            item.setTitle(this.resources.getString(R.string.stop_download));
        }

        return true;
    }

    /**
     * calculate the column number, column width and icon height
     */
    private void calculateSize() {
        // retrieve screen size
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Usable width divided by tile width plus spacing. Example at 480 pixels and 160 dpi: 460
        // / (88.2 + 4) = 4.99, truncated to 4 columns; columnWidth is then 460 / 4 - 4 = 111 and
        // iconHeight is 88.
        columnNum = (int) ((dm.widthPixels - LEFTPADDING - RIGHTPADDING) / (dm.xdpi / (2.54) * RSS_ICON_SIZE
                + COLUMNSPACING));
        columnWidth = (int) ((dm.widthPixels - LEFTPADDING - RIGHTPADDING) / columnNum - COLUMNSPACING);
        iconHeight = (int) (dm.ydpi / (2.54) * RSS_ICON_SIZE);
    }

    /**
     * Options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Sets only the initial title; onPrepareOptionsMenu keeps it current afterwards.
        if (!isDownloading) {
            menu.add(0, MENU_DOWNLOAD, 0, this.resources.getString(R.string.download_all_channels));
        } else {
            menu.add(0, MENU_DOWNLOAD, 0, this.resources.getString(R.string.stop_download));
        }

        menu.add(0, MENU_SETTINGS_ID, 1, this.resources.getString(R.string.settings));

        menu.add(0, MENU_RESTORE_OPML, 4, this.resources.getString(R.string.restore_opml));

        menu.add(0, MENU_SHOW_BOOKMARKS, 5, this.resources.getString(R.string.show_bookmarks));

        if (showUnread) {
            menu.add(0, MENU_SHOW_UNREAD_CHANNEL, 6, this.resources.getString(R.string.show_all_channel));
        } else {
            menu.add(0, MENU_SHOW_UNREAD_CHANNEL, 6, this.resources.getString(R.string.show_unread_channel));
        }
        return true;
    }

    /*
     * process the click of options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;
        Intent settingsActivity;

        switch (item.getItemId()) {

        case MENU_DOWNLOAD:
            executeDownload(true);
            bRet = true;
            break;

        case MENU_SETTINGS_ID:
            settingsActivity = new Intent(this, Preferences.class);
            startActivity(settingsActivity);
            bRet = true;
            break;

        case MENU_ENABLE_TTS:
            AndroidTTSUtil.enableTts(this);
            bRet = true;
            break;

        case MENU_DISABLE_TTS:
            AndroidTTSUtil.disableTts();
            bRet = true;
            break;

        // After the restore the array is re-read from the restored channels, and the grid is
        // notified so it redraws with the new length.
        case MENU_RESTORE_OPML:
            AndroidEnvUtil.restoreOPMLFile();
            channels = SharedData.getAllRSSChannels();
            SharedData.setCurrentChannels(channels);

            AndroidUtil.showToastMessage(this, this.resources.getString(R.string.restore_succ_info));

            dataAdapter.notifyDataSetChanged();
            bRet = true;
            break;

        case MENU_SHOW_BOOKMARKS:
            startActivityForChannel(SharedData.getBookmarkChannel(this));
            bRet = true;
            break;

        case MENU_SHOW_UNREAD_CHANNEL:
            // Leaving the unread filter re-reads all channels and resets the progress maximum to
            // their count.
            if (showUnread) {
                channels = SharedData.getAllRSSChannels();
                SharedData.setCurrentChannels(channels);
                this.allDownloadChannelCount = channels.length;
                showUnread = false;
                dataAdapter.notifyDataSetChanged();
            } else {
                ArrayList<Channel> unreadChannels = getUnreadChannels();
                // With no unread channels the filter is not entered: showUnread stays false and a
                // toast explains why.
                if (unreadChannels.size() > 0) {
                    channels = unreadChannels.toArray(new Channel[0]);
                    SharedData.setCurrentChannels(channels);
                    this.allDownloadChannelCount = channels.length;
                    dataAdapter.notifyDataSetChanged();
                    showUnread = true;
                } else {
                    AndroidUtil.showToastMessage(this, this.resources.getString(R.string.no_unread_channel));
                }
            }
            bRet = true;
            break;

        default:
            break;
        }

        // False for unhandled ids, as the menu framework expects.
        return bRet;
    }

    /**
     * Launch data downloading
     */
    public void executeDownload(boolean downloadNewsItem) {
        // A second call during a run only raises stopDownload; the workers notice it and exit, and
        // the last one resets the flags.
        if (isDownloading) {
            this.stopDownload = true;
        } else {
            if (!isNetworkAvailable()) {
                AndroidUtil.showToastMessage(this, this.resources.getString(R.string.warning_no_network));
            } else {
                this.isDownloading = true;

                // Generate to-be-downloaded seed stack
                generateDownloadSeedStack();
                // Drops channels left queued by an earlier run before new ones are added.
                cleanToBeDownloadChannel();
                count = 0;
                // Progress for the seed phase runs from 0 up to the number of seeds.
                allDownloadChannelCount = this.getSeedStack().size();

                // The notification is built only while nm is still null, so later runs reuse the
                // first one.
                initProgressBarNotification();
                showNotification();
                // Must be set before any thread starts, because each worker decrements it on exit
                // and the one that reaches zero finishes the run.
                downloadThreadCount = Configuration.getInstance().getWorkerNum();
                this.channelDownloaded = false;
                this.isDownloadNewsItems = downloadNewsItem;

                // Every worker runs the same mTask and pops from the shared stack; when there are
                // more workers than seeds, the extra ones find it empty and go straight on.
                for (int i = 0; i < downloadThreadCount; i++) {
                    Thread tdownload = new Thread(null, mTask, resources.getString(R.string.get_rss_service));
                    tdownload.setPriority(Thread.NORM_PRIORITY);
                    tdownload.start();
                }
            }
        }
    }

    /**
     * Sort seeds of channels with clicking count
     */
    public void generateDownloadSeedStack() {
        ChannelsModel model = SharedData.getChannelsModel();
        getSeedStack().clear();
        // Copies every seed of the model into the cleared stack.
        getSeedStack().addAll(model.getSeeds());

        // Sums click numbers per feed URL over all channels. A channel's xmlUrl may hold several
        // URLs as split by Util.getUrls, and "*" entries are skipped. Example: channels with 3 and
        // 2 clicks that both list URL u give u a count of 5.
        Vector<Channel> channels = model.getAllChannels();
        HashMap<String, Integer> channelCount = new HashMap<String, Integer>();
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            Vector<String> vecSeeds = Util.getUrls(channel.getXmlUrl());
            for (int j = 0; j < vecSeeds.size(); j++) {
                if (!"*".equals(vecSeeds.get(j))) {
                    if (channelCount.get(vecSeeds.get(j)) != null) {
                        channelCount.put(vecSeeds.get(j), channelCount.get(vecSeeds.get(j))
                                + channel.getClickNum());
                    } else {
                        channelCount.put(vecSeeds.get(j), channel.getClickNum());
                    }
                }
            }
        }

        // Workers pop from the end of the sorted stack, so the comparator's ordering decides which
        // feeds are downloaded first.
        Collections.sort(getSeedStack(), new SeedComparator(channelCount));
    }

    /**
     * Filters the current array, not the full list, keeping channels not flagged read that have a
     * positive unread count. While the unread filter is on, this filters the already filtered
     * array.
     */
    public ArrayList<Channel> getUnreadChannels() {
        ArrayList<Channel> unreadChannels = new ArrayList<Channel>();

        for (int i = 0; i < channels.length; i++) {
            if (!channels[i].isRead() && channels[i].getUnreadNum() > 0
                    ) {
                unreadChannels.add(channels[i]);
            }
        }

        return unreadChannels;
    }

    protected void initProgressBarNotification() {
        // Get a reference to the NotificationManager:
        if (nm == null) {

            // Builds the notification right after getting the manager, so later show and progress
            // calls have an object to update.
            nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            createNotification();
        }
    }

    Notification notification;

    /**
     * Builds a fresh notification whose custom view holds a progress bar at 0 of
     * allDownloadChannelCount; tapping it reopens this activity. Like the other notification
     * methods it is synchronized on the activity, so worker updates do not interleave.
     */
    public synchronized void createNotification() {
        notification = new Notification(R.drawable.rss, this.resources.getString(R.string.downloading_label), System
                .currentTimeMillis());
        notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
        notification.contentView.setProgressBar(R.id.pb, allDownloadChannelCount, 0, false);

        Intent notificationIntent = new Intent(this, RssFeedsUI.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.contentIntent = contentIntent;
    }

    public synchronized void showNotification() {
        nm.notify(notification_id, notification);
    }

    /**
     * Channels handled in the current phase. The seed phase advances it in progressNotification
     * and the item phase under downloadObject; both run start and the phase switch reset it to 0.
     */
    int count = 0;

    /**
     * Every fifth progress update rebuilds the notification through createNotification, and the
     * new one is then filled with the current text and progress before it is shown.
     */
    private int notificationCount = 0;

    /**
     * Shows the title and count of allDownloadChannelCount, then advances count unless
     * updateTitleOnly is set, so the bar shows the channels finished before this one. Example: for
     * the third seed the bar reads 2, and count becomes 3.
     */
    public synchronized void progressNotification(String channelTitle, boolean updateTitleOnly) {
        notificationCount++;
        if (notificationCount >= 5) {
            notificationCount = 0;
            createNotification();
        }

        notification.contentView.setTextViewText(R.id.down_tv, this.resources
                .getString(R.string.downloading_label)
                + channelTitle);

        notification.contentView.setProgressBar(R.id.pb, allDownloadChannelCount, count, false);
        showNotification();

        if (!updateTitleOnly) {
            count++;
        }
    }

    /**
     * Progress for the items of one channel, with totalNews as the maximum; it leaves count
     * unchanged.
     */
    public synchronized void progressDownloadItemNotification(String channelTitle, int totalNews, int currCount) {
        notificationCount++;
        if (notificationCount >= 5) {
            notificationCount = 0;
            createNotification();
        }

        notification.contentView.setTextViewText(R.id.down_tv, this.resources
                .getString(R.string.downloading_item_label)
                + channelTitle);

        notification.contentView.setProgressBar(R.id.pb, totalNews, currCount, false);
        showNotification();
    }

    public synchronized void completeNotification() {
        completeNotification(allDownloadChannelCount);
    }

    /**
     * Fills the bar to total of total. The single-channel download passes its item count, so with
     * no items the bar reads 0 of 0.
     */
    public synchronized void completeNotification(int total) {
        notification.contentView.setTextViewText(R.id.down_tv, this.resources.getString(R.string.downloaded_label));
        notification.contentView.setProgressBar(R.id.pb, total, total, false);
        showNotification();
    }

    /*
     * Click channel to show items
     */
    protected void showRssFeed(int position) {
        // position indexes the current array, which may be the unread subset.
        Channel channel = channels[position];
        SharedData.setCurrentChannelPos(position);

        // set new icon false
        if (!channel.isRead()) {
            channel.setRead(true);
            channel.isDirty(true);
        }
        // The click count feeds the ordering in generateDownloadSeedStack.
        channel.addClickNum(1);

        lastShowItem = position;

        startActivityForChannel(channel);

        // speak the selected channel
        AndroidTTSUtil.speakTTS(this.resources.getString(R.string.select_channel), TextToSpeech.QUEUE_ADD, null);
        AndroidTTSUtil.speakTTS(channel.getTitle(), TextToSpeech.QUEUE_ADD, null);

        // Saves after every fifth open so that click counts and read flags are kept; opens one to
        // four save nothing.
        clickCount++;
        if (clickCount >= 5) {
            clickCount = 0;
            SharedData.getChannelsModel().saveChannels();
        }
    }

    public void startActivityForChannel(Channel channel) {
        Intent itemintent = new Intent(this, RssReaderActivity.class);
        // The feed URL goes both as EXTRA_INTENT and under "URL", with the title under "Title".
        // The result returns under REQUEST_OPEN_CHANNEL_RESULT, which refreshes the grid. The
        // bookmark channel opens the same way.
        itemintent.putExtra(android.content.Intent.EXTRA_INTENT, channel.getXmlUrl());
        Bundle extras = new Bundle();
        extras.putString("URL", channel.getXmlUrl());
        extras.putString("Title", channel.getTitle());
        itemintent.putExtras(extras);
        startActivityForResult(itemintent, REQUEST_OPEN_CHANNEL_RESULT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.channel);
        menu.add(0, CTX_MENU_DOWNLOAD, 0, this.resources.getString(R.string.download));
        menu.add(0, CTX_MENU_DELETE, 1, this.resources.getString(R.string.delete));
        menu.add(0, CTX_MENU_EDIT, 2, this.resources.getString(R.string.edit));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean bRet = false;

        // The position of the long-pressed tile in the channels array.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int position = info.position;

        switch (item.getItemId()) {

        case CTX_MENU_DOWNLOAD:
            if (!isNetworkAvailable()) {
                AndroidUtil.showToastMessage(this, this.resources.getString(R.string.warning_no_network));
            } else {
                Thread tdownload = new Thread(this.resources.getString(R.string.get_rss_service)) {
                    public void run() {
                        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(Configuration
                                .getInstance().getData_path(), null));
                        // The single-channel download shares isDownloading and stopDownload with
                        // the full run. Pressing download while it runs raises stopDownload, and
                        // this thread clears the flags when it finishes, unless a full run was
                        // already going, whose workers clear them. Unlike the full run, it does
                        // not cap the number of items.
                        boolean alone = !isDownloading;
                        isDownloading = true;

                        // The unread count, read flag and refresh status are noted before
                        // downloading, so that a change afterwards can trigger a redraw.
                        int unreadCount = channels[position].getUnreadNum();
                        boolean isRead = channels[position].isRead();
                        boolean refreshStatus = channels[position].getLastRefreshStatus();

                        // Makes sure a notification exists when this is the first download since
                        // the activity started.
                        initProgressBarNotification();

                        Vector<NewsItem> items = channels[position].getNewsItems();
                        // Shows 0 progress against the channel's current item count while its feed
                        // is fetched.
                        progressDownloadItemNotification(channels[position].getTitle(), items.size(), 0);
                        SharedData.downloadChannel(channels[position]);

                        // The items are read again after the refresh so the filter below works on
                        // the refreshed list.
                        items = channels[position].getNewsItems();

                        NewsItem latestItem = null;
                        ArrayList<String> latestImages = null;
                        // Walks backwards so removing index i does not shift entries still to
                        // visit. Items that are read, viewed or already downloaded are dropped,
                        // and the first downloaded one met from the end becomes latestItem;
                        // latestImages only marks that one was found.
                        for (int i = items.size() - 1; i >= 0; i--) {
                            NewsItem item = items.get(i);
                            if ((item.isRead()) || item.isViewed() || (item.isDownloaded() != 0)) {
                                if (item.isDownloaded() != 0 && latestImages == null) {
                                    latestImages = item.getDownloadImages();
                                    latestItem = item;
                                }

                                items.remove(i);
                            }
                        }

                        int totalDownloadItem = items.size();

                        // The old news image is cleared so processing can choose a new one, and it
                        // is restored below if none was set.
                        String oldNewsImage = channels[position].getNewsImage();
                        if (totalDownloadItem > 0) {
                            channels[position].setNewsImage(null);
                        }

                        // Downloads from the last index to the first. The label shows k/n with k =
                        // n - i; for n = 4, i = 3 shows 1/4 and i = 0 shows 4/4.
                        for (int i = totalDownloadItem - 1; i >= 0; i--) {
                            NewsItem item = items.get(i);
                            if (stopDownload) {
                                break;
                            }

                            progressDownloadItemNotification(channels[position].getTitle() + "("
                                    + (totalDownloadItem - i) + "/" + totalDownloadItem + ")", totalDownloadItem,
                                    totalDownloadItem - i);

                            // The channel setting picks between fetching the full content and
                            // fetching only the images of the abstract.
                            if (channels[position].isDownloadContent()) {
                                Util.downloadNewsItem(channels[position], item);
                            } else {
                                Util.downloadNewsAbstractImages(channels[position], item);
                            }
                            // The returned item is carried into the next pass as latestItem.
                            latestItem = Util.processDownloadImages(channels[position], latestItem, item);

                        }

                        if (totalDownloadItem > 0 && channels[position].getNewsImage() == null) {
                            channels[position].setNewsImage(oldNewsImage);
                        }

                        completeNotification(totalDownloadItem);
                        channels[position].unloadNewsItems();

                        // The grid redraws only if something shown on the tile changed. The redraw
                        // is posted to the handler because views may be touched only on the UI
                        // thread.
                        if ((channels[position].getUnreadNum() != unreadCount)
                                || (channels[position].isRead() != isRead)
                                || (channels[position].getLastRefreshStatus() != refreshStatus)) {
                            handler.post(new Runnable() {
                                public void run() {
                                    rssfeedsview.invalidate();
                                }
                            });
                        }

                        if (alone) {
                            isDownloading = false;
                            stopDownload = false;
                        }
                    }
                };

                tdownload.start();
            }

            bRet = true;
            break;

        case CTX_MENU_DELETE:
            // After the deletion the array is rebuilt from all channels, so positions after the
            // deleted one shift and the grid is notified.
            SharedData.deleteChannel(channels[position]);
            channels = SharedData.getAllRSSChannels();
            SharedData.setCurrentChannels(channels);
            this.allDownloadChannelCount = channels.length;
            dataAdapter.notifyDataSetChanged();
            bRet = true;
            break;

        case CTX_MENU_EDIT:
            showChannelEditDialog(position);
            bRet = true;
            break;

        default:
            // Ids not added here go to the framework's default handling.
            bRet = super.onContextItemSelected(item);
        }

        return bRet;
    }

    // TTS engine initialized
    @Override
    public void onInit(int status) {
        // Called once the text-to-speech engine set up by AndroidTTSUtil is ready; status is
        // passed on unchanged.
        AndroidTTSUtil.processTTSInit(this, status);
    }

    // activity result process
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // speak related action
        case AndroidTTSUtil.REQ_TTS_STATUS_CHECK:
            // The result of the text-to-speech data check started by AndroidTTSUtil is handed back
            // to it.
            AndroidTTSUtil.processTTSActivityResult(this, this, requestCode, resultCode, data);
            break;
        // process channel related
        case REQUEST_OPEN_CHANNEL_RESULT:
        case REQUEST_ADD_CHANNEL_RESULT:
            // Refreshes only on RESULT_OK and only once the adapter exists.
            if (resultCode == Activity.RESULT_OK && dataAdapter != null) {
                if (showUnread) {
                    ArrayList<Channel> unreadChannels = getUnreadChannels();
                    // If no channel is still unread, the array keeps its previous contents.
                    if (unreadChannels.size() > 0) {
                        channels = unreadChannels.toArray(new Channel[0]);
                        SharedData.setCurrentChannels(channels);
                        this.allDownloadChannelCount = channels.length;
                    }
                } else {
                    channels = SharedData.getAllRSSChannels();
                    SharedData.setCurrentChannels(channels);
                    this.allDownloadChannelCount = channels.length;
                }

                dataAdapter.notifyDataSetChanged();
            }
            break;
        default:
            break;
        }
    }

    protected void showChannelEditDialog(int position) {
        // The channel is captured final, so the OK button writes the edits straight into this
        // Channel object.
        final Channel channel = channels[position];

        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.channeledit, (ViewGroup) findViewById(R.id.channel_edit_dialog));

        final AlertDialog channelDialog = new AlertDialog.Builder(this).setView(layout)
                .setTitle(this.resources.getString(R.string.channel_edit)).setIcon(
                        android.R.drawable.arrow_down_float).show();

        // Copies the shown dialog's window attributes and widens them to fill the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(channelDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;
        channelDialog.getWindow().setAttributes(lp);

        // The views are looked up on the dialog, since the inflated layout was set as its content.
        final EditText name = (EditText) channelDialog.findViewById(R.id.editChannelName);
        name.setText(channel.getTitle());

        final EditText maxnum = (EditText) channelDialog.findViewById(R.id.editMaxNum);

        maxnum.setText(channel.getMaxNum() + "");

        final ToggleButton downloadContent = (ToggleButton) channelDialog.findViewById(R.id.downloadContent);
        downloadContent.setChecked(channel.isDownloadContent());

        Button btOK = (Button) channelDialog.findViewById(R.id.btEditOK);
        btOK.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The title is taken as typed, even when empty.
                channel.setTitle(name.getText().toString());
                // An empty or non-numeric max-number field keeps the channel's max number.
                try {
                    channel.setMaxNum(Integer.parseInt(maxnum.getText().toString()));
                } catch (NumberFormatException e) {
                }
                channel.setDownloadContent(downloadContent.isChecked());
                channelDialog.dismiss();
                // The invalidate redraws the tiles so the new title appears.
                rssfeedsview.invalidate();
            }
        });

        Button btExit = (Button) channelDialog.findViewById(R.id.btEditExit);
        btExit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                channelDialog.dismiss();
            }
        });
    }

    /**
     * RssFeedsAdapter shows all RSS channels in GridView
     * 
     * 
     */
    public class RssFeedsAdapter extends BaseAdapter {
        /**
         * mPaint draws the unread count, and the badge drawing switches its text size between the
         * count and title sizes. textPaint is copied from it during field initialisation, before
         * the constructor sets center alignment, so the StaticLayout handles centring the title.
         */
        private Paint mPaint = new Paint();

        private TextPaint textPaint = new TextPaint(mPaint);

        private Context context = null;

        /**
         * Decoded resource bitmaps keyed by resource id; the capacity of 2 is only the initial
         * size.
         */
        private HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>(2);

        /**
         * Channel icons keyed by image URL. A null result is stored too, but since a null get
         * leads to a new fetch, missing icons are fetched again on each draw.
         */
        private HashMap<String, Bitmap> channelBitmaps = new HashMap<String, Bitmap>();

        /**
         * News images keyed by URL. Unlike icons, containsKey remembers null results, so a missing
         * or too-small image is not fetched again.
         */
        private HashMap<String, Bitmap> channelNewsImages = new HashMap<String, Bitmap>();

        /**
         * Constructor
         */
        public RssFeedsAdapter(Context context) {
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setAntiAlias(true);
            textPaint.setTextSize(RSS_ICON_FONT_SIZE);
            textPaint.setAntiAlias(true);
            this.context = context;
        }

        /**
         * draw view (channel icon, channel name, unread count)
         * 
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Recycled views keep their size, and new views get the tile size from calculateSize.
            if (convertView == null) {
                imageView = new ImageView(RssFeedsUI.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setLayoutParams(new GridView.LayoutParams(columnWidth, iconHeight));
            } else {
                imageView = (ImageView) convertView;
            }

            // Each call installs a new Drawable that reads channels[position] when it draws, so
            // the tile reflects the channel's state at draw time.
            imageView.setImageDrawable(new Drawable() {
                public void draw(Canvas canvas) {
                    mPaint.setColor(resources.getColor(android.R.color.black));
                    // The clip bounds give the tile size used in all the placements below.
                    Rect rect = canvas.getClipBounds();
                    canvas.drawRGB(255, 255, 255);

                    Channel channel = channels[position];

                    int iconid = channel.getIconId();
                    // An icon id of zero or less falls back to the built-in rss drawable.
                    if (iconid <= 0) {
                        iconid = R.drawable.rss;
                    }

                    Bitmap bitmap = null;
                    // draw channel icon
                    if (channel.getImage() != null) {
                        bitmap = getChannelIcon(channel);
                    }

                    if (bitmap == null) {
                        bitmap = getBitmap(iconid);
                    }

                    // The icon is capped at half the width plus 15 and a quarter of the height.
                    // For a 111 by 88 tile that is 70 by 22, drawn scaled into the top-left
                    // corner.
                    int realWidth = bitmap.getWidth();
                    if (realWidth > (rect.width() / 2 + 15)) {
                        realWidth = rect.width() / 2 + 15;
                    }

                    int realHeight = bitmap.getHeight();
                    if (realHeight > (rect.height() / 4)) {
                        realHeight = rect.height() / 4;
                    }

                    canvas.drawBitmap(bitmap, null, new Rect(0, 0, realWidth, realHeight), null);
                    // The error badge wins over the new badge; either is drawn at half the width
                    // plus 20, which is 75 pixels on a 111 wide tile.
                    if (!channel.getLastRefreshStatus()) {
                        bitmap = getBitmap(R.drawable.error);
                        canvas.drawBitmap(bitmap, rect.width() / 2 + 20, 0, null);
                    } else if (!channel.isRead() && channel.getUnreadNum() != 0
                            ) {
                        bitmap = getBitmap(R.drawable.newicon);
                        canvas.drawBitmap(bitmap, rect.width() / 2 + 20, 0, null);
                    }

                    // draw unread count
                    mPaint.setTextSize(RSS_COUNT_FONT_SIZE);
                    // The count is centred at half the width plus 50 with a baseline 17 pixels
                    // from the top, since mPaint aligns text to the center.
                    if (channel.getUnreadNum() > 0) {
                        // drawText(text, x, y, paint)

                        canvas.drawText(channel.getUnreadNum() + "", rect.width() / 2 + 50, 17, mPaint);
                    }

                    // draw news image and channel name
                    mPaint.setTextSize(RSS_ICON_FONT_SIZE);
                    // The news image must be at least half the tile in each dimension, or
                    // getChannelNewsImage returns null.
                    if (channel.getNewsImage() != null) {
                        bitmap = getChannelNewsImage(channel, rect.width() / 2, rect.height() / 2);
                    } else {
                        bitmap = null;
                    }

                    // The title is grey over a news image and black otherwise.
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, null, calculateRect(bitmap, rect), null);
                        textPaint.setColor(resources.getColor(android.R.color.darker_gray));
                    } else {
                        textPaint.setColor(resources.getColor(android.R.color.black));
                    }

                    

                    // StaticLayout wraps the title to the tile width and centres each line.
                    StaticLayout layout = new StaticLayout(channel.getTitle(), textPaint, rect.width(),
                            Layout.Alignment.ALIGN_CENTER, 1, 1, false);

                    int textHeight = layout.getHeight();

                    // The save and restore keep the translate below from moving later drawing.
                    canvas.save();

                    if (bitmap != null) {
                        // With an image the title sits near the bottom if it fits. Example with
                        // height 88: the limit is 66 - 10 = 56, so a 30 pixel title is moved down
                        // by 88 - 30 - 5 = 53.
                        if (textHeight < (rect.height() * 3 / 4 - 10)) {
                            // move to rect.height() * 3 / 4
                            canvas.translate(0, rect.height() - textHeight - 5);
                        } else {
                            // move to rect.height() / 4
                            canvas.translate(0, rect.height() / 4);
                        }
                    } else {
                        // Without an image the title is placed in the lower three-quarters, a
                        // third of the way down its free space. Example with height 88 and a 30
                        // pixel title: 22 + (66 - 30) / 3 = 34.
                        if (textHeight < (rect.height() * 3 / 4)) {
                            // move to center
                            canvas.translate(0, rect.height() / 4 + (rect.height() * 3 / 4 - textHeight) / 3);
                        } else {
                            // move to rect.height() / 4
                            canvas.translate(0, rect.height() / 4);
                        }
                    }

                    layout.draw(canvas);
                    canvas.restore();
                }

                public int getOpacity() {
                    // 0 equals PixelFormat.UNKNOWN.
                    return 0;
                }

                // Fits the image into the lower three-quarters of the tile, centred, keeping its
                // aspect ratio except for a minimum width of three-quarters. Example: a 100 by 100
                // image on a 111 by 88 tile has area 111 by 66, width 66 raised to 83, giving the
                // rect (14, 22, 97, 88). A 200 by 50 image keeps width 111, height 27, giving (0,
                // 41, 111, 69).
                protected Rect calculateRect(Bitmap image, Rect rect) {
                    int drawWidth = rect.width();// draw area width
                    int drawHeight = (rect.height() * 3) / 4;// draw area height

                    int imgWidth = image.getWidth();// image width
                    int imgHeight = image.getHeight();// image height

                    int resultHeight = 0;// image show results height
                    int resultWidth = 0;// image show results width

                    // based draw area calculate news images zoom coefficient
                    if (drawWidth * 1.0 / drawHeight > imgWidth * 1.0 / imgHeight) {
                        // keep height, expand width
                        resultHeight = drawHeight;// show height
                        resultWidth = (imgWidth * drawHeight) / imgHeight;// show width
                        if (resultWidth < (drawWidth * 3) / 4) {
                            resultWidth = (drawWidth * 3) / 4;
                        }

                    } else {
                        // keep width, expand height
                        resultWidth = drawWidth;// show width
                        resultHeight = (imgHeight * drawWidth) / imgWidth;// show height
                    }

                    // final return image zoom and centre in return
                    return new Rect((rect.width() - resultWidth) / 2, rect.height() / 4
                            + (drawHeight - resultHeight) / 2, rect.width() - ((rect.width() - resultWidth) / 2), rect
                            .height()
                            - ((drawHeight - resultHeight) / 2));
                }

                // Alpha and color filter requests are ignored, so they have no effect on the tile.
                public void setAlpha(int arg0) {

                }

                public void setColorFilter(ColorFilter arg0) {

                }
            });
            return imageView;
        }

        // get the images
        protected Bitmap getBitmap(int resourceId) {
            // A failed decode is not cached and is tried again on the next call.
            Bitmap bm = null;
            if (bitmaps.get(resourceId) != null) {
                bm = bitmaps.get(resourceId);
            } else {
                bm = BitmapFactory.decodeResource(context.getResources(), resourceId);

                if (bm != null) {
                    bitmaps.put(resourceId, bm);
                }
            }
            return bm;
        }

        public Bitmap getNewIcon() {
            return RssFeedsUI.newIcon;
        }

        public Bitmap getErrorIcon() {
            return RssFeedsUI.errorIcon;
        }

        public Bitmap getRssIcon() {
            return RssFeedsUI.rssIcon;
        }

        protected Bitmap getChannelIcon(Channel channel) {
            String iconUrl = channel.getImage();
            Bitmap bm = channelBitmaps.get(iconUrl);
            if (bm == null) {
                bm = SharedData.getChannelIcon(channel);
                channelBitmaps.put(iconUrl, bm);
            }

            return bm;
        }

        protected Bitmap getChannelNewsImage(Channel channel, int minwidth, int minheight) {
            String channelImage = channel.getNewsImage();
            Bitmap bm = channelNewsImages.get(channelImage);
            if (bm == null) {
                if (!channelNewsImages.containsKey(channelImage)) {
                    bm = SharedData.getChannelNewsImage(channel);

                    // Too-small images are stored as null so the tile is drawn without them. On a
                    // 111 by 88 tile the image must be at least 55 by 44.
                    if ((bm != null) && ((bm.getWidth() < minwidth) || (bm.getHeight() < minheight))) {
                        bm = null;
                    }

                    channelNewsImages.put(channelImage, bm);
                }
            }

            return bm;
        }

        /**
         * Get channels count display in GridView
         * 
         * @see android.widget.Adapter#getCount()
         */
        public final int getCount() {
            // Reads the current array on each call, so after the array is replaced,
            // notifyDataSetChanged makes the grid use the new length.
            return channels.length;
        }

        /**
         * Get single item data
         * 
         * @see android.widget.Adapter#getItem(int)
         */
        public final Object getItem(int position) {
            return channels[position];
        }

        /**
         * Get item id
         * 
         * @see android.widget.Adapter#getItemId(int)
         */
        public final long getItemId(int position) {
            return position;
        }

    }

    // download Thread code
    Runnable mTask = new Runnable() {
        // Worker body with two phases: it refreshes feeds from the shared seed stack, then
        // downloads news items for queued channels, and finally counts itself out.
        public void run() {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(Configuration.getInstance()
                    .getData_path(), null));

            ChannelsModel model = SharedData.getChannelsModel();
            // download channel data use multi-thread
            RssSeed seed;
            synchronized (downloadObject) {
                // more worker threads than seeds leave the stack empty
                seed = getSeedStack().isEmpty() ? null : getSeedStack().pop();
            }
            Channel channel = null;
            ChannelDocument document = null;
            boolean hasDownData = false;
            // Runs until the stack is empty or a stop is asked for.
            while (seed != null && !stopDownload) {
                synchronized (downloadObject) {
                    hasDownData = false;
                    String title = null;
                    channel = null;
                    // This local list shadows the activity's array. The first channel matching the
                    // seed URL supplies the title and is the one refreshed.
                    Vector<Channel> channels = model.findChannelsByUrl(seed.getXmlUrl());

                    if (channels != null && channels.size() > 0) {
                        channel = channels.get(0);
                        title = channel.getTitle();
                    }

                    // Advances the progress for every seed, even when no channel matched and the
                    // title is null.
                    progressNotification(title, false);
                }

                boolean bUpdate = false;

                // Seeds without a channel, and feeds refreshed less than 10 * 60 * 1000 = 600000
                // ms ago, are skipped. The fetch runs outside the lock, so workers download in
                // parallel.
                if (channel != null && System.currentTimeMillis() - channel.getLastDataRefreshTime() > 10 * 60 * 1000) {
                    document = (ChannelDocument) Util.getDocument(seed);
                    hasDownData = true;
                    bUpdate = true;

                    // Only channels whose fetched document has items are queued for the item
                    // phase.
                    if (channel != null && document != null && document.getItems() != null
                            && document.getItems().size() > 0) {
                        addToBeDownloadChannel(channel);
                    }
                }

                // The model update and the next pop share one lock, so content processing is
                // serialised across workers.
                synchronized (downloadObject) {
                    if (hasDownData) {
                        ContentReceivedEvent event = new ContentReceivedEvent();
                        event.setContent(document);
                        event.setSource(seed);

                        // process channels
                        model.contentReceived(event);

                        if (bUpdate) {
                            Util.downloadChannelIcon(channel);
                        }
                    }

                    if (!getSeedStack().isEmpty()) {
                        seed = getSeedStack().pop();
                    } else {
                        seed = null;
                    }

                    // The first worker to find the stack empty switches to the item phase: it
                    // saves, sets the progress maximum to the number of queued channels and resets
                    // count.
                    if (seed == null && !channelDownloaded) {
                        // wait download news
                        channelDownloaded = true;
                        model.saveChannels();
                        if (m_toBeDownloadChan != null) {
                            allDownloadChannelCount = m_toBeDownloadChan.size();
                        }
                        count = 0;
                    }

                }

                document = null;
            }

            int downloadNum = 0;
            // download channel news items
            while (isDownloadNewsItems) {
                // Ends when the queue is empty or a stop is asked for.
                channel = popToBeDownloadChannel();
                if (channel != null && !stopDownload) {
                    synchronized (downloadObject) {
                        count++;
                    }

                    if (channel != null) {
                        Vector<NewsItem> items = channel.getNewsItems();

                        int itemscount = items.size();
                        NewsItem latestItem = null;
                        ArrayList<String> latestImages = null;
                        // Same backward filter as the single-channel download: read, viewed and
                        // downloaded items are dropped, and the last downloaded one seeds
                        // latestItem.
                        for (int i = itemscount - 1; i >= 0; i--) {

                            NewsItem item = items.get(i);
                            if (item.isRead() || item.isViewed() || item.isDownloaded() != 0) {

                                if (item.isDownloaded() != 0 && latestImages == null) {
                                    latestImages = item.getDownloadImages();
                                    latestItem = item;
                                }

                                items.remove(i);
                            }
                        }

                        itemscount = items.size();

                        // download at most 30 news items per channel
                        int itemsToBeDownload = Math.min(itemscount, AndroidEnvUtil.MAX_DOWNLOAD_NEWS_ITEM_COUNT);
                        int downloadCount = 0;

                        String oldNewsImage = channel.getNewsImage();

                        // The label carries the remaining item count, and the bar shows the
                        // channels done before this one, count - 1, out of
                        // allDownloadChannelCount.
                        if (itemscount > 0) {
                            progressDownloadItemNotification(channel.getTitle() + "(" + itemscount + ")",
                                    allDownloadChannelCount, count - 1);
                            channel.setNewsImage(null);
                        }

                        // Visits only the highest indexes, itemsToBeDownload of them; if the cap
                        // were 10, forty items would visit 39 down to 30.
                        for (int i = itemscount - 1; i >= itemscount - itemsToBeDownload; i--) {
                            NewsItem item = items.get(i);
                            if (stopDownload) {
                                break;
                            }

                            if (channel.isDownloadContent()) {
                                // Failed content downloads are counted without reset, and the
                                // third failure abandons the rest of this channel. Failed abstract
                                // image downloads are not counted.
                                if (!Util.downloadNewsItem(channel, item)) {
                                    downloadCount++;

                                    if (downloadCount == 3) {
                                        break;
                                    }
                                }
                            } else {
                                Util.downloadNewsAbstractImages(channel, item);
                            }

                            latestItem = Util.processDownloadImages(channel, latestItem, item);
                        }

                        // Restores the previous news image when no new one was chosen.
                        if (itemscount > 0 && channel.getNewsImage() == null) {
                            channel.setNewsImage(oldNewsImage);
                        }

                        channel.unloadNewsItems();

                        downloadNum++;

                        // Each worker saves the channels after every fifth channel it handles.
                        if (downloadNum == 5) {
                            model.saveChannels();
                            downloadNum = 0;
                        }
                    }

                } else {
                    break;
                }
            }

            // The lock ensures only one worker sees the count reach zero; that worker completes
            // the notification, resets the flags, clears the queue and saves.
            synchronized (downloadObject) {
                downloadThreadCount--;
                if (downloadThreadCount == 0) {
                    // notify the download complete
                    completeNotification();
                    stopDownload = false;
                    isDownloading = false;
                    isDownloadNewsItems = true;
                    cleanToBeDownloadChannel();
                    model.saveChannels();
                }
            }

        }
    };

    /**
     * Returns seed stack
     * 
     * @return seed stack
     */
    protected Stack<RssSeed> getSeedStack() {
        // Created on first use. The first call comes from executeDownload on the UI thread, before
        // any worker starts.
        if (this.m_seedStack == null) {
            m_seedStack = new Stack<RssSeed>();
        }

        return this.m_seedStack;
    }

    protected void showChannelAddDialog() {
        Intent itemintent = new Intent(this, AddChannelTabActivity.class);

        Bundle extras = new Bundle();
        // The bundle is empty; the result returns under REQUEST_ADD_CHANNEL_RESULT and refreshes
        // the grid.
        itemintent.putExtras(extras);

        startActivityForResult(itemintent, REQUEST_ADD_CHANNEL_RESULT);
    }

    /**
     * Add channel to to-be-download list
     * 
     */
    private void addToBeDownloadChannel(Channel channel) {
        synchronized (downloadObject) {
            if (m_toBeDownloadChan == null) {
                m_toBeDownloadChan = new Vector<Channel>();
            }

            // A channel already queued, by equals, is not added again.
            if (!m_toBeDownloadChan.contains(channel)) {
                m_toBeDownloadChan.add(channel);
            }
        }
    }

    /**
     * Returns a to-be-download channel
     * 
     */
    private Channel popToBeDownloadChannel() {
        Channel channel;
        synchronized (downloadObject) {
            if (m_toBeDownloadChan != null && !m_toBeDownloadChan.isEmpty()) {
                // Takes from the front, so channels are handled in the order they were queued.
                channel = m_toBeDownloadChan.remove(0);
            } else
                channel = null;
        }
        return channel;
    }

    /**
     * clean to-be-download channel list
     */
    private void cleanToBeDownloadChannel() {
        synchronized (downloadObject) {
            if (m_toBeDownloadChan != null) {
                m_toBeDownloadChan.clear();
                // The list is set to null, and addToBeDownloadChannel creates a new one on the
                // next add.
                m_toBeDownloadChan = null;
            }

        }

    }

    /*
     * ConfigurationChanged
     * 
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the sizes for the new screen shape, then applies the new column count.
        calculateSize();
        rssfeedsview.setNumColumns(columnNum);
        rssfeedsview.invalidate();

    }

    /**
     * Check network connection
     * 
     * @return true if an active network is connected
     */
    public boolean isNetworkAvailable() {
        boolean available = false;

        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Reports false when the service is unavailable or there is no active connected network.
        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                available = true;
            }
        }

        return available;
    }
}
