/*
 * Binds photo-gallery content items to thumbnail rows of an AbsListView in SectionFront. Items
 * come from the static SectionFront.mContentList rather than from the adapter's own array, so
 * getCount and getView both index that list by position. The constructor decides once whether paid
 * items get an icon before their title. getView recycles rows through a Utils.ViewHolder and picks
 * a thumbnail URL from the item's icon path or from its first media entry. It loads that URL with
 * Universal Image Loader and shows the number of entries in the item's media list.
 */
package com.calvabex.activity;

import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoGalleryAdapter extends ArrayAdapter<ContentTable.ContentItem> {
    private final SectionFront mSectionFront;
    private boolean usePaidContentIcon = false;
    /**
     * Fetched once per adapter and reused for every image load.
     */
    private final DisplayImageOptions imgOptions = Utils.getImageOptions();

    public PhotoGalleryAdapter(SectionFront context, Vector<ContentTable.ContentItem> contentList,
            SectionHandler.NewsSection section) {
        // Passes -1 as the resource id and no items, so the ArrayAdapter's own list stays empty;
        // getCount and getView are overridden and do not depend on it.
        super(context, -1);

        mSectionFront = context;

        usePaidContentIcon = false;
        // Paid icons need the resource flag plus a product code on the static
        // SectionFront.mSection that is non-null, non-empty and not the literal text "null". The
        // section parameter is not what is checked. Then either the force flag or a stored login
        // URL turns them on.
        if (mSectionFront.getResources().getBoolean(R.bool.usePaidContentIcon)
                && SectionFront.mSection.mProductCode != null
                && SectionFront.mSection.mProductCode.length() > 0
                && !SectionFront.mSection.mProductCode.equalsIgnoreCase("null")) {
            /*
             * For section which have Product Code, show Paid Content Icon
             * when forced or when a login URL is configured
             */
            if (mSectionFront.getResources().getBoolean(R.bool.forcePaidContentIcon)) {
                usePaidContentIcon = true;
            } else {
                String loginURL = new ConfigPrefs.AppPrefs(mSectionFront).getLoginUrl();
                if (loginURL != null && loginURL.length() > 0 && !loginURL.equalsIgnoreCase("null")) {
                    usePaidContentIcon = true;
                }
            }

        }

    }

    /**
     * Counts the entries in the item's media list JSON array, so "[{...},{...}]" gives 2; a
     * missing or empty list, or one that fails to parse, gives 0.
     */
    public static int getPhotoCount(ContentTable.ContentItem gallery) {
        try {
            String mediaList = gallery.getMediaList();
            if (mediaList == null || mediaList.length() <= 0) {
                return 0;
            }

            JSONArray array = new JSONArray(mediaList);
            return array.length();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public int getCount() {
        // The size comes from the static list, matching what getView indexes; a null list gives no
        // rows.
        return (SectionFront.mContentList != null) ? SectionFront.mContentList.size() : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            Utils.ViewHolder holder;
            // A recycled row still shows the previous item's image, so it is cleared to a plain
            // drawable and the progress bar is shown again before the new image is chosen.
            if (convertView != null) {
                holder = (Utils.ViewHolder) convertView.getTag();

                holder.icon.setImageDrawable(new ColorDrawable(0xCCCCCC));
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                convertView = View.inflate(mSectionFront, R.layout.gallery_thumbnail, null);
                int photoRowHeight = mSectionFront.getResources().getDimensionPixelSize(
                        R.dimen.gallery_row_height);
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, photoRowHeight));
                holder = new Utils.ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.thumb);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.busyIcon);
                holder.title = (TextView) convertView.findViewById(R.id.albumTitle);
                holder.desc = (TextView) convertView.findViewById(R.id.photoCount);
                holder.shareButton = (ImageView) convertView.findViewById(R.id.share);

                // The thumbnail view carries its row's progress bar in its tag.
                holder.icon.setTag(holder.progressBar);

                convertView.setTag(holder);
            }

            // Set share button visibility and tag accordingly
            if (TextUtils.isEmpty(SectionFront.mContentList.get(position).getShareUrl())) {
                holder.shareButton.setVisibility(View.GONE);
                holder.shareButton.setTag(-1);
            } else {
                holder.shareButton.setVisibility(View.VISIBLE);
                holder.shareButton.setTag(position);
            }

            String iconPath = SectionFront.mContentList.get(position).getIconPath();
            // Without a usable icon path, the first media entry supplies the image: its
            // "thumbnail" for video or audio, otherwise its "media" URL. A parse failure is caught
            // here and leaves the default image.
            if (iconPath == null || iconPath.length() == 0 || iconPath.equalsIgnoreCase("null")) {
                String mediaList = SectionFront.mContentList.get(position).getMediaList();
                try {
                    JSONArray jArray = new JSONArray(mediaList);
                    if ((jArray != null) && (jArray.length() > 0) && (!jArray.isNull(0))) {
                        JSONObject jObject = jArray.getJSONObject(0);
                        String type = jObject.optString("type");
                        if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
                            iconPath = jObject.optString("thumbnail");
                        } else {
                            iconPath = jObject.optString("media");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            boolean useDefaultImage = true;
            // optString returns "" for a missing key, so an entry without the field also ends up
            // with the default image.
            if (!TextUtils.isEmpty(iconPath) && !iconPath.equalsIgnoreCase("null")) {
                useDefaultImage = false;
            }

            // The spinner is hidden because nothing will load, and the error drawable is centered
            // without being scaled up.
            if (useDefaultImage) {
                holder.progressBar.setVisibility(View.GONE);
                holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.icon.setImageResource(R.drawable.error);
            } else {
                SimpleImageLoadingListener listener = Utils.getImageListener();
                ImageLoader.getInstance().displayImage(iconPath, holder.icon, imgOptions, listener);
            }

            String strTitle = Utils.stripHTMLTags(SectionFront.mContentList.get(position).getTitle());
            if (usePaidContentIcon && SectionFront.mContentList.get(position).isPaid()) {
                ImageSpan paidContent = new ImageSpan(mSectionFront, R.drawable.paid_content);
                // Two leading spaces: the ImageSpan over index 0 to 1 replaces the first space
                // with the paid icon, and the second space stays as a gap before the title.
                SpannableString titleSpan = new SpannableString("  " + strTitle);
                titleSpan.setSpan(paidContent, 0, 1, 0);
                holder.title.setText(titleSpan);
            } else {
                holder.title.setText(strTitle);
            }

            int photoCount = getPhotoCount(SectionFront.mContentList.get(position));
            // Concatenating with "" passes text; a bare int would be taken as a string resource
            // id.
            holder.desc.setText(photoCount + "");
            holder.position = position;

            return convertView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On any failure, returns the row as it is, or a blank View when there was none, so the
        // list never receives null.
        return (convertView != null) ? convertView : new View(mSectionFront);
    }
}
