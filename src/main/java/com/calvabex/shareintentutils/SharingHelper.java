/*
 * Shows a small dialog listing the installed apps, from a fixed and ordered set of packages, that
 * accept a plain-text ACTION_SEND, and then sends a prepared text about the story to the app the
 * user picks. getSharingChoice gets App entries from loadInstalledApps, hands them to the shared
 * mAppListAdapter and starts LoadIconsTask, which adds icons in the background and refreshes the
 * list when it finishes. Tapping a row dismisses the dialog and calls sendToShareIntent. The one
 * special-cased package must first pass isTwitterLoggedIn. sendToShareIntent builds the message on
 * a new thread from the title and URL given to the constructor.
 */
package com.calvabex.shareintentutils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SharingHelper {

	private final Activity mActivity;
	private final String mStoryTitle;
	private final String mShareUrl;
	/**
	 * Shared by the dialog and LoadIconsTask; it is assigned in getSharingChoice before the task
	 * starts, and the task writes icons into it.
	 */
	private AppListAdapter mAppListAdapter;

	public SharingHelper(Activity activity, String title, String url) {
		mActivity = activity;
		mStoryTitle = title;
		mShareUrl = url;
	}

	public void getSharingChoice() {
		try {
			final Dialog choiceDialog = new Dialog(mActivity);
			choiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			Window window = choiceDialog.getWindow();
			// The dialog's vertical offset is the bottom edge of the view with id back, in pixels.
			// If that view is absent, the call throws and the outer catch ends the method without
			// showing anything.
			int y = mActivity.findViewById(R.id.back).getBottom();
			LayoutParams lp = window.getAttributes();
			lp.y = y;
			// A zero dim amount leaves the activity behind the dialog undimmed.
			lp.dimAmount = 0.0f;
			lp.windowAnimations = android.R.anim.fade_in;
			window.setAttributes(lp);

			choiceDialog.setContentView(R.layout.custom_sharing_dialog);

			ListView appsList = (ListView) choiceDialog
					.findViewById(R.id.custom_share_list);

			// A null result makes the toArray call below throw, and the catch then abandons the
			// dialog.
			List<App> apps = loadInstalledApps();

			mAppListAdapter = new AppListAdapter(mActivity);
			mAppListAdapter.setListItems(apps);
			appsList.setAdapter(mAppListAdapter);

			// Rows are bound before this, so titles show at once and icons appear when
			// onPostExecute refreshes the adapter.
			new LoadIconsTask().execute(apps.toArray(new App[] {}));

			appsList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					App app = (App) parent.getItemAtPosition(position);
					// Both branches dismiss the dialog first. Only the special-cased package needs
					// a matching account; without one, the user gets a toast and nothing is sent.
					if (app.getPackageName().equals("com.twitter.android")) {
						choiceDialog.dismiss();
						if (isTwitterLoggedIn()) {
							sendToShareIntent(app.getPackageName());
						} else {
							Toast.makeText(mActivity,
									"Please Sign In to Twitter account using native app.", Toast.LENGTH_SHORT).show();
						}
					} else {
						choiceDialog.dismiss();
						sendToShareIntent(app.getPackageName());
					}
				}

			});
			choiceDialog.getWindow().getAttributes().windowAnimations = R.style.GrowDialog;
			choiceDialog.show();
			choiceDialog.setCancelable(true);
			choiceDialog.setCanceledOnTouchOutside(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true at the first account whose type contains the package string as a substring.
	 * Returns false when no account matches or when the account query throws.
	 */
	protected boolean isTwitterLoggedIn() {
		boolean twitterLoggedIn = false;
		try {
			final AccountManager am = AccountManager.get(mActivity);
			final Account[] accounts = am.getAccounts();

			for (Account account : accounts) {
				if (account.type.contains("com.twitter.android")) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return twitterLoggedIn;
	}

	/**
	 * Each call starts its own thread, so the preference reads and the createShortUrl call stay
	 * off the calling thread.
	 */
	protected void sendToShareIntent(final String packageName) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					AppPrefs appPrefs = new AppPrefs(mActivity);
					String paperName = appPrefs.getPaperName();

					// The stored title stays whole; each share strips and cuts its own copy.
					String storyTitle = Utils.stripHTMLTags(mStoryTitle);
					String storyUrl = mShareUrl;

					if (!storyUrl.startsWith("http://")
							&& !storyUrl.startsWith("https://")) {
						storyUrl = "http://" + storyUrl;
					}

					String msgText;
					if (packageName.equals("com.twitter.android")) {
						// A 100-character title becomes its first 80 characters plus "...", which
						// is 83 characters; titles of 80 or fewer are kept whole.
						if (storyTitle.length() > 80) {
							storyTitle = storyTitle.substring(0, 80) + "...";
						}

						String twContact = "";
						String twitterHandleStr = appPrefs.getTwitterHandle();
						if (twitterHandleStr != null
								&& !twitterHandleStr.equals("")) {
							twContact = twitterHandleStr;
						}
						String shortUrl = NetworkHelper.createShortUrl(storyUrl);
						// When shortening returns null, the full URL is kept. The message is
						// title, URL and handle joined by spaces, so an empty handle leaves a
						// trailing space.
						if (shortUrl != null) storyUrl = shortUrl;
						msgText = storyTitle + " " + storyUrl + " "
								+ twContact;
					} else {
						msgText = "Title:\n" + storyTitle + "\n\n" + "Link:\n"
								+ storyUrl + "\n\n" + "(Sent from " + paperName
								+ ")";
					}

					Intent targetedShareIntent = new Intent(
							Intent.ACTION_SEND);
					targetedShareIntent.setType("text/plain");

					// Only the two mail packages get a subject built from the paper name; every
					// package gets the same EXTRA_TEXT.
					if (StringUtils.equals(packageName,
							"com.android.email") || StringUtils.equals(
							packageName, "com.google.android.gm")) {
						targetedShareIntent
								.putExtra(Intent.EXTRA_SUBJECT, "Article from "
										+ paperName);
						targetedShareIntent
								.putExtra(Intent.EXTRA_TEXT, msgText);
					} else {
						targetedShareIntent
								.putExtra(Intent.EXTRA_TEXT, msgText);
					}
					// Restricting the intent to the chosen package sends it straight to that app
					// instead of opening a chooser.
					targetedShareIntent.setPackage(packageName);
					mActivity.startActivity(targetedShareIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * The outer loop walks the fixed array, so the dialog order follows the array, not the query
	 * result. break keeps one entry per package even if it has several share activities, and
	 * packages with no matching activity are skipped.
	 */
	private List<App> loadInstalledApps() {
		try {
			List<App> list = new ArrayList<App>();

			String[] appSequenceToDisplay = { "com.facebook.katana",
					"com.twitter.android", "com.google.android.apps.plus",
					"com.android.email", "com.google.android.gm", "com.android.mms",
					"com.ideashower.readitlater.pro", "com.instapaper.android",
					"com.facebook.orca", "com.whatsapp" };

			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			final List<ResolveInfo> resInfo = mActivity.getPackageManager()
					.queryIntentActivities(shareIntent, 0);

			PackageManager packageManager = mActivity.getPackageManager();

			for (String element : appSequenceToDisplay) {
				for (ResolveInfo resolveInfo : resInfo) {
					String packageName = resolveInfo.activityInfo.packageName;
					if (element.equals(packageName)) {
						App app = new App();
						app.setTitle(resolveInfo.activityInfo.loadLabel(
								packageManager).toString());
						app.setPackageName(packageName);
						list.add(app);
						break;
					}
				}
			}

			return list;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return null;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * For each app, looks up the icon of its launch activity. A package with no launch intent, or
	 * whose lookup throws, gets a null icon. The map is passed to the adapter on the background
	 * thread, and the refresh runs in onPostExecute on the UI thread.
	 */
	private class LoadIconsTask extends AsyncTask<App, Void, Void> {

		@Override
		protected Void doInBackground(App... params) {
			Map<String, Drawable> icons = new HashMap<String, Drawable>();
			PackageManager manager = mActivity.getApplicationContext()
					.getPackageManager();
			for (App app : params) {
				String pkgName = app.getPackageName();
				Drawable icon = null;
				try {
					Intent i = manager.getLaunchIntentForPackage(pkgName);
					if (i != null)
						icon = manager.getActivityIcon(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A null icon is still stored, so the map holds a key for every app passed in.
				icons.put(app.getPackageName(), icon);
			}
			mAppListAdapter.setIcons(icons);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mAppListAdapter.notifyDataSetChanged();
		}

	}

}
