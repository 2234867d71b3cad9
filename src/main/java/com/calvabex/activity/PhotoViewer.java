/*
 * Shows a photo album as a swipeable ViewPager of PhotoDetailFragment pages, with a row of
 * tappable thumbnails, a top banner and a nav bar for the title, index, description and share
 * controls. The caller fills the static mPhotoList before starting the activity. Thumbnails, text
 * and sharing read that list by the pager position, while the page count comes from
 * Photos.imageWorkerUrlsAdapter, so the two are expected to line up. Every page change goes
 * through onPageSelected into updatePhotoText, which refreshes the text, logs analytics and moves
 * the thumbnail highlight. A single tap, or turning to landscape, fades the banner and nav bar out
 * or back in.
 */
package com.calvabex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.imagepager.PhotoDetailFragment;
import com.calvabex.imagepager.Photos;
import com.calvabex.imagepager.PhotosWorker;
import com.calvabex.mflib_common.R;
import com.calvabex.shareintentutils.SharingHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.util.List;

public class PhotoViewer extends MFFragmentActivity	implements View.OnClickListener,ViewPager.OnPageChangeListener,GestureDetector.OnGestureListener
{
	/**
	 * Read by index throughout this class and never assigned here. Being static, it outlives the
	 * activity and is shared by every instance.
	 */
	public static List<ContentTable.ContentItem> mPhotoList = null;
	private ImagePagerAdapter mAdapter ;
	private PhotosWorker mImageWorker ;
	private ViewPager mPager;
	/**
	 * Index of the thumbnail that is highlighted now. setSelectedThumbnail resets this one's
	 * background before marking the next, so it must always name a thumbnail that exists.
	 */
	private int mOldPhotoId = 0;
	public static GestureDetector mGestureScanner;
	/**
	 * This instance's own detector, so that onDestroy can tell whether the static one still
	 * belongs to it.
	 */
	private GestureDetector mOwnGestureScanner;
	/**
	 * Mirrors whether the bars are faded out. Only toggleFullScreen flips it, which keeps it in
	 * step with what is on screen.
	 */
	private boolean isFullScreen = false;
	private final DisplayImageOptions 	imgOptions	= Utils.getImageOptions();

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_viewer);
		adjustHeaderHeight(getResources().getConfiguration());

		// This is kept static so the pager's touch listener and the activity's onTouchEvent share
		// one detector. Its single tap is what toggles full screen. onDestroy lets it go.
		mGestureScanner = mOwnGestureScanner = new GestureDetector(getApplicationContext(), this);

		TextView albumTitle = (TextView)findViewById(R.id.title);
		albumTitle.setBackgroundColor(Color.TRANSPARENT);
		albumTitle.setTextColor(Color.LTGRAY);
		String strAlbumTitle = getIntent().getStringExtra("AlbumTitle");
		// updatePhotoText later reads this view back as the album name for analytics, so the
		// stripped text is what gets logged.
		albumTitle.setText(Utils.stripHTMLTags(strAlbumTitle));
		
		View header				= findViewById(R.id.header);
		final ImageView bannerImage		= (ImageView)findViewById(R.id.bannerImage);
		bannerImage.setOnClickListener(this);
		UIUtils.paintBanner(bannerImage, header);
		
		// setPhotoPager also runs the first updatePhotoText. setupThumbnails then builds the strip
		// and highlights index 0, which matches the pager's starting item.
		setPhotoPager();
		setupThumbnails();
		WhizGoogleAnalytics.logScreenView(strAlbumTitle, strAlbumTitle, null, null); 
		WhizGoogleAnalytics.logEvent("Photo Interactions", "Thumbnails Viewed", strAlbumTitle, strAlbumTitle, null, null); 
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Landscape turns full screen on only when it is off. Going back to portrait leaves the
		// bars as they are.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !isFullScreen)
		{
			toggleFullScreen();
		}

		adjustHeaderHeight(newConfig);
		// setupThumbnails rebuilds the strip and resets the highlight to 0, so the current page's
		// highlight is put back right after.
		setupThumbnails();
		setSelectedThumbnail(mPager.getCurrentItem());
	}

	@Override
	protected void onDestroy()
	{
		// The static detector's listener is this activity; a newer viewer's own detector stays.
		if (mGestureScanner == mOwnGestureScanner)
			mGestureScanner = null;
		super.onDestroy();
	}

	private void adjustHeaderHeight(Configuration cfg)
	{
		// Only phones get a fixed header height, from Utils.scalePixels of 40 in landscape and 50
		// in portrait. Other devices keep the layout's own height.
		if(MFApp.isPhone())
		{
			RelativeLayout header = (RelativeLayout)findViewById(R.id.header);
			// The cast needs the header's parent to be a LinearLayout.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) header.getLayoutParams();
	
			if(cfg.orientation == Configuration.ORIENTATION_LANDSCAPE)
				lp.height = Utils.scalePixels(this, 40);		
			else
				lp.height = Utils.scalePixels(this, 50);		
			header.setLayoutParams(lp);
		}
	}
	
	@SuppressWarnings("deprecation") 
	private void setupThumbnails()
	{
		try
		{
			LinearLayout thumbsLayout = (LinearLayout)findViewById(R.id.thumbnails);
			// Cleared first so that a rebuild after rotation does not duplicate the thumbnails.
			thumbsLayout.removeAllViews();
			
			int count = mPhotoList.size();
			for(int i = 0; i < count;i++)
			{
				View v = View.inflate(this, R.layout.photo_thumbnail, null);
				// The Integer tag is the page index. onClick reads it to jump the pager, and
				// setSelectedThumbnail finds the view by it. The spacers added below get no tag.
				v.setTag(i);
				v.setOnClickListener(this);		
				String thumbnailUrl = mPhotoList.get(i).getIconPath();
				ImageView imgView = (ImageView)v.findViewById(R.id.thumb);
				View spinner = v.findViewById(R.id.busyIcon);
				imgView.setTag(spinner);
				SimpleImageLoadingListener listener = Utils.getImageListener();
		    	ImageLoader.getInstance().displayImage(thumbnailUrl, imgView, imgOptions, listener);			
				
				thumbsLayout.addView(v);
				// A 10-pixel spacer follows every thumbnail. The scroll math in
				// setSelectedThumbnail assumes this same 10.
				View spacing = new View(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(10,LinearLayout.LayoutParams.FILL_PARENT);
				spacing.setLayoutParams(lp);
				thumbsLayout.addView(spacing);
			}
			// Always resets the highlight to the first thumbnail, whatever page the pager is
			// showing.
			setSelectedThumbnail(0);				
		}
		catch(Exception e){e.printStackTrace();}       	
	}
	
	@SuppressWarnings("deprecation") 
	private void setSelectedThumbnail(int index)
	{
		try
		{
			View parent = findViewById(R.id.thumbnails);
			// Tags are boxed Integers, so findViewWithTag matches them by value. The old highlight
			// is cleared first; when the old and new index are equal, the view ends up selected.
			View prevChild = parent.findViewWithTag(mOldPhotoId);
			prevChild.setBackgroundResource(R.drawable.bg_photo_thumbnail);
			prevChild.setPadding(3, 3, 3, 3);
			
			View child = parent.findViewWithTag(index);
			child.setBackgroundResource(R.drawable.bg_photo_thumbnail_selected);
			child.setPadding(3, 3, 3, 3);
			
			mOldPhotoId = index;   
			HorizontalScrollView scroller = (HorizontalScrollView)findViewById(R.id.thumbsLayout);
			// The scroll uses the width of the previously selected thumbnail and the 10-pixel gap
			// after each. For example, index 4 with 100-pixel thumbnails scrolls to 440. Right
			// after an inflate the width can still be 0, so the scroll counts the gaps only.
			int thumbnailWidth = prevChild.getWidth();
			int scrollDistance = index * (thumbnailWidth + 10);
			scroller.smoothScrollTo(scrollDistance, 0);
		}
		catch(Exception e){e.printStackTrace();}       	
	}
	
	
	private void setPhotoPager()
	{
		try
		{
			View backButton	= findViewById(R.id.back);
			backButton.setOnClickListener(this);
			
			// The worker is built before the adapter because the page count is read from it.
			mImageWorker = new PhotosWorker(this);
			// The worker takes the image URLs from this adapter
			mImageWorker.setAdapter(Photos.imageWorkerUrlsAdapter);
	
			// The page count is fixed here from the worker's URL adapter. The pager does not see
			// later changes to that adapter.
			mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mImageWorker.getAdapter().getSize());
			mPager = (ViewPager) findViewById(R.id.imagepager);
			// Pager touches go to the shared detector. The gesture callbacks below return false,
			// so the event is reported as unhandled and the pager still swipes; only a single tap
			// acts.
			mPager.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View view, MotionEvent me)
				{
					return mGestureScanner.onTouchEvent(me);
				}
			});
			mPager.setAdapter(mAdapter);
			mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
			mPager.setOnPageChangeListener(this);
		
			// Fills the text for the first page directly rather than relying on onPageSelected
			// firing for item 0.
			updatePhotoText();
			// Hides the system status bar for as long as the viewer is open. The in-app bars are
			// toggled separately.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			mPager.setCurrentItem(0);
		}
		catch(Exception e){e.printStackTrace();}       	
	}

	
	/**
	 * Returns the worker built in setPhotoPager, or null if that has not run.
	 */
	public PhotosWorker getImageWorker()
	{
		return mImageWorker;
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v)
	{
		// setupThumbnails gives thumbnail views an Integer tag, so any tagged view is treated as a
		// thumbnail tap. Untagged views fall through to the id checks.
		Object idTag = v.getTag();
		
		if(idTag != null)
		{
			int tagId = (Integer)idTag;
			mPager.setCurrentItem(tagId);
			return;
		}
		
		int viewId = v.getId();
		if(viewId == R.id.bannerImage)
		{
			// The banner closes with RESULT_OK. The back button below closes without setting a
			// result.
			setResult(Activity.RESULT_OK);
			finish();
		}
		else if (viewId == R.id.next)
		{	
			if (mPager.getCurrentItem() < mPhotoList.size())
				mPager.setCurrentItem(mPager.getCurrentItem() + 1);
		}
		else if (viewId == R.id.prev)
		{	
			if (mPager.getCurrentItem() > 0)
				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
		}
		else if (viewId == R.id.share)
		{	
			// Shares the item at the pager's position. updatePhotoText hides this button when that
			// item has no share URL.
			ContentTable.ContentItem photo = mPhotoList.get(mPager.getCurrentItem());
			SharingHelper helper = new SharingHelper(this, photo.getTitle(), photo.getShareUrl());
			helper.getSharingChoice();
		}
		else if (viewId == R.id.back)
		{
			finish();
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		// Left blank
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		//Left blank
	}
	@Override
	public void onPageSelected(int position) 
	{
		// Every page change refreshes the text, analytics and thumbnail highlight in one place.
		updatePhotoText();
	}

	private void toggleFullScreen()
	{
			isFullScreen = !isFullScreen;
			// visibility is VISIBLE when entering full screen, and that is when the bars fade
			// out. The name is the reverse of the effect.
			final int visibility = isFullScreen ? View.VISIBLE : View.GONE;
			Animation topBannerAnimation;
			Animation navBarAnimation;

			if (visibility == View.VISIBLE)
			{
				topBannerAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_toggle);
				navBarAnimation    = AnimationUtils.loadAnimation(this, R.anim.fade_out_toggle);
			} 
			else
			{
				topBannerAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_toggle);
				navBarAnimation    = AnimationUtils.loadAnimation(this, R.anim.fade_in_toggle);
			}

			// Set listeners so that when the
			// animation ends the views visibilty may be set to gone
			// note: views are never actually removed from the view
			topBannerAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@SuppressWarnings("deprecation")
				@Override public void onAnimationEnd(Animation animation)
				{
					// The animation is cleared, then the end state is applied: GONE after a
					// fade-out and VISIBLE after a fade-in. Each listener captures visibility when
					// toggleFullScreen is called.
					findViewById(R.id.topBanner).clearAnimation();
					if (visibility == View.VISIBLE)
						findViewById(R.id.topBanner).setVisibility(View.GONE);
					else
						findViewById(R.id.topBanner).setVisibility(View.VISIBLE);

				}
			});
			navBarAnimation.setAnimationListener(new Animation.AnimationListener() 
			{
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@SuppressWarnings("deprecation")
				@Override public void onAnimationEnd(Animation animation) 
				{
					findViewById(R.id.navBar).clearAnimation();
					if (visibility == View.VISIBLE)
						findViewById(R.id.navBar).setVisibility(View.GONE);
					else
						findViewById(R.id.navBar).setVisibility(View.VISIBLE);

				}
			});

			// Start the animations
			findViewById(R.id.topBanner).startAnimation(topBannerAnimation);
			findViewById(R.id.navBar).startAnimation(navBarAnimation);
	}
	
	/**
	 * Gets touches that no child view consumed and sends them to the same detector the pager uses.
	 */
	@Override public boolean onTouchEvent(MotionEvent me)
	{
		return mGestureScanner.onTouchEvent(me);
	}	
	@Override public boolean onDown(MotionEvent e) {return false;}
	@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {return false;}
	@Override public void onLongPress(MotionEvent e){}
	@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){return false;}
	@Override public void onShowPress(MotionEvent e){}
	/**
	 * A tap on the pager, or anywhere unconsumed, toggles the bars. Returning false leaves the
	 * event unconsumed.
	 */
	@Override public boolean onSingleTapUp(MotionEvent e)
	{
		toggleFullScreen();
		return false;
	}	
	
	public void updatePhotoText()
	{
		try
		{  
			// Runs for every page shown, so AdUtils decides per photo view, using SectionFront's
			// static mSection.
			AdUtils.showFullPageAdIfRequired(this, SectionFront.mSection);

			// Keeps the banner drawn above the pager pages.
			findViewById(R.id.topBanner).bringToFront();
			String shareUrl = mPhotoList.get(mPager.getCurrentItem()).getShareUrl();
			if (TextUtils.isEmpty(shareUrl))
				findViewById(R.id.share).setVisibility(View.INVISIBLE);
			else
				findViewById(R.id.share).setVisibility(View.VISIBLE);

			TextView imageIndex = (TextView) findViewById(R.id.imageIndex);
			// The pager counts from 0, and the left-to-right evaluation adds 1 as an integer
			// before joining the strings, so position 2 in a 10-item list reads "3 of 10".
			imageIndex.setText(mPager.getCurrentItem() + 1 + " of " + mPhotoList.size());

			String imgDesc = mPhotoList.get(mPager.getCurrentItem()).getDescription();
			if (imgDesc != null)
				imgDesc = imgDesc.trim();
			TextView imageDescView	= (TextView) findViewById(R.id.imageDesc);
			// Lets a long description scroll inside its view.
			imageDescView.setMovementMethod(ScrollingMovementMethod.getInstance()); 

			// A null, empty or whitespace-only description (trimmed above) hides the view.
			if(imgDesc == null || imgDesc.length() == 0)
				imageDescView.setVisibility(View.GONE);
			else
			{	
				imageDescView.setVisibility(View.VISIBLE);
				imageDescView.setText(Utils.stripHTMLTags(imgDesc));
			}
			
			String imageUrl = mPhotoList.get(mPager.getCurrentItem()).getUri();
			String imageTitle = mPhotoList.get(mPager.getCurrentItem()).getTitle();
			imageTitle	= Utils.stripHTMLTags(imageTitle);			
	        Analytics.logMediaEvent("Photo", SectionFront.mSection.mLabel, imageUrl, imageTitle, "Photo", "View");

			TextView albumTitle = (TextView)findViewById(R.id.title);
			String albumName 	= albumTitle.getText().toString();
			WhizGoogleAnalytics.logScreenView(imageUrl, albumName, null, null); 
			Utils.log("Photo: "	+ imageUrl);
			// Moves the thumbnail highlight last, after the text is set.
			setSelectedThumbnail(mPager.getCurrentItem());

		}
		catch(Exception e){e.printStackTrace();}       	
	}

	/**
	 * The main adapter that backs the photo pager. A subclass of FragmentStatePagerAdapter as there could be a large number of items
	 * in the ViewPager and we don't want to keep them all in memory, but create/destroy them on the fly.
	 */
	private class ImagePagerAdapter 	extends FragmentStatePagerAdapter
	{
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
			// Each page fragment is created on demand and given only its position.
			return PhotoDetailFragment.newInstance(position);
		}

		// Cancel any loading in progress before the page is destroyed
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			PhotoDetailFragment fragment = (PhotoDetailFragment) object;
			fragment.cancelWork();
			super.destroyItem(container, position, object);
		}

	}


	
}
