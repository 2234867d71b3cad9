/*
 * Feeds the share picker's list: setListItems supplies the App rows and setIcons a map from
 * package name to icon that can arrive later, the adapter's view being rebuilt as rows are shown.
 * setListItems has to be called before the adapter is attached, since getCount and getView read
 * the list directly.
 */
package com.calvabex.shareintentutils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvabex.mflib_common.R;

import java.util.List;
import java.util.Map;

/**
 * Lists the share picker's apps (share_intent_row), each with its label and, once loaded, its icon.
 */
public class AppListAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<App> mApps;
	/**
	 * Keyed by package name; a null map or a missing entry leaves the row without an image.
	 */
	private Map<String, Drawable> mIcons;

	public AppListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setListItems(List<App> apps) {
		mApps = apps;
	}

	public void setIcons(Map<String, Drawable> icons) {
		mIcons = icons;
	}

	@Override
	public int getCount() {
		return mApps.size();
	}

	@Override
	public Object getItem(int position) {
		return mApps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled; both the title and the image are set on every call, so a reused row
		// never keeps the previous app's icon.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.share_intent_row, parent, false);
		}
		App app = mApps.get(position);
		((TextView) convertView.findViewById(R.id.apptitle)).setText(app.getTitle());
		Drawable icon = mIcons != null ? mIcons.get(app.getPackageName()) : null;
		((ImageView) convertView.findViewById(R.id.appicon)).setImageDrawable(icon);
		return convertView;
	}
}
