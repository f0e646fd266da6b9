/*
 * Feeds a list of MenuItem entries to a list view, showing each as an icon and a label inflated
 * from menuitems_lv_item. Views are recycled through a ViewHolder stored in the row's tag, so each
 * row's children are looked up only once. A null list counts as empty.
 */
package com.calletor.photopoi.menu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calletor.photopoi.R;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {

	private Activity activity;
	private Context context;
	private LayoutInflater inflater;
	private List<MenuItem>	items;

	public MenuAdapter(Activity act, ArrayList<MenuItem> items) {
		activity = act;
		context = act;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
	}

	@Override
	public int getCount() {
		return this.items == null ? 0 : this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items == null ? null : this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the item itself, not from its position.
		return this.items == null ? 0 : this.items.get(position).getId();
	}

	private class ViewHolder {
        LinearLayout root;
        ImageView icon;
        TextView label;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A fresh row is inflated and its children are cached in a holder. A recycled row reuses
		// the holder saved in its tag, so that tag must always be a ViewHolder.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.menuitems_lv_item, null);

			holder = new ViewHolder();
			holder.root = (LinearLayout) convertView.findViewById(R.id.ll_root);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_menu_item);
            holder.label = (TextView) convertView.findViewById(R.id.tv_menu_item);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		int resid = items.get(position).getIconResId();
        Resources res = context.getResources();
        Drawable drawable = res.getDrawable(resid);
		// View.setBackground exists only from API 16, so older devices use setBackgroundDrawable;
		// the icon is set as the background, not as the image source.
		if (Build.VERSION.SDK_INT < 16) {
			holder.icon.setBackgroundDrawable(drawable);
		} else {
			holder.icon.setBackground(drawable);
		}
        String labelStr = items.get(position).getLabel();
		holder.label.setText(labelStr);
		return convertView;
	}
}
