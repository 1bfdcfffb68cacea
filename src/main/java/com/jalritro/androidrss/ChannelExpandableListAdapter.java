/*
 * Feeds an expandable list of recommended channels, with folder channels as group rows and their
 * leaf channels as child rows that carry a checkbox. The selected url set is supplied by the
 * caller and changed in place, so the caller sees each check and uncheck. The adapter also records
 * which channels were checked or unchecked in addedChannels and removedChannels, for the caller to
 * apply later.
 */
package com.jalritro.androidrss;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrotec.Channel;

import java.util.HashSet;
import java.util.Set;

public class ChannelExpandableListAdapter extends BaseExpandableListAdapter {

	private final LayoutInflater layoutInflater;
	
	private Channel[] groupChannels = null;
	/**
	 * Indexed as channelChildren[groupPosition][childPosition], parallel to groupChannels; an
	 * entry may be null for a group without children.
	 */
	private Channel[][] channelChildren = null;
	
	private final Set<String> selected;
	private final Set<Channel> addedChannels = new HashSet<Channel>();
	private final Set<Channel> removedChannels = new HashSet<Channel>();
	private Activity activity = null;
	
	public ChannelExpandableListAdapter(final Activity activity, final Set<String> selected, Channel[] groupChannels, Channel[][] channelChildren) {
		layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.selected = selected;
		this.activity = activity;
		this.groupChannels = groupChannels;
		this.channelChildren = channelChildren;
	}	
	
	private final CompoundButton.OnCheckedChangeListener onCheckedChange = 
		new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 	Channel channel = (Channel) buttonView.getTag();
				 	changeSelected(isChecked, channel);
			}
		}; 
	/**
	 * Moves the channel between the two change sets, so it sits in at most one of them: checking
	 * then unchecking an unsubscribed channel leaves it in removedChannels only, and
	 * ChannelTreeViewList.removeChannel then finds no match and counts nothing. The selected set
	 * is keyed by the xml url, not by the channel object.
	 */
	private void changeSelected(boolean isChecked, Channel channel) {
	        if (isChecked) { 
	        	selected.add(channel.getXmlUrl());
	        	removedChannels.remove(channel);
	        	addedChannels.add(channel);
	        } else { 
	        	addedChannels.remove(channel);
	        	removedChannels.add(channel);
	        	selected.remove(channel.getXmlUrl());
	        } 
	    } 
	
	public Object getChild(int groupPosition, int childPosition) {
		return channelChildren[groupPosition][childPosition];
	}

	/**
	 * Ids are the plain positions, so a child id is unique only within its group.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public int getChildrenCount(int groupPosition) {
		// Groups without leaf channels are stored as null
		if (channelChildren[groupPosition] == null) {
			return 0;
		}
		return channelChildren[groupPosition].length;
	}
	
	public TextView getGenericView() {
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		TextView textView = new TextView(activity);
        textView.setLayoutParams(lp);
        // Center the text vertically
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Set the text starting position
        textView.setPadding(48, 6, 0, 6);
        textView.setTextSize(20);
        return textView;
    }
	
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so a fresh checkbox
		// starts unchecked and only needs checking for selected urls.
		convertView = layoutInflater.inflate(R.layout.channel_list_item, null);
		LinearLayout viewLayout = (LinearLayout) convertView;
		TextView descriptionView = (TextView)viewLayout.findViewById(R.id.channel_list_item_description);
		Channel channel = (Channel)getChild(groupPosition, childPosition);
        descriptionView.setText(channel.getTitle());
        
        CheckBox box = (CheckBox)viewLayout.findViewById(R.id.channel_list_checkbox);
        box.setTag(channel);
        if (selected.contains(channelChildren[groupPosition][childPosition].getXmlUrl())) {
        	box.setChecked(true);
        }
        // The listener is attached after setChecked, so restoring the checked state of a row does
        // not itself record the channel as added.
        box.setOnCheckedChangeListener(onCheckedChange);
        return viewLayout;
	}

	public Object getGroup(int groupPosition) {
		return groupChannels[groupPosition];
	}

	public int getGroupCount() {
		return groupChannels.length;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
		// Be sure for each visible item we create a new TextView
		TextView textView = getGenericView();
        textView.setText(((Channel)getGroup(groupPosition)).getTitle());
        return textView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public boolean hasStableIds() {
		return true;
	}

	public Set<String> getSelected() {
		return selected;
	}

	public Set<Channel> getAddedChannels() {
		return addedChannels;
	}

	public Set<Channel> getRemovedChannels() {
		return removedChannels;
	}
}
