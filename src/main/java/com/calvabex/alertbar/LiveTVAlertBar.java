/*
 * Shows a live TV alert bar whose factory returns null when no live video URL is configured. The
 * updater task registered by getInstance calls updateLiveTVAlertBar, which skips runs within
 * UPDATE_INTERVAL of the last show, fetches the live feed on a background thread and stores its
 * URL, title and share URL in fields. On the UI thread the bar is shown and started when a stream
 * URL exists, or reported GONE to the visibility listener otherwise. Tapping the bar opens
 * VideoViewer with those stored values as extras.
 */
package com.calvabex.alertbar;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calvabex.activity.VideoViewer;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;

import java.util.Date;
import java.util.TimerTask;

public class LiveTVAlertBar extends BaseAlertBar implements View.OnClickListener {
	private static LiveTVAlertBar liveTVAlertBar = null;
	private String liveTVStreamingUrl = null;
	private String title = null;
	private String sharingUrl = null;
	private boolean isPaid = false;
	/*
	 * Private constructor to prevent outside instantiation
	 */
	private LiveTVAlertBar(Activity parentActivity, int resId) {
		super(parentActivity, resId);
	}
	
	/*
	 * Only one instance of LiveTVAlertBar should be created per
	 * activity life time.
	 */
	public static LiveTVAlertBar getInstance(Activity parentActivity, int resId) {
		// A new bar is built for a different activity; if the URL is missing, null is returned and
		// the previous bar stays in the static field.
		if(liveTVAlertBar == null || liveTVAlertBar.parent != parentActivity){
			ConfigPrefs.AppPrefs app = new ConfigPrefs.AppPrefs(parentActivity);
			String liveTVUrl = app.getLiveVideoUrl();
			if(TextUtils.isEmpty(liveTVUrl)){
				// no live tv url found.
				return null;
			}
			liveTVAlertBar = new LiveTVAlertBar(parentActivity, resId);
			
			TimerTask updaterTask = new TimerTask() {

				@Override
				public void run() {
					if (liveTVAlertBar != null) {
						liveTVAlertBar.updateLiveTVAlertBar();
					}
				}

			};
			liveTVAlertBar.setUpdaterTask(updaterTask);
		}
		
		return liveTVAlertBar;
	}
	
	@Override
	public void show() {
		// The bar's root view is wired to this object; onClick then filters on its id.
		parent.findViewById(alertBarResId).setOnClickListener(this);
		
		TextView tvSectionTitle = (TextView) parent.findViewById(android.R.id.title);
		// The title comes from the last fetch, so show must follow updateLiveTVAlertBar's field
		// updates.
		tvSectionTitle.setText(title);
		super.show();
	}
	
	
	private void updateLiveTVAlertBar() {
		if(isUpdating){
			// already updating.
			return;
		}
		
		// No closed-by-user exception here, unlike the breaking-news bar: once shown, the feed is
		// refetched only after the interval.
		if(lastUpdatedTimestamp > 0){
			// check if its time to update the live tv feed
			long now = new Date().getTime();
			if(lastUpdatedTimestamp + UPDATE_INTERVAL > now){
				return;
			}
		}
		
		Log.w("", "Checking live tv feed...");
		new Thread() {
			@Override
			public void run() {
				isUpdating = true;
				try {
					Activity parentActivity = getParent();
					ContentTable.ContentItem content = NetworkHelper.getLiveTVFeed(parentActivity);
					// Reset before each fetch so a null feed hides the bar instead of reusing an
					// old stream; title and share URL keep their previous values.
					liveTVStreamingUrl = null;
					
					if(content != null){
						liveTVStreamingUrl = content.getUri();
						title = content.getTitle();
						sharingUrl = content.getShareUrl();
						isPaid = content.isPaid();
					}
					
					parentActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
						
							try {
								if(!TextUtils.isEmpty(liveTVStreamingUrl)){
									show();
									startAlertBar();
									// Stamped only when a stream is shown, so failed or empty
									// fetches retry on the next tick.
									lastUpdatedTimestamp = new Date().getTime();
								} else {
									if(onVisibilityChangedListener != null){
										onVisibilityChangedListener.onVisibilityChanged(liveTVAlertBar, View.GONE);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					isUpdating = false;
				}

			}
		}.start();
	}


	@Override
	public void onClick(View v) {
		
		if(v.getId() == alertBarResId){
			ConfigPrefs.AppPrefs prefs = new ConfigPrefs.AppPrefs(parent);
			String preRollAd = prefs.getLiveVideoPrerollAd();
			Intent i = new Intent(parent, VideoViewer.class);
			i.putExtra("isLiveVideo", true);
			i.putExtra("section_label", "Live TV");
			i.putExtra("preroll_ad_url", preRollAd);
			i.putExtra("video_title", title);
			i.putExtra("video_url", liveTVStreamingUrl);
			i.putExtra("share_url", sharingUrl);
			i.putExtra("media_type", "video");
			parent.startActivity(i);
			parent.overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);
		}
		
	}
	
	@Override
	public void destroy() {
		// Clears only the static reference, making the registered updater task a no-op.
		liveTVAlertBar = null;
	}
	
}
