/*
 * Builds the add-channel screen as three tabs, each hosting its own activity: the
 * recommended-channel tree, the feed directory search and the single-term search channel. The tabs
 * are added in order, and each one is given a fixed height right after it is added.
 */
package com.jalritro.androidrss;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

public class AddChannelTabActivity extends TabActivity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources(); 
        TabHost tabHost = getTabHost(); 

        // Tab for recommended channels by category
        TabHost.TabSpec byCategorySpec = tabHost.newTabSpec("tab1");
        // setting Title for the Tab
        byCategorySpec.setIndicator(resources.getString(R.string.by_category));
        Intent byCategoryIntent = new Intent(this, ChannelTreeViewList.class);
        byCategorySpec.setContent(byCategoryIntent);

        // Tab for search
        TabHost.TabSpec searchSpec = tabHost.newTabSpec("tab2");
        searchSpec.setIndicator(resources.getString(R.string.search));
        Intent searchIntent = new Intent(this, AddChannelBySearch.class);
        searchSpec.setContent(searchIntent);

        // Tab for Baidu search
        TabHost.TabSpec baiduSearchSpec = tabHost.newTabSpec("tab3");
        baiduSearchSpec.setIndicator(resources.getString(R.string.baidu_search));
        Intent baiduSearchIntent = new Intent(this, AddBaiduSearchChannel.class);
        baiduSearchSpec.setContent(baiduSearchIntent);

        // Adding all TabSpec to TabHost
        tabHost.addTab(byCategorySpec);
        // getChildAt(i) only finds a tab indicator once addTab has created it, so each height of
        // 60 pixels is set directly after its own addTab call.
        tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = 60;
        tabHost.addTab(searchSpec);
        tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = 60;
        tabHost.addTab(baiduSearchSpec);
        tabHost.getTabWidget().getChildAt(2).getLayoutParams().height = 60;
        
        // The result is set to RESULT_OK at creation, so a calling activity receives OK when this
        // screen closes unless a later call changes it.
        this.setResult(RESULT_OK);
	}
}
