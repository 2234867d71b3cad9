package com.calvabex.shareintentutils;

/**
 * One row of the share picker: an installed app that takes a text/plain send.
 */
public class App {

	private String mTitle;
	/**
	 * This is the key AppListAdapter uses to look up the row's icon.
	 */
	private String mPackageName;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}
}
