/*
 * Builds one merged, sorted feed from several news sections and renders it as list rows. The
 * section ids come from SectionFilter.getUserSectionList. getTimelineContent refreshes stale
 * sections over the network and falls back to the local ContentTable, while
 * getTimelineContentFromCache reads only the database; both drop duplicate items and sort what
 * remains. getTimelineSection turns a JSON string stored in AppPrefs into a NewsSection and keeps
 * it in a static field for later calls. ListArrayAdapter picks one of three row layouts per item
 * (gallery, row with image, row without image) and reuses a recycled view only when its holder's
 * row type matches.
 */
package com.calvabex.timeline;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvabex.activity.PhotoGalleryAdapter;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.JsonParser;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Utils.ViewHolder;
import com.calvabex.utils.Utils.ViewHolder.RowType;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeLine {

	/**
	 * Once set, getTimelineSection returns this object without reading prefs again; nothing in
	 * this class clears it, so later pref changes are not seen while it is held.
	 */
	private static NewsSection timelineNewsSection = null;

	/**
	 * Returns false only when the stored section selection is empty and the default-favorites
	 * query returns null. An empty but non-null vector of defaults still yields true.
	 */
	public static boolean canLoadTimeline(Context context) {
		boolean canLoad = true;
		UserPrefs userPrefs = new UserPrefs(context);
		String selection = userPrefs.getUserSections();

		if (TextUtils.isEmpty(selection)) {
			SectionTable sectionTable = new SectionTable();
			Vector<Integer> sectionIds = sectionTable.getDefaultFavoriteSectionIds();
			if (sectionIds == null) {
				canLoad = false;
			}
		}

		return canLoad;
	}

	public static NewsSection getTimelineSection(Context context) {
		NewsSection newsSection = null;
		// Cached path: prefs and JSON are skipped entirely.
		if (timelineNewsSection != null) {
			newsSection = timelineNewsSection;
		} else {
			AppPrefs appPrefs = new AppPrefs(context);
			String jsonStr = appPrefs.getTimelineJSONString();
			
			// A null or empty string returns null and leaves the cache unset, so the next call
			// tries again.
			if (!TextUtils.isEmpty(jsonStr)) {
				try {

					// Any parse or read failure below is caught and printed, and the method then
					// returns null, because newsSection is only assigned once the section has been
					// fully built.
					JSONObject jsonObject = new JSONObject(jsonStr);
					SectionTable.Section section = JsonParser.readSectionJson(jsonObject);

					// read the appPrefs.
					boolean useDfpAds = appPrefs.useDfpAds();
					// App-wide values, used below wherever the section JSON leaves the matching
					// field empty.
					String dfpBannerAd = appPrefs.getDfpBannerAd();
					String dfpFullPageAdLandscape = appPrefs.getDfpFullPageAdLandscape();
					String dfpFullPageAdPortrait = appPrefs.getDfpFullPageAdPortrait();
					String prerollAdUrl = appPrefs.getPrerollAdUrl();


					timelineNewsSection = new NewsSection();
					timelineNewsSection.mSectionId = section.getSectionId();
					timelineNewsSection.mLabel = section.getSectionLabel();
					timelineNewsSection.mParentLabel = null;
					timelineNewsSection.mAType = section.getSectionAType();
					timelineNewsSection.mSectionType = SectionType.TIMELINE;
					timelineNewsSection.mUrl = null;
					timelineNewsSection.mProductCode = section.getProductCode();
					timelineNewsSection.mUseFeatureStory = false;
					timelineNewsSection.mInlineAdFrequency = section.getInlineAdFrequency();

					// With DFP ads off, these three fields are not assigned here. With them on,
					// each one prefers the section value. For example, an empty section banner id
					// falls back to the app-level dfpBannerAd.
					if (useDfpAds) {
						timelineNewsSection.mDfpBannerAd = section.getDfpBannerAd();
						if (timelineNewsSection.mDfpBannerAd == null || timelineNewsSection.mDfpBannerAd.length() == 0)
							timelineNewsSection.mDfpBannerAd = dfpBannerAd;

						timelineNewsSection.mDfpFullPageAdPortrait = section.getDfpFullPageAdPortrait();
						if (TextUtils.isEmpty(timelineNewsSection.mDfpFullPageAdPortrait))
							timelineNewsSection.mDfpFullPageAdPortrait = dfpFullPageAdPortrait;

						timelineNewsSection.mDfpFullPageAdLandscape = section.getDfpFullPageAdLandscape();
						if (TextUtils.isEmpty(timelineNewsSection.mDfpFullPageAdLandscape))
							timelineNewsSection.mDfpFullPageAdLandscape = dfpFullPageAdLandscape;
					}

					// Unlike the DFP fields, the preroll fallback is applied whether or not DFP
					// ads are enabled.
					timelineNewsSection.mPrerollAdUrl = section.getPrerollAdUrl();
					if (timelineNewsSection.mPrerollAdUrl == null || timelineNewsSection.mPrerollAdUrl.length() == 0) {
						timelineNewsSection.mPrerollAdUrl = prerollAdUrl;
					}

					newsSection = timelineNewsSection;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return newsSection;
	}

	/**
	 * Database-only variant: no network access and no timeline timestamp update. It returns null
	 * when there is no section list, and an empty vector when no section has stored content.
	 */
	public static Vector<ContentItem> getTimelineContentFromCache(Context context) {
		Vector<ContentItem> contentList = new Vector<ContentItem>();
		List<Integer> sectionIdList = SectionFilter.getUserSectionList(context);
		if (sectionIdList == null)
			return null;

		ContentTable dbContent = new ContentTable();

		int size = sectionIdList.size();

		for (int i = 0; i < size; i++) {
			int sectionId = sectionIdList.get(i);
			Vector<ContentItem> tmpList = dbContent.getAllContentList(sectionId, false);
			if (tmpList != null && tmpList.size() > 0) {
				contentList.addAll(tmpList);
			}
		}

		// The LinkedHashSet drops items that are equal under ContentItem's equals/hashCode, such
		// as one article listed in two sections, and keeps the first copy. The sort then applies
		// ContentItem's natural ordering.
		Vector<ContentItem> retList = new Vector<ContentItem>(new LinkedHashSet<ContentItem>(contentList));
		Collections.sort(retList);

		return retList;
	}

	/**
	 * Network-refreshing variant. Each stale section is fetched on the calling thread, and any
	 * section that is fresh or whose fetch came back empty is read from the database. The result
	 * is then de-duplicated and sorted like the cached variant.
	 */
	public static Vector<ContentItem> getTimelineContent(Context context) {
		Vector<ContentItem> contentList = new Vector<ContentItem>();
		List<Integer> sectionIdList = SectionFilter.getUserSectionList(context);
		if (sectionIdList == null)
			return null;

		ContentTable dbContent = new ContentTable();

		int size = sectionIdList.size();
		// Stays true unless some stale section's fetch returns null or empty. It is also true when
		// no section needed an update at all, so the timeline timestamp is still written in that
		// case.
		boolean updatedTimeLine = true;

		for (int i = 0; i < size; i++) {
			int sectionId = sectionIdList.get(i);
			Vector<ContentItem> tmpList = null;

			SectionTable sectionTable = new SectionTable();
			long lastUpdate = sectionTable.getLastUpdated(sectionId);

			boolean doUpdate = false;
			// A non-positive value means the section has no recorded update time.
			if (lastUpdate <= 0) {
				// section not on the table, need to update
				doUpdate = true;
			} else {
				doUpdate = Utils.isUpdateNeeded(lastUpdate);
			}

			if (doUpdate) {
				NewsSection section = SectionHandler.getSection(sectionId);
				// The fetch uses the application context from MFApp rather than the context passed
				// in.
				Vector<ContentItem> fetchList = NetworkHelper.getSectionContents(MFApp.getMFAppContext(), section, false);
				if (fetchList != null && fetchList.size() > 0) {
					tmpList = fetchList;
				} else {
					updatedTimeLine = false;
				}
			}

			// Covers fresh sections, which skip the fetch, and failed or empty fetches alike.
			if (tmpList == null || tmpList.size() == 0) {
				tmpList = dbContent.getAllContentList(sectionId, false);
			}

			if (tmpList != null && tmpList.size() > 0) {
				contentList.addAll(tmpList);
			}
		}

		if (updatedTimeLine) {
			UserPrefs userPrefs = new UserPrefs(context);
			// The stored value is epoch milliseconds.
			long curTime = new Date().getTime();
			userPrefs.setTimelineLastUpdated(curTime);
		}

		Vector<ContentItem> retList = new Vector<ContentItem>(new LinkedHashSet<ContentItem>(contentList));
		Collections.sort(retList);

		return retList;
	}

	/**
	 * Passes -1 as the resource id because getView inflates its own layouts. Rows are read from
	 * the public mContentList vector, not from ArrayAdapter's internal list.
	 */
	public static class ListArrayAdapter extends ArrayAdapter<ContentItem> {
		/**
		 * Read once from resources. The flag below is recomputed in getView for each row's own
		 * section.
		 */
		private boolean usePaidContentIcon = false;
		private boolean canUsePaidContentIcon = false;
		private final Context mContext;
		private final String timeZone;
		private final DisplayImageOptions imgOptions = Utils.getImageOptions();

		public Vector<ContentItem> mContentList = null;

		public ListArrayAdapter(Context context, Vector<ContentItem> contentList) {

			super(context, -1);
			this.mContext = context;
			this.mContentList = contentList;

			AppPrefs appPrefs = new AppPrefs(this.mContext);
			this.timeZone = appPrefs.getTimezone();

			usePaidContentIcon = mContext.getResources().getBoolean(R.bool.usePaidContentIcon);
			
		}
		
		/**
		 * True only when the section has a product code that is non-empty and not the literal
		 * "null". In addition, either the forcePaidContentIcon resource must be set or the login
		 * URL pref must be non-empty and not "null". A null section gives false.
		 */
		private boolean canUsePaidContentIcon(NewsSection section) {

			boolean canUseIcon = false;

			if (section != null) {
				if (section.mProductCode != null &&
					section.mProductCode.length() > 0 &&
					!section.mProductCode.equalsIgnoreCase("null")) {
					
					if (mContext.getResources().getBoolean(R.bool.forcePaidContentIcon)) {
						canUseIcon = true;
					} else {
						AppPrefs appPrefs = new AppPrefs(this.mContext);
						String loginUrl = appPrefs.getLoginUrl();
						if (loginUrl != null && loginUrl.length() > 0 && !loginUrl.equalsIgnoreCase("null")) {
							canUseIcon = true;
						}
					}
				}
			}
			
			return canUseIcon;
		}	


		public int getCount() {
			// A null list shows no rows instead of throwing.
			return (mContentList != null) ? mContentList.size() : 0;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The whole body runs in a try block. Any exception, including a null item type, is
		 * printed, and the row falls back to an empty View.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			try {

				ViewHolder holder = null;

				ContentItem lstItem = mContentList.get(position);
				
				String imageString = null;
				boolean isVideo = false;

				// The icon path wins. Otherwise the first media entry is used. For example,
				// [{"type":"video","thumbnail":"t.jpg"}] gives imageString "t.jpg" with isVideo
				// true, while any other type uses the "media" field.
				imageString = lstItem.getIconPath();
				if (imageString == null || imageString.length() == 0 || imageString.equalsIgnoreCase("null")) {
					String mediaJSONStr = lstItem.getMediaList();
					if (mediaJSONStr != null) {
						try {
							JSONArray mediaJSONArray = new JSONArray(mediaJSONStr);
							if (mediaJSONArray != null && mediaJSONArray.length() > 0) {
								if (!mediaJSONArray.isNull(0)) {
									JSONObject mediaJsonObject = mediaJSONArray.getJSONObject(0);
									// optString returns "" for a missing key, so the comparison
									// cannot throw, and a missing thumbnail later counts as no
									// image.
									String mediaType = mediaJsonObject.optString("type");
									if (mediaType.equalsIgnoreCase("video") || mediaType.equalsIgnoreCase("audio")) {
										imageString = mediaJsonObject.optString("thumbnail");
										isVideo = true;
									} else {
										imageString = mediaJsonObject.optString("media");
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}

				boolean noImage = true;
				// The literal string "null" is treated the same as an empty path.
				if (!TextUtils.isEmpty(imageString) && !imageString.equalsIgnoreCase("null"))
					noImage = false;

				if (noImage == false) {
					// have img.

					if (lstItem.getType().equals("gallery")) {
						if (convertView != null) {
							holder = (ViewHolder) convertView.getTag();
							// A recycled view is kept only if it was built for this row type;
							// otherwise a new one is inflated. The reused icon loses its previous
							// image and the progress bar is shown again while the new image loads.
							if (holder != null && holder.rowType == RowType.FEATURE_ROW) {
								view = convertView;
								holder.icon.setImageDrawable(new ColorDrawable(0xCCCCCC));
								holder.progressBar.setVisibility(View.VISIBLE);
							}
						}

						if (view == null) {
							view = View.inflate(mContext, R.layout.timeline_row_gallery, null);
							holder = new ViewHolder();
							holder.rowType = RowType.FEATURE_ROW;
							holder.title = (TextView) view.findViewById(R.id.title);
							holder.pubDate = (TextView) view.findViewById(R.id.pubDate);
							holder.shareButton = (ImageView) view.findViewById(R.id.share);
							holder.desc = (TextView) view.findViewById(R.id.photoCount);
							holder.icon = (ImageView) view.findViewById(R.id.galleryThumbnail);
							holder.progressBar = (ProgressBar) view.findViewById(R.id.busyIcon);
							// Keeps the progress bar reachable from the ImageView itself through
							// its tag.
							holder.icon.setTag(holder.progressBar);
							
							holder.icon.setScaleType(ScaleType.CENTER_CROP);

							LayoutParams lp = holder.icon.getLayoutParams();
							// The same dimension sets the icon height and the row height. Rows use
							// AbsListView.LayoutParams because they are children of a list.
							int height = (int) mContext.getResources().getDimension(R.dimen.timelineRowHeight);
							lp.height = height;
							holder.icon.setLayoutParams(lp);

							LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
									height);
							view.setLayoutParams(layoutParams);
							view.setTag(holder);

						}

						// The share button's tag carries the row position, or -1 when there is no
						// share URL.
						if (TextUtils.isEmpty(lstItem.getShareUrl())) {
							holder.shareButton.setVisibility(View.GONE);
							holder.shareButton.setTag(new Integer(-1));
						} else {
							holder.shareButton.setVisibility(View.VISIBLE);
							holder.shareButton.setTag(new Integer(position));
						}

						SimpleImageLoadingListener listener = Utils.getImageListener();
						ImageLoader.getInstance().displayImage(imageString, holder.icon, imgOptions, listener);

						// In gallery rows, the desc field is the photoCount view, so it shows the
						// count rather than a description.
						int totPhoto = PhotoGalleryAdapter.getPhotoCount(lstItem);
						holder.desc.setText("" + totPhoto);
					} else {
						if (convertView != null) {
							holder = (ViewHolder) convertView.getTag();
							if (holder != null && holder.rowType == RowType.ROW_WITH_ICON) {
								view = convertView;
								holder.icon.setImageDrawable(new ColorDrawable(0xCCCCCC));
								holder.progressBar.setVisibility(View.VISIBLE);
							}
						}

						if (view == null) {
							view = View.inflate(mContext, R.layout.timeline_row, null);
							holder = new ViewHolder();
							holder.rowType = RowType.ROW_WITH_ICON;
							holder.title = (TextView) view.findViewById(R.id.title);
							holder.pubDate = (TextView) view.findViewById(R.id.pubDate);
							holder.icon = (ImageView) view.findViewById(R.id.icon);
							holder.contentType = (ImageView) view.findViewById(R.id.type);
							holder.progressBar = (ProgressBar) view.findViewById(R.id.busyIcon);
							holder.icon.setTag(holder.progressBar);
							holder.icon.setScaleType(ScaleType.CENTER_CROP);

							LayoutParams lp = holder.icon.getLayoutParams();
							int height = (int) mContext.getResources().getDimension(R.dimen.timelineRowHeight);
							lp.height = height;
							holder.icon.setLayoutParams(lp);

							LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
									height);
							view.setLayoutParams(layoutParams);
							view.setTag(holder);

						}

						SimpleImageLoadingListener listener = Utils.getImageListener();
						ImageLoader.getInstance().displayImage(imageString, holder.icon, imgOptions, listener);

						// The video badge shows when the first media entry was video or audio, or
						// when the item's own type is "video" or "audio".
						if (isVideo || lstItem.getType().equals("video") || lstItem.getType()
								.equals("audio")) {
							holder.contentType.setVisibility(View.VISIBLE);
							holder.contentType.setImageResource(R.drawable.ic_videocam_white_48dp);
						} else {
							holder.contentType.setVisibility(View.GONE);
						}

					}
				} else {
					// do not have img ...

					if (convertView != null) {
						holder = (ViewHolder) convertView.getTag();

						// Rows without an image have no icon or progress bar, so no reset is
						// needed on reuse.
						if (holder != null && holder.rowType == RowType.ROW_WITHOUT_ICON) {
							view = convertView;
						}
					}

					if (view == null) {
						view = View.inflate(mContext, R.layout.timeline_row_no_img, null);
						holder = new ViewHolder();
						holder.rowType = RowType.ROW_WITHOUT_ICON;
						holder.title = (TextView) view.findViewById(R.id.title);
						holder.pubDate = (TextView) view.findViewById(R.id.pubDate);
						holder.desc = (TextView) view.findViewById(R.id.description);
						int height = (int) mContext.getResources().getDimension(R.dimen.timelineNoImageRowHeight);

						LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
								height);
						view.setLayoutParams(layoutParams);
						view.setTag(holder);
					}
				}

				// Looked up for every row; the result drives both the paid icon and the date
				// label.
				NewsSection section = SectionHandler.getSection(lstItem.getSectionID());
				
				canUsePaidContentIcon = canUsePaidContentIcon(section);
				
				if (lstItem.getTitle() != null) {
					String title = lstItem.getTitle();
					title = Utils.stripHTMLTags(title);
					
					// The icon needs all three conditions: the app resource flag, a paid item, and
					// a section that allows it.
					if (usePaidContentIcon && lstItem.isPaid()) {
						if (canUsePaidContentIcon) {
							ImageSpan span = new ImageSpan(mContext, R.drawable.paid_content);

							// The span covers only index 0, so the first space is drawn as the
							// icon and the second leaves a gap before the title.
							SpannableString spanTitle = new SpannableString("  " + title);
							spanTitle.setSpan(span, 0, 1, 0);

							holder.title.setText(spanTitle);
						} else {
							holder.title.setText(title);
						}
					} else {
						holder.title.setText(title);
					}
				}
				
				// Only no-image rows show a description. Gallery rows never reach this branch
				// because noImage is false for them.
				if (noImage && lstItem.getDescription() != null) {
					String desc = lstItem.getDescription();
					desc = Utils.stripHTMLTags(desc);
					if (holder.desc != null)
						holder.desc.setText(desc);
				}

				Timestamp ts = lstItem.getPubDate();
				if (ts != null) {
					
					// Pub dates are shifted to the configured timezone only for sections with no
					// URL. A row whose section is not found shows the date alone.
					if (section != null && section.mUrl == null) {
						// An empty timezone pref leaves the timestamp unconverted.
						if (timeZone != null && timeZone.length() > 0)
							ts = ArticleTimeStamp.convertToLocalTime(ts, timeZone);
					}
					
					String pubDateString = Utils
							.stripHTMLTags(ArticleTimeStamp.getTimeStamp(mContext, ts, false));

					// With a section this shows the label, a bullet and the formatted time, e.g.
					// "<label>  •  <time>"; without one, only the time.
					holder.pubDate.setText(section == null ? pubDateString : section.mLabel + "  \u2022  " + pubDateString);
				}

				// Records which item this view currently shows.
				holder.position = position;

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only reached after an exception, since every branch above assigns a view.
			if (view == null)
				view = new View(mContext);

			return view;
		}
	}
}
