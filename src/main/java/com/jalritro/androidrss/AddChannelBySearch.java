/*
 * Searches a remote feed directory for the entered text and lets the user subscribe to any of the
 * returned feeds. The search button starts a background thread running one shared Runnable, which
 * downloads the result page, cuts out each result block with regular expressions and posts the
 * titles and feed urls to UIHandler. The handler swaps them into the list on the UI thread. The OK
 * button then adds each checked result whose url is not yet subscribed to the shared channels
 * model and closes the screen. The busy image is shown when a search starts and hidden by either
 * handler message.
 */
package com.jalritro.androidrss;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.galrotec.Channel;
import com.galrotec.android.AndroidUtil;
import com.galrotec.android.SharedData;
import com.galrotec.util.Util;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddChannelBySearch extends Activity {
	protected static final String SEARCH_URL = "http://www.search4rss.com/search.php?lang=en&q=";
	/**
	 * Both markers are inserted into a regular expression, so RESULT_START keeps its escaped
	 * quotes and equals sign as written; matching is case-insensitive.
	 */
	protected static final String RESULT_START = "div id\\=\\'results\\'";
	protected static final String RESULT_END = "Preview More articles from this Feed";
	
	/**
	 * Message codes UIHandler switches on; UPDATE_UI carries the title and url arrays, while
	 * SEARCH_FAILED carries nothing.
	 */
	private static final int UPDATE_UI = 1;
	private static final int SEARCH_FAILED = 2;
	
	Resources resources = null;
	
	/**
	 * Created with the activity, so the handler is bound to the UI thread's looper and may touch
	 * views when messages arrive from the search thread.
	 */
	private Handler uiHandler = new UIHandler();
	
	private Runnable mSearchChannelTask = null;
    private Thread mSearchChannelThread = null;
	
    
	private String searchValue = null;
	
	/**
	 * Starts as an empty array so the adapter built in onCreate shows zero rows. Titles and urls
	 * are set together on the UI thread, so a list position is the same index in both arrays.
	 */
	private String[] searchChannelTitles = new String[0];
	private String[] searchChannelUrls = null;
	
	ImageView imageUpdating = null;
    EditText searchText = null;

    /**
     * Builds the Runnable once and returns the same object on every later call, so each search
     * thread runs the same task; it reads searchValue from the field, which the click handler sets
     * just before starting the thread.
     */
    protected Runnable getSearchChannelTask() {
    	if(mSearchChannelTask == null) {
    		mSearchChannelTask = new Runnable() {
        	    public void run() {
        	    	try { 
        	          URL url = new URL(SEARCH_URL + URLEncoder.encode(searchValue, "UTF-8"));
        	          URLConnection connection = url.openConnection();
        	          String result = Util.convertStreamToString(connection.getInputStream(), "UTF-8");
        	          // The lazy (.+?) makes each match end at the nearest end marker, so group 2
        	          // is one result block; without the DOTALL flag a block must lie on a single
        	          // line of the page to match.
        	          Pattern p = Pattern.compile( "(?i)("+RESULT_START+")" + "(.+?)" + "("+ RESULT_END + ")");
        	          Matcher m = p.matcher(result);
        	          Vector<String> channelStrs = new Vector<String>();
        	          while (m.find()) { 
        	        	  channelStrs.add(m.group(2));
        	          }
        	          // Each search fills arrays of its own and hands them to the UI thread, also
        	          // when nothing matched, so the list shows the latest search.
        	          String[] titles = new String[channelStrs.size()];
        	          String[] urls = new String[channelStrs.size()];
        	          if(channelStrs.size() > 0) {
        	        	  Iterator<String> it = channelStrs.iterator();
        	        	  int index = 0;
        	        	  // First link of a result holds the title, the second one the feed url
        	        	  p = Pattern.compile("(?i)(<a.*?>)" + "(.+?)" + "(</a>)");
        	        	  while(it.hasNext()) {
        	        		  String channelStr = it.next();
        	        		  m = p.matcher(channelStr);
        	        		  // The first find gives the title with any nested tags stripped and
        	        		  // the second gives the url; a block with fewer than two links leaves
        	        		  // null at its index, so one link yields a title and a null url.
        	        		  if (m.find()) { 
	          	        	  	titles[index] = m.group(2).replaceAll("\\<[^>]*>","");
	          	          	  }
        	        		  if(m.find()) {
        	        			  urls[index] = m.group(2);
        	        		  }
        	        		  index++;
        	        	  }
        	          }
        	          uiHandler.obtainMessage(UPDATE_UI, new String[][] { titles, urls }).sendToTarget();
        	          System.out.println(result);
	          
        	    	} catch (Exception e) {
        	         e.printStackTrace();
        	         uiHandler.sendEmptyMessage(SEARCH_FAILED);
        	       }
              }
          };
    	}
    	return mSearchChannelTask;
    }
    
    private class UIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_UI:
                	// A new adapter is set because the arrays are replaced rather than modified,
                	// and the old adapter still holds the previous titles array.
                	searchChannelTitles = ((String[][]) msg.obj)[0];
                	searchChannelUrls = ((String[][]) msg.obj)[1];
                	ListView searchResultList = (ListView) findViewById(R.id.searchResultList);
                	searchResultList.setAdapter(new ArrayAdapter<String> (AddChannelBySearch.this, 
                			android.R.layout.simple_list_item_multiple_choice, searchChannelTitles) );
                	searchResultList.invalidate();
                	imageUpdating.setVisibility(android.view.View.INVISIBLE);
                    break;
                case SEARCH_FAILED:
                	imageUpdating.setVisibility(android.view.View.INVISIBLE);
                	AndroidUtil.showToastMessage(AddChannelBySearch.this, resources.getString(R.string.warning_no_network));
                    break;
        }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        
        setContentView(R.layout.channeladd);
        
        imageUpdating = (ImageView) findViewById(R.id.imageUpdating);
        imageUpdating.setVisibility(android.view.View.INVISIBLE);
        
        Button btSearch = (Button) findViewById(R.id.btSearch);
        btSearch.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				searchValue = searchText.getText().toString();
				
				// Every click starts a new thread named from a string resource; the busy image
				// becomes visible right after the start, and only the handler hides it again.
				mSearchChannelThread = new Thread(null, getSearchChannelTask(),
		                resources.getString(R.string.search_channel_service));
				mSearchChannelThread.start();
				imageUpdating.setVisibility(android.view.View.VISIBLE);
			}
		});
        
        final ListView searchResultList = (ListView) findViewById(R.id.searchResultList);
        searchResultList.setAdapter(new ArrayAdapter<String> (this, 
    			android.R.layout.simple_list_item_multiple_choice, searchChannelTitles) );
        
        searchResultList.setFocusable(false);
        searchResultList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        
        Button btOK = (Button) findViewById(R.id.btAddOK);
        
        btOK.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Positions from the multiple-choice list index directly into searchChannelTitles
				// and searchChannelUrls, since both arrays came from the same message.
				SparseBooleanArray checkedItems = searchResultList.getCheckedItemPositions();
			    if (checkedItems != null) {
			        final int checkedItemsCount = checkedItems.size();
			        Vector<String> notAddedChannels = new Vector<String>();
			        for (int i = 0; i < checkedItemsCount; i++) {
			            final int position = checkedItems.keyAt(i);
			            final boolean isChecked = checkedItems.valueAt(i);
			            // Results without a parsed url are skipped. A url already in the channels
			            // model is not added again, but its title is collected; for example,
			            // checking results 0 and 2 where only 2 is subscribed adds 0 and lists the
			            // title of 2 in the warning.
			            if (isChecked && searchChannelUrls[position] != null) {
			            	Vector<Channel> existChannels = SharedData.getChannelsModel().findChannelsByUrl(searchChannelUrls[position]);
			            	if(existChannels != null && existChannels.size() > 0)
			            		notAddedChannels.add(searchChannelTitles[position]);
			            	else {
			            		Channel channel = new Channel();
				        	  	channel.setTitle(searchChannelTitles[position]);
				        	  	channel.setXmlUrl(searchChannelUrls[position]); 
				        	  	channel.setType(Channel.CHANNEL_RSS);
				        	  
			            		SharedData.getChannelsModel().addChannel(null,channel);
			            	}
			            }
			        }
			        // The toast lists skipped titles in Vector.toString form, such as [a, b]; if
			        // nothing was skipped, including when nothing was checked, the success message
			        // is shown instead.
			        if(notAddedChannels.size() > 0) {
			        	String msg = resources.getString(R.string.warning_channel_exist) + notAddedChannels.toString();
			        	AndroidUtil.showToastMessage(AddChannelBySearch.this, msg);
			        } else {
			        	AndroidUtil.showToastMessage(AddChannelBySearch.this, resources.getString(R.string.add_channel_succ));
			        }
			        AddChannelBySearch.this.finish();
			    }
			}
		});
        
        searchText = (EditText) findViewById(R.id.searchText);
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	  public void onFocusChange(View v, boolean hasFocus) {
        		  if (v == searchText) {
        			  InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        			  // The keyboard is toggled on only when the input method manager is not
        			  // already active, and it is hidden with the field's window token when focus
        			  // leaves.
        			  if(hasFocus) {
        			  		if(!inputManager.isActive())
        			  			inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
        			  					InputMethodManager.HIDE_NOT_ALWAYS);
        			  } else {
        				  InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	        	  inputMgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        	          }
        		  }        			   
        	  }
        	});
    }
}
