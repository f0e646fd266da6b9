/*
 * Adapts category titles and a title-to-items map to an expandable list: group rows show a bold
 * title, and child rows show an icon and a title. Every child lookup goes from the group position
 * to its title in groups and then into childrenMap, so each title must be a key there. Rows are
 * inflated only when the list passes no view to reuse.
 */
package com.calletor.photopoi.promote;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calletor.photopoi.R;

import java.util.HashMap;
import java.util.List;

public class PromoteListAdapter extends BaseExpandableListAdapter {
	
	private Context context;
	private List<String> groups;
	private HashMap<String,List<PromoteItem>> childrenMap;
	
	public PromoteListAdapter(Context context, List<String> groups,
			HashMap<String,List<PromoteItem>> childrenMap) {
		this.context = context;
		this.groups = groups;
		this.childrenMap = childrenMap;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this.childrenMap.get(groups.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids repeat across groups, since child 0 of every group gets 0; hasStableIds reports
		// false to match.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		PromoteItem item = (PromoteItem)getChild(groupPosition, childPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Recycled views skip inflation, but the icon and text are set again below every time,
			// so nothing from a previous row carries over.
			convertView = inflater.inflate(R.layout.explv_promote_list_item, null);
		}
		// find views
		ImageView iv = (ImageView) convertView.findViewById(R.id.iv_list_item);
		TextView tv = (TextView) convertView.findViewById(R.id.tv_list_item);
		
		// The icon resource id comes from the PromoteItem, and an item never given an icon still
		// has 0, which does not resolve to a drawable.
		Drawable d = context.getResources().getDrawable(item.getIconRes());
		iv.setImageDrawable(d);
		tv.setText(item.getTitle());
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.childrenMap.get(groups.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		String groupName = (String) getGroup(groupPosition);
		if (convertView == null) {
            //if it is not recycled, inflate a new one
			LayoutInflater inflater = (LayoutInflater)context
					.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.explv_promote_list_group, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tv_list_group);
		// A null typeface with BOLD gives the default font family in bold.
		tv.setTypeface(null, Typeface.BOLD);
		tv.setText(groupName);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets child rows take clicks, which PromoteDialog's child-click listener
		// needs.
		return true;
	}

}
