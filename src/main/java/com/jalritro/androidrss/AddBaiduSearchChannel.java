/*
 * Lets the user type a search term and subscribes to a new RSS channel titled with that term,
 * whose feed url a Util helper builds from the term. Pressing OK either adds the channel through
 * SharedData and closes the screen, or shows a warning and puts focus back on the text field. The
 * field's focus listener shows the soft keyboard when the field gains focus and hides it when
 * focus leaves, so refocusing after a warning also brings the keyboard back.
 */
package com.jalritro.androidrss;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.galrotec.Channel;
import com.galrotec.android.AndroidUtil;
import com.galrotec.android.SharedData;
import com.galrotec.util.Util;

public class AddBaiduSearchChannel extends Activity {

	Resources resources = null;
	
	private String searchValue = null;
	
    EditText searchText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        
        setContentView(R.layout.add_baidu_search);
        Button btOK = (Button) findViewById(R.id.btAddOK);
        // The listener reads searchText, which is assigned only further down; this works because a
        // click can only arrive after onCreate has returned.
        btOK.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				searchValue = searchText.getText().toString();
				if(searchValue != null && !"".equals(searchValue)) {
					Channel channel = new Channel();
					channel.setTitle(searchValue);
					channel.setXmlUrl(Util.generateBaiDuSearch(searchValue));
					channel.setType(Channel.CHANNEL_RSS);
					boolean result = SharedData.addChannel(channel);
					// A false result from SharedData.addChannel is reported as an existing
					// channel, with the term appended to the warning text, and the screen stays
					// open for another try.
					if(!result) {
						String msg = resources.getString(R.string.warning_channel_exist) + searchValue;
						AndroidUtil.showToastMessage(AddBaiduSearchChannel.this, msg);
						searchText.setFocusableInTouchMode(true);
			        	searchText.requestFocus();
					}
					else {
						finish();
					}
				} else {
					AndroidUtil.showToastMessage(AddBaiduSearchChannel.this, resources.getString(R.string.warning_no_value));
					searchText.setFocusableInTouchMode(true);
		        	searchText.requestFocus();
				} 
			}
		});

        searchText = (EditText) findViewById(R.id.searchText);
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	  public void onFocusChange(View v, boolean hasFocus) {
        		  if (v == searchText) {
        			  InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        			  if(hasFocus) {
        			  		// The keyboard is toggled on only when the input method manager
        			  		// reports itself inactive, so an already active keyboard is not
        			  		// toggled off.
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
