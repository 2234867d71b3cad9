/*
 * Shows one video or audio item from StoryView's shared content list as a preview image, title and
 * description, and opens a player when the play icon is tapped. newInstance stores the item index,
 * onCreate reads it, and onCreateView fills the views from the item at that index. onClick checks
 * the pay meter and subscription status before building a VideoViewer intent from the item's
 * fields.
 */
package com.calvabex.pager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvabex.activity.PayMeterOverlay;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.VideoViewer;
import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

public class VideoDetailFragment extends Fragment
								 	  implements View.OnClickListener {
	
	private static final String STORY_DATA_EXTRA = "resId";
	private int mStoryNum;
	private ImageView videoImage = null;
	private ImageView playIcon = null;
	private TextView mTitle = null;
	private TextView mDescription = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The index is read from the arguments before super.onCreate; missing arguments fall back
		// to item 0.
		mStoryNum = getArguments() != null ? getArguments().getInt(
				STORY_DATA_EXTRA) : 0;
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.video_detail_fragment, null, true);
		videoImage = (ImageView) v.findViewById(R.id.videoImage);
		// The progress bar view is stored as the preview image's tag.
		videoImage.setTag(v.findViewById(R.id.progressBar));
		playIcon = (ImageView) v.findViewById(R.id.playVideo);
		playIcon.setOnClickListener(this);
		loadFeatureImage(videoImage, StoryView.getContentList().get(mStoryNum).getIconPath());
		mTitle = (TextView) v.findViewById(R.id.title);
		mTitle.setText(StoryView.getContentList().get(mStoryNum).getTitle());
		mDescription = (TextView) v.findViewById(R.id.description);
		String desc = StoryView.getContentList().get(mStoryNum).getDescription();
		desc = Utils.stripHTMLTags(desc);
		// The description is set only when it is non-empty after its HTML tags are stripped;
		// otherwise the layout's own text stays.
		if (!TextUtils.isEmpty(desc))
			mDescription.setText(desc);
		FrameLayout.LayoutParams lp = 
				(FrameLayout.LayoutParams) videoImage.getLayoutParams();
		int height = UIUtils.getLogicalScreenHeight(getActivity()); 
		// The preview takes 40% of the logical screen height, truncated, e.g. 1280 becomes 512.
		lp.height = (int) (height * 0.4);
		videoImage.setLayoutParams(lp);
		return v;
	}

	public static VideoDetailFragment newInstance(int storyNum) {
		final VideoDetailFragment f = new VideoDetailFragment();

		final Bundle args = new Bundle();
		args.putInt(STORY_DATA_EXTRA, storyNum);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onClick(View v) {		
		// Only the play icon is handled, and only items of type video or audio start playback;
		// other types do nothing.
		if (v.getId() == R.id.playVideo) {
			String type = StoryView.getContentList().get(mStoryNum).getType();
			if (type.equals("video") ||
					type.equals("audio")) {
				Subscription.Status subscriptionStatus;
				// When the pay meter is off the item counts as subscribed; otherwise Subscription
				// decides, and any other status shows the locked-content dialog with a login
				// action.
				if (!PayMeterOverlay.isPayMeterEnabled(getActivity()))
					subscriptionStatus = Subscription.Status.SL_SUBSCRIBED;
				else
					subscriptionStatus = Subscription.getStatus(getActivity(),
														StoryView.getContentList().get(mStoryNum));
				if (subscriptionStatus != Subscription.Status.SL_SUBSCRIBED) {
			        Runnable launchLoginActivity = new Runnable() {
			            @Override
			            public void run() {
							((StoryView) getActivity())
									.doLogin();
			            }
			        };
					Utils.showDialog(getActivity(), R.string.locked_content,
									 R.string.locked_content_msg, R.string.login, 
									 android.R.string.cancel, launchLoginActivity, null);
				} else {
					try {
						ContentTable.ContentItem item = StoryView.getContentList().get(mStoryNum);
						String videoTitle = item.getTitle();
						String videoUrl = item.getUri();
						String videoShareUrl = item.getShareUrl();
						Intent videoIntent = new Intent(getActivity(), VideoViewer.class);
						// The extras give VideoViewer a fixed section label, index 0, the
						// FromMediaViewer flag, the media type and the preroll ad URL of the
						// item's section.
						videoIntent.putExtra("section_label", "FirehoseFragment");
						videoIntent.putExtra("video_title", videoTitle);
						videoIntent.putExtra("video_url", videoUrl);
						videoIntent.putExtra("share_url", videoShareUrl);
						videoIntent.putExtra("selected_video_index", 0);
						videoIntent.putExtra("FromMediaViewer", true);
						videoIntent.putExtra("media_type", item.getType());
						videoIntent.putExtra("preroll_ad_url", 
								SectionHandler.getSection(item.getSectionID()).mPrerollAdUrl);
						startActivity(videoIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Starts an asynchronous load through the shared ImageLoader with the common image options and
	 * listener; exceptions are only logged.
	 */
	public void loadFeatureImage(ImageView imgView, String imgUrl) {
		try {
			DisplayImageOptions imgOptions = Utils.getImageOptions();
			SimpleImageLoadingListener listener = Utils.getImageListener();
			ImageLoader.getInstance().displayImage(imgUrl, imgView, imgOptions, listener);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
