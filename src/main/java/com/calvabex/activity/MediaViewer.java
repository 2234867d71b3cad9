/*
 * Shows the shared mediaList as a swipeable pager with a caption, an "n of m" index, previous and
 * next arrows, and a play button for video or audio items. Before any layout is built, onCreate
 * sends a list holding exactly one video or audio item straight to VideoViewer and finishes.
 * Otherwise setupUI binds the views, setupPhotoViewer creates the gesture detector, and
 * setPhotoPager sizes the pager from the PhotosWorker adapter. Each page selection then runs
 * updatePhotoText. A single tap, or turning to landscape, animates the header and info banner out,
 * or a tap brings them back.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.imagepager.MediaPhotos;
import com.calvabex.imagepager.PhotoDetailFragment;
import com.calvabex.imagepager.PhotosWorker;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.Vector;

public class MediaViewer extends MFFragmentActivity implements GestureDetector.OnGestureListener, View.OnClickListener, ViewPager.OnPageChangeListener {

	private ImagePagerAdapter mAdapter;
	private ViewPager mPager;
	/**
	 * True while the header and info banner are hidden; toggleFullScreen flips it before its
	 * animations start.
	 */
	private boolean mIsFullScreen = false;

	
	private ImageButton mPlayButton = null;
	private ImageButton mPreviousButton = null;
	private ImageButton mNextButton = null;
	private SectionHandler.NewsSection mSection;
	private String storyUrl;
	
	/**
	 * Public and static, so other classes can reach it; the pager's touch listener and
	 * onTouchEvent read this field, not mOwnGestureScanner.
	 */
	public static GestureDetector mGestureScanner;
	/**
	 * The detector this instance made, kept so onDestroy can tell whether the shared field still
	 * points here.
	 */
	private GestureDetector mOwnGestureScanner;
	/**
	 * Never assigned in this class, so it must be set before launch; updatePhotoText and playVideo
	 * index it by pager position.
	 */
	public static Vector<Media> mediaList = null;
	private TextView mImageDesc = null;
	private PhotosWorker mImageWorker;
	
	private View mInfoBanner = null;
	private View mHeader = null;
	
	/**
	 * One item; type is compared case-insensitively with "video" and "audio" to choose the player
	 * over a photo, and a null or blank caption hides the description.
	 */
	static public class Media {
		public String url;
		public String type;
		public String caption;
		public String share_url;
		public String thumbnail;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.grow_20percent, 0);
		// For a lone playable item the layout is never inflated and the activity finishes at once,
		// so back from the player skips this viewer.
		if (launchPlayerIfSingleMedia()) {
			finish();
		} else {
			setContentView(R.layout.media_viewer);
			// Stored only on the pager path; launchPlayerIfSingleMedia reads the same extras from
			// the intent itself because these fields are still unset when it runs.
			storyUrl = getIntent().getStringExtra("StoryUrl");
			mSection = (SectionHandler.NewsSection) getIntent().getSerializableExtra("section");
			setupUI();
			setupPhotoViewer();
		}
	}

	private boolean launchPlayerIfSingleMedia() {
		// Only a list of exactly one item can qualify; a null, empty or longer list, or a lone
		// photo, returns false and the pager is built.
		if (mediaList != null && mediaList.size() == 1) {
			Media m = mediaList.get(0);
			if ( (m.type.equalsIgnoreCase("video")) ||
					(m.type.equalsIgnoreCase("audio")) ) {
				Intent videoIntent = new Intent(this, VideoViewer.class);
				videoIntent.putExtra("FromMediaViewer", true);
				videoIntent.putExtra("section_label", StoryView.mSection.mLabel);
				videoIntent.putExtra("story_url", getIntent().getStringExtra("StoryUrl"));
				videoIntent.putExtra("preroll_ad_url", ((SectionHandler.NewsSection) getIntent().getSerializableExtra("section")).mPrerollAdUrl);
				videoIntent.putExtra("video_title", mediaList.get(0).caption);
				videoIntent.putExtra("video_url", mediaList.get(0).url);
				videoIntent.putExtra("share_url", mediaList.get(0).share_url);
				videoIntent.putExtra("video_icon", mediaList.get(0).thumbnail);
				videoIntent.putExtra("media_type", mediaList.get(0).type);
				startActivity(videoIntent);
				return true;
			}
		}
		return false;
	}
	
	private void setupUI() {
		this.mHeader = findViewById(R.id.header);
		ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);
		UIUtils.paintBanner(bannerImage, this.mHeader);
		bannerImage.setOnClickListener(this);
		mImageDesc = (TextView) findViewById(R.id.imageDesc);
		mPlayButton = (ImageButton) findViewById(R.id.play);
		mPreviousButton = (ImageButton) findViewById(R.id.prev);
		mNextButton = (ImageButton) findViewById(R.id.next);
		mInfoBanner = findViewById(R.id.infoBanner);
		
		// Raises the header above its siblings so the pager does not cover it.
		mHeader.bringToFront();
		mPlayButton.setOnClickListener(this);
	}

	private void setupPhotoViewer() {
		// The same detector goes into both fields so onDestroy can compare them.
		mGestureScanner = mOwnGestureScanner = new GestureDetector(getApplicationContext(), this);
		mImageDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
		setPhotoPager();

		mPreviousButton.setOnClickListener(this);
		mPreviousButton.bringToFront();
		mNextButton.setOnClickListener(this);
		mNextButton.bringToFront();
	}
	
	/**
	 * The page count comes from the worker's adapter, not mediaList.size(), while updatePhotoText
	 * indexes mediaList by page. Any exception is printed and swallowed, so the activity stays
	 * open with whatever setup finished.
	 */
	private void setPhotoPager() {
		try {
			mImageWorker = new PhotosWorker(this);
			mImageWorker.setAdapter(MediaPhotos.imageWorkerUrlsAdapter);
			mAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
					mImageWorker.getAdapter().getSize());
	
			mPager = (ViewPager) findViewById(R.id.imagepager);
			// Routes pager touches through the detector so a tap reaches onSingleTapUp; the
			// callbacks return false, so the event is usually left unhandled and the pager still
			// swipes.
			mPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					return mGestureScanner.onTouchEvent(event);
				}
			});
			mPager.setAdapter(mAdapter);
			mPager.setPageMargin((int) getResources().getDimension(
					R.dimen.image_detail_pager_margin));
			mPager.setOnPageChangeListener(this);
			// Draws the first page's arrows and caption directly, before any page change is
			// reported.
			updatePhotoText();
			mPager.setCurrentItem(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public PhotosWorker getImageWorker() {
		return mImageWorker;
	}

	/**
	 * Refreshes the controls for the current page. Arrows change only when there are two or more
	 * items; with five, page 0 hides previous, page 4 hides next, and page 2 shows both and reads
	 * "3 of 5". Exceptions are swallowed, so a null mediaList skips the whole update.
	 */
	public void updatePhotoText() {
		try {
			// Runs on every call, so the full-page ad check happens on each page selection.
			AdUtils.showFullPageAdIfRequired(this, mSection);
			if (mediaList.size() > 1) {
				if (mPager.getCurrentItem() == 0) {
					mNextButton.setVisibility(View.VISIBLE);
					mPreviousButton.setVisibility(View.INVISIBLE);
				} else if (mPager.getCurrentItem() == mediaList.size() - 1) {
					mPreviousButton.setVisibility(View.VISIBLE);
					mNextButton.setVisibility(View.INVISIBLE);
				} else {
					mPreviousButton.setVisibility(View.VISIBLE);
					mNextButton.setVisibility(View.VISIBLE);
				}
			}

			String type = mediaList.get(mPager.getCurrentItem()).type;
			if ((type.equalsIgnoreCase("video")) || (type.equalsIgnoreCase("audio"))) {
				mPlayButton.setVisibility(View.VISIBLE);
			} else {
				mPlayButton.setVisibility(View.INVISIBLE);
			}
			((TextView) findViewById(R.id.imageIndex)).setText(mPager.getCurrentItem() + 1 + " of " + mediaList.size());

			// The caption is trimmed; null or whitespace-only hides the whole layout with GONE so
			// it takes no space, and otherwise HTML tags are stripped.
			String imgDesc = mediaList.get(mPager.getCurrentItem()).caption;
			if (imgDesc != null) {
				imgDesc = imgDesc.trim();
			}
			LinearLayout textDescLayout = (LinearLayout) findViewById(R.id.descTextLayout);
			mImageDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
			if (imgDesc == null || imgDesc.length() == 0) {
				textDescLayout.setVisibility(View.GONE);
			} else {
				textDescLayout.setVisibility(View.VISIBLE);
				mImageDesc.setText(Utils.stripHTMLTags(imgDesc));
			}
			
			String imageUrl = mediaList.get(mPager.getCurrentItem()).url;
			String imageTitle = mediaList.get(mPager.getCurrentItem()).caption;
			// Logged as a "Photo" view for every page, including video and audio items.
			Analytics.logMediaEvent("Multimedia_Photo", mSection.mLabel, imageUrl, imageTitle, "Photo", "View");
			Utils.log("Multimedia_Photo" + ": " + imageUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the same extras as launchPlayerIfSingleMedia, but from the current page and the
	 * stored section and story URL; failures are printed and ignored.
	 */
	private void playVideo() {
		try {
			Intent videoIntent = new Intent(this, VideoViewer.class);
			videoIntent.putExtra("FromMediaViewer", true);
			videoIntent.putExtra("section_label", mSection.mLabel);
			videoIntent.putExtra("story_url", storyUrl);
			videoIntent.putExtra("video_title", mediaList.get(mPager.getCurrentItem()).caption);
			videoIntent.putExtra("video_url", mediaList.get(mPager.getCurrentItem()).url);
			videoIntent.putExtra("share_url", mediaList.get(mPager.getCurrentItem()).share_url);
			videoIntent.putExtra("video_icon", mediaList.get(mPager.getCurrentItem()).thumbnail);
			videoIntent.putExtra("preroll_ad_url", mSection.mPrerollAdUrl);
			videoIntent.putExtra("media_type", mediaList.get(mPager.getCurrentItem()).type);
			startActivity(videoIntent);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super so this exit animation replaces the default transition.
		overridePendingTransition(0, R.anim.fade_out);	
	}

	@Override
	protected void onDestroy() {
		// The static detector's listener is this activity; a newer viewer's own detector stays.
		if (mGestureScanner == mOwnGestureScanner)
			mGestureScanner = null;
		super.onDestroy();
	}

	/**
	 * FragmentStatePagerAdapter drops the fragments of off-screen pages and keeps their saved
	 * state; the count is fixed when built.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		private final int mSize;

		public ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public Fragment getItem(int position) {
			return PhotoDetailFragment.newInstance(position);
		}
		/**
		 * Cancels the page's pending image work before super removes it; the cast holds because
		 * getItem only makes PhotoDetailFragment pages.
		 */
		@Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        ((PhotoDetailFragment)object).cancelWork();
	        super.destroyItem(container, position, object);
	    }
	}

	/**
	 * visibility names the mode being entered: VISIBLE means going full screen (fade out, then
	 * GONE at the end), GONE means leaving it (fade in, then VISIBLE). The first tap flips false
	 * to true and takes the fade-out path.
	 */
	private void toggleFullScreen() {
		 mIsFullScreen = !mIsFullScreen;
		 final int visibility = (mIsFullScreen) ? View.VISIBLE : View.GONE;
		 Animation headerAnimation = null;
		 Animation bannerAnimation = null;
		 
		 if (visibility == View.VISIBLE) {
			 //fade to full screen
			 headerAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_toggle);
			 bannerAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_toggle);
		 } else {
			 //fade in from full screen
			 headerAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_toggle);
			 bannerAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_toggle);
		 }
		 
		 final Animation headerAnimationFinal = headerAnimation;
		 	
		 headerAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
				 // The divider is hidden as soon as the fade-out begins, but shown again only
				 // after the fade-in ends.
				 if (visibility == View.VISIBLE) {
					findViewById(R.id.divider).setVisibility(View.GONE);
				 }
				mHeader.setAnimation(headerAnimationFinal);
			}
			@Override
			public void onAnimationRepeat(Animation a) {
				
			}
			@Override
			public void onAnimationEnd(Animation a) {
				// Detaches the finished animation before setting the final visibility.
				mHeader.clearAnimation();
				 if (visibility == View.VISIBLE) {
					 mHeader.setVisibility(View.GONE);
				 } else {
					findViewById(R.id.divider).setVisibility(View.VISIBLE);
					mHeader.setVisibility(View.VISIBLE);
				 }
			}
		 });
		 
		 bannerAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {

			}
			@Override
			public void onAnimationRepeat(Animation a) {
				
			}
			@Override
			public void onAnimationEnd(Animation a) {
				mInfoBanner.clearAnimation();
				if (visibility == View.VISIBLE) {
					mInfoBanner.setVisibility(View.GONE);
				} else {
					mInfoBanner.setVisibility(View.VISIBLE);
				}
			}
		 });
		 
		 mHeader.startAnimation(headerAnimation);
		 mInfoBanner.startAnimation(bannerAnimation);
	}
		
	/**
	 * Gets touches that no child view consumed and passes them to the shared detector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return mGestureScanner.onTouchEvent(me);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Any single tap toggles; returning false leaves the tap unconsumed.
		toggleFullScreen();
		return false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			finish();
			overridePendingTransition(0, R.anim.fade_out);
		} else if (id == R.id.prev) {
			// Steps back only from page 1 or later.
			if (mPager.getCurrentItem() > 0)
				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
		} else if (id == R.id.next) {
			// The bound is the list size, and ViewPager clamps any index past its last page.
			if (mPager.getCurrentItem() < mediaList.size())
				mPager.setCurrentItem(mPager.getCurrentItem() + 1);
		} else if (id == R.id.play) {
			playVideo();
		} else if (id == R.id.bannerImage) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Landscape enters full screen if not already in it; going back to portrait does not leave
		// it.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (!mIsFullScreen) {
				toggleFullScreen();
			}
		}
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	@Override
	public void onPageSelected(int position) {
		// Each selection refreshes the text, ad check and analytics for the new page.
		updatePhotoText();
	}
}
