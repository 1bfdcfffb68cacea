/*
 * Shows the recommended channels from the recommend.opml asset as an expandable tree and applies
 * the user's check changes to the subscribed channels. onCreate parses the asset, keeps the folder
 * channels as groups with their leaf children, and marks every already subscribed url as selected
 * in a set shared with ChannelExpandableListAdapter. The OK button removes the unchecked channels
 * and adds the checked ones through SharedData, clears both change sets, reports the counts and
 * closes the screen.
 */
package com.jalritro.androidrss;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.galrotec.Channel;
import com.galrotec.ChannelsModel;
import com.galrotec.android.AndroidUtil;
import com.galrotec.android.SharedData;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class ChannelTreeViewList extends Activity {
	
	ChannelExpandableListAdapter mAdapter;
	ExpandableListView channelTreeView;
	
	/**
	 * Passed to the adapter as the same instance, so the adapter's checkbox changes update this
	 * set directly.
	 */
	private final Set<String> selected = new HashSet<String>();
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.channel_tree_view);
        Button btOK = (Button) findViewById(R.id.btOK);
        btOK.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Only successful operations are counted: a removal counts when at least one
				// subscribed channel has that url, and an addition counts when
				// SharedData.addChannel returns true.
				int removedCount = 0;
				int addedCount = 0;
				if(mAdapter.getRemovedChannels() != null) {
					Iterator<Channel> iterator = mAdapter.getRemovedChannels().iterator();
					while(iterator.hasNext()) {
						Channel channel = iterator.next();
						boolean result = removeChannel(channel);
						if(result) removedCount++;
					}
					mAdapter.getRemovedChannels().clear();
				}
				
				if(mAdapter.getAddedChannels() != null) {
					Iterator<Channel> iterator = mAdapter.getAddedChannels().iterator();
					while(iterator.hasNext()) {
						Channel channel = iterator.next();
						boolean result = SharedData.addChannel(channel);
						if(result) addedCount++;
					}
					mAdapter.getAddedChannels().clear();
				}
				
				// With no change the message says so; otherwise it reports both counts on two
				// lines, for example 2 added and 0 removed.
				if(removedCount == 0 && addedCount == 0) {
					AndroidUtil.showToastMessage(ChannelTreeViewList.this, 
							getResources().getString(R.string.msg_process_recommend_no));
				} else {
					StringBuffer msg = new StringBuffer();
					msg.append(getResources().getString(R.string.msg_process_recommend_add))
						.append(addedCount).append("\n");
					msg.append(getResources().getString(R.string.msg_process_recommend_remove))
						.append(removedCount);
					AndroidUtil.showToastMessage(ChannelTreeViewList.this, msg.toString());
				}
				ChannelTreeViewList.this.finish();
			}
		});
        
        try {
        	Resources resources = getResources();
        	AssetManager assets = getAssets();
        	InputStream istream = assets.open("recommend.opml");
			ChannelsModel channelsModel = new ChannelsModel(istream);
			
			// The stream is closed as soon as the model is built; any exception during loading
			// skips the rest of the setup and is only printed.
			istream.close();
			
			// Keep only root channels of type 0
			Vector<Channel> rootChannels = channelsModel.getChannels();
			Iterator<Channel> it = rootChannels.iterator();
			while(it.hasNext()) {
				Channel channel = it.next();
				if(channel.getType() != Channel.CHANNEL_FOLDER) {
					it.remove();
				}
			}
			
		    // Group i's children are at channelChildren[i]. A group with no leaf children keeps a
		    // null entry, which the adapter counts as zero children.
		    Channel[] channelGroups = rootChannels.toArray(new Channel[0]);
		    Channel[][] channelChildren = new Channel[channelGroups.length][];
		    for(int i = 0; i < channelGroups.length; i++) {
		    	Vector<Channel> childrenChannels = channelGroups[i].getLeafChildChannels();
		    	if(childrenChannels != null) {
		    		channelChildren[i] = childrenChannels.toArray(new Channel[0]);
		    	} else {
		    		channelChildren[i] = null;
				}
		    }
		    
			// Mark the already subscribed channels as selected
		    Vector<Channel> allChannels = SharedData.getChannelsModel().getAllChannels();
			it = allChannels.iterator();
			while(it.hasNext()) {
				Channel channel = it.next();
				selected.add(channel.getXmlUrl());
			}
		    
		    mAdapter = new ChannelExpandableListAdapter(this, selected, channelGroups, channelChildren);
		    
		    channelTreeView = (ExpandableListView) findViewById(R.id.channelExpandableListView);
		    channelTreeView.setAdapter(mAdapter); 
		    // Adjust top folder expander icon
		    Drawable icon = resources.getDrawable(R.drawable.expander_group);
		    channelTreeView.setGroupIndicator(icon);
		    
        } catch (Exception e) {
			e.printStackTrace();
		}
    }

   
    @Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Removes every subscribed channel whose url equals the given channel's, because
	 * findChannelsByUrl can return several; returns false for null or when none matches.
	 */
	protected boolean removeChannel(Channel channel) {
		boolean result = false;
		if(channel != null) {
			Vector<Channel> channels = SharedData.getChannelsModel().findChannelsByUrl(channel.getXmlUrl());
			if(channels != null && channels.size() > 0) {
				for(int i = 0; i < channels.size(); i++) {
					SharedData.getChannelsModel().removeChannel(channels.get(i));
				}
				result = true;
			}
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
