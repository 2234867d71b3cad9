package com.calvabex.ads;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.calvabex.activity.MediaViewer;
import com.calvabex.activity.RateLike;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler.NewsSection;

/**
 * Places the section's banner ad in a screen's adContainer and opens the full-page ad as often as
 * photos_per_ad and videos_per_ad say.
 */
public class AdUtils
{
	/** Rewrites an ad code before it is stored (set by the app, e.g. to add targeting). */
	public interface AdCodeProcessor
	{
		String execute(String adCode);
	}

	/** May be called from a worker thread (SectionFront does): the views are made on the UI thread. */
	public static void loadBannerAd(final Activity activity, final NewsSection section)
	{
		// Views may only be made and added on the UI thread, so the work is posted there from
		// whatever thread calls this.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				showBannerAd(activity, section);
			}
		});
	}

	private static void showBannerAd(Activity activity, NewsSection section)
	{
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.adContainer);
		if (container == null)
			return;
		// An empty container stays in the layout (other views are placed above it) with no height.
		container.removeAllViews();

		ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(activity);
		if (appPrefs.useDfpAds())
		{
			// The section's own ad unit comes first. With no section, or an empty unit, the
			// app-wide unit is used.
			String adUnit = section != null && !TextUtils.isEmpty(section.mDfpBannerAd) ? section.mDfpBannerAd : appPrefs.getDfpBannerAd();
			if (TextUtils.isEmpty(adUnit))
				return;
			AdView adView = new AdView(activity);
			adView.setAdUnitId(adUnit);
			adView.setAdSize(new AdSize(320, 50));
			container.addView(adView);
			adView.loadAd(new AdRequest.Builder().build());
		}
		else
		{
			String path = appPrefs.getBannerAdHTMLPath();
			if (TextUtils.isEmpty(path))
				return;
			WebView webView = new WebView(activity);
			webView.getSettings().setJavaScriptEnabled(true);
			// A missing or non-positive height falls back to 50 dp. For example, 90 becomes 90 dp,
			// which is 270 px at density 3.
			int height = appPrefs.getBannerAdHeight() > 0 ? appPrefs.getBannerAdHeight() : 50;
			container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, activity.getResources().getDisplayMetrics())));
			webView.loadUrl("file://" + path);
		}
	}

	/** Views (stories or videos) after which the rating prompt is shown, once. */
	static final int RATE_PROMPT_VIEWS = 10;

	/**
	 * Counts one page view: MediaViewer's pages (a story's videos and photos) as video views against
	 * videos_per_ad, the story and photo pages as story views against photos_per_ad. The counts are kept
	 * in UserPrefs, so the ad shows on every Nth view across launches; the rating prompt shows when
	 * either count reaches RATE_PROMPT_VIEWS.
	 */
	public static void showFullPageAdIfRequired(Activity activity, NewsSection section)
	{
		ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(activity);
		ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(activity);
		boolean isVideo = activity instanceof MediaViewer;
		// The count is read, raised and stored before any check, so every call counts once even
		// when neither an ad nor the prompt follows.
		int views = 1 + (isVideo ? userPrefs.getVideoViewCount() : userPrefs.getStoryViewCount());
		if (isVideo)
			userPrefs.setVideoViewCount(views);
		else
			userPrefs.setStoryViewCount(views);
		// Equality, not >=, means each count raises the prompt on its tenth view and not on later
		// ones. The story and video counts each reach 10 separately.
		if (views == RATE_PROMPT_VIEWS)
			new RateLike().show(activity.getFragmentManager(), "RateLike");

		int viewsPerAd = isVideo ? appPrefs.getVideosPerAd() : appPrefs.getPhotosPerAd();
		// Zero or a negative value turns the ad off and avoids a division by zero. With 5, views
		// 5, 10 and 15 show the ad.
		if (viewsPerAd <= 0 || views % viewsPerAd != 0)
			return;

		Intent intent = new Intent(activity, FullPageAd.class);
		// The portrait code alone decides where both codes come from, so a section's portrait code
		// is never paired with the app's landscape one.
		boolean sectionHasAds = section != null && !TextUtils.isEmpty(section.mDfpFullPageAdPortrait);
		intent.putExtra("AdCodePortrait", sectionHasAds ? section.mDfpFullPageAdPortrait : appPrefs.getDfpFullPageAdPortrait());
		intent.putExtra("AdCodeLandscape", sectionHasAds ? section.mDfpFullPageAdLandscape : appPrefs.getDfpFullPageAdLandscape());
		activity.startActivity(intent);
	}
}
