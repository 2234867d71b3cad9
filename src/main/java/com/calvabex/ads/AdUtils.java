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
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler.NewsSection;

/**
 * Places the section's banner ad in a screen's adContainer and opens the full-page ad after every
 * photos_per_ad pages viewed.
 */
public class AdUtils
{
	/** Rewrites an ad code before it is stored (set by the app, e.g. to add targeting). */
	public interface AdCodeProcessor
	{
		String execute(String adCode);
	}

	private static int sViewsSinceFullPageAd = 0;

	public static void loadBannerAd(Activity activity, NewsSection section)
	{
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.adContainer);
		if (container == null)
			return;
		// An empty container stays in the layout (other views are placed above it) with no height.
		container.removeAllViews();

		ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(activity);
		if (appPrefs.useDfpAds())
		{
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
			int height = appPrefs.getBannerAdHeight() > 0 ? appPrefs.getBannerAdHeight() : 50;
			container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, activity.getResources().getDisplayMetrics())));
			webView.loadUrl("file://" + path);
		}
	}

	public static void showFullPageAdIfRequired(Activity activity, NewsSection section)
	{
		ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(activity);
		int pagesPerAd = appPrefs.getPhotosPerAd();
		if (pagesPerAd <= 0 || ++sViewsSinceFullPageAd < pagesPerAd)
			return;
		sViewsSinceFullPageAd = 0;

		Intent intent = new Intent(activity, FullPageAd.class);
		boolean sectionHasAds = section != null && !TextUtils.isEmpty(section.mDfpFullPageAdPortrait);
		intent.putExtra("AdCodePortrait", sectionHasAds ? section.mDfpFullPageAdPortrait : appPrefs.getDfpFullPageAdPortrait());
		intent.putExtra("AdCodeLandscape", sectionHasAds ? section.mDfpFullPageAdLandscape : appPrefs.getDfpFullPageAdLandscape());
		activity.startActivity(intent);
	}
}
