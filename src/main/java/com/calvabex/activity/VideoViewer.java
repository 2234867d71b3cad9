/*
 * Plays a list of media items full screen in a VideoView with custom controls, an optional ad clip
 * before the first item, an optional preroll ad screen, captions, sharing and analytics. onCreate
 * builds the item list from the intent or from SectionFront's shared list. setupVideoView then
 * inflates the layout, wires every listener to this activity and starts either the ad clip or
 * playPrerollAd, which leads on to playVideo and playCurrentVideo. onPrepared sizes the view,
 * fills in the duration and starts a background ticker that moves the seek bar each second, and
 * onCompletion advances to the next item or finishes. Shared state such as mCurrentVideoIndex,
 * isPlaying, isAdPlaying and the ticker thread is read by the click, touch, seek bar and media
 * player callbacks.
 */
package com.calvabex.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.flixster.android.captioning.CaptionView;
import com.flixster.android.captioning.CaptionedPlayer;
import com.calvabex.actionx.ActionX;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.shareintentutils.App;
import com.calvabex.shareintentutils.AppListAdapter;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * This one activity fills every listener role, so onClick and onProgressChanged tell their sources
 * apart by view id, and the media callbacks serve both the ad clip and the content items.
 */
public class VideoViewer extends MFActivity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, View.OnTouchListener, View.OnClickListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * The preroll screen sends this result code back to cancel; onActivityResult finishes the
	 * viewer on it and plays the item on any other code.
	 */
	public static final int RESULT_USER_CANCELLED = 3;
	private TextView mVideoTitle;
	private VideoView mVideoView;
	private LinearLayout mBusyIcon;
	private ImageButton btnScaleVideo;
	private ImageButton btnPlayPause;
	private List<ContentTable.ContentItem> mContentList = null;
	private String mSectionLabel = null;
	/**
	 * True only from onPrepared until completion, an error or a new playCurrentVideo; rewind and
	 * forward do nothing while it is false.
	 */
	private boolean isPlaying = false;
	/**
	 * Set when onPause or the play/pause button paused playback; onResume restarts playback only
	 * when it is set.
	 */
	private boolean isPaused = false;
	/**
	 * Playback position in milliseconds, saved by onPause and restored by onResume.
	 */
	private int currentPosition = 0;
	/**
	 * Index into mContentList of the item being shown; prev, next and onCompletion move it and
	 * every lookup uses it, so it must stay within 0 to size minus 1.
	 */
	private int mCurrentVideoIndex;
	private boolean isControllerVisible = true;
	/**
	 * Ad clip URL, set only in the multi-item mode; when non-null, setupVideoView plays it in this
	 * view instead of taking the preroll path.
	 */
	private String mAdUrl = null;
	/**
	 * While true, the touch handler toggles the ad banner instead of the controls, and
	 * onCompletion treats the finished clip as the ad and moves on to the selected item.
	 */
	private boolean isAdPlaying = false;
	private LinearLayout mAdvtBanner;
	private boolean isAdvtBannerVisible = false;
	private SeekBar mSeekBar;
	private SeekBar mVolumeBar;
	private TextView mCurrentPosition;
	private TextView mDuration;
	/**
	 * Current sizing mode; onPrepared reapplies it for each new clip, and the scale button toggles
	 * it.
	 */
	private VideoScale mVideoScale = VideoScale.SCALE_TO_FIT;
	/**
	 * Pixel size of the current clip, read in onPrepared and used by scaleVideo.
	 */
	private int mVideoHeight = 0;
	private int mVideoWidth = 0;
	private String storyUrl = null;
	/**
	 * Intent flags. The first and third build a one-item list from intent extras, and all three
	 * disable prev/next and make completion close the viewer.
	 */
	private boolean isCalledFromArticleView, isFromTimeline, isLiveTV;
	/**
	 * Recreated by each setupVideoView so captions bind to the views of the layout just inflated.
	 */
	private VideoCCPlayer mVideoCCPlayer;

	// preroll ad changes
	private final int PRE_ROLL_AD = 2;
	/**
	 * An empty extra is turned into null, so playPrerollAd goes straight to playVideo.
	 */
	private String mPrerollAdUrl = null;
	/**
	 * Share link of the current item, set by playCurrentVideo; the share button is shown only when
	 * it is non-empty.
	 */
	private String mUrlToShare;
	private AppListAdapter mAppListAdapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Intent intent = getIntent();
		isCalledFromArticleView = intent
				.getBooleanExtra("FromMediaViewer", false);
		isFromTimeline = intent.getBooleanExtra("timeline", false);
		isLiveTV = intent.getBooleanExtra("isLiveVideo", false);

		if (isCalledFromArticleView)
			storyUrl = intent.getStringExtra("story_url");

		mSectionLabel = intent.getStringExtra("section_label");
		mPrerollAdUrl = intent
				.getStringExtra("preroll_ad_url");
		if ((mPrerollAdUrl != null) && (mPrerollAdUrl.length() == 0)) {
			mPrerollAdUrl = null;
		}

		// Article and live modes build a one-element list from the intent extras, so index 0 is
		// the only valid position.
		if (isCalledFromArticleView || isLiveTV) {
			mContentList = new Vector<ContentTable.ContentItem>(1);
			ContentTable.ContentItem video = new ContentTable.ContentItem();
			video.setTitle(intent
					.getStringExtra("video_title"));
			video.setUrl(intent.getStringExtra("video_url"));
			video.setType(intent
					.getStringExtra("media_type"));
			video.setShareUrl(intent
					.getStringExtra("share_url"));
			mContentList.add(video);
			mCurrentVideoIndex = 0;
		} else {
			// Timeline and section modes point at the static list held by SectionFront, so the
			// index extra must fit that list as it stands.
			mContentList = SectionFront.mContentList;
			mCurrentVideoIndex = intent.getIntExtra(
					"selected_video_index", 0);
			mAdUrl = intent.getStringExtra("ad_url");
		}

		// Passing true disables prev/next for single-item modes and starts the ad or preroll
		// sequence.
		setupVideoView(true);
	}

	@Override
	protected void onPause() {
		// Cleared first, so a clip the user had already paused is not restarted by onResume.
		isPaused = false;
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
			currentPosition = mVideoView.getCurrentPosition();
			isPaused = true;
			btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mVideoView != null) {
			if (isPaused) {
				// Restarts at the position saved in onPause, and only when onPause was what paused
				// it.
				mVideoView.start();
				mVideoView.seekTo(currentPosition);
				isPaused = false;
				btnPlayPause
						.setImageResource(android.R.drawable.ic_media_pause);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any code other than the cancel code plays the item, including RESULT_CANCELED from
		// pressing back on the preroll screen.
		if (requestCode == PRE_ROLL_AD) {
			if (resultCode == RESULT_USER_CANCELLED) {
				finish();
			} else {
				playVideo();
			}
		} else if (requestCode == 153) {
			// For request code 153, the item plays when the pay meter is off, when the result code
			// is 2, or when Subscription reports SL_SUBSCRIBED for the current item; otherwise the
			// viewer closes.
			Subscription.Status subscriptionStatus;
			if (!PayMeterOverlay.isPayMeterEnabled(this)) {
				subscriptionStatus = Subscription.Status.SL_SUBSCRIBED;
			} else if (resultCode == 2) {
				subscriptionStatus = Subscription.Status.SL_SUBSCRIBED;
			} else {
				subscriptionStatus = Subscription.getStatus(this,
						mContentList.get(mCurrentVideoIndex));
			}
			if (subscriptionStatus == Subscription.Status.SL_SUBSCRIBED) {
				playCurrentVideo();
			} else {
				finish();
			}
		}
	}

	/**
	 * Inflates the layout and rebinds every view field and listener, which is why onCompletion
	 * calls it with false before the next item; only the first call starts an ad clip or the
	 * preroll sequence.
	 */
	private void setupVideoView(boolean isFirstTime) {
		setContentView(R.layout.video_viewer);
		
		
		// Greys out and disables prev and next in the modes that don't offer stepping; later calls
		// with false come only from the section mode, where all three flags are false.
		if (isFirstTime && (isCalledFromArticleView || isFromTimeline || isLiveTV)) {
			ImageButton prev = (ImageButton) findViewById(R.id.prev);
			prev.setImageResource(android.R.drawable.ic_media_previous);
			prev.setColorFilter(0xff666666, PorterDuff.Mode.SRC_ATOP);
			prev.setEnabled(false);
			ImageButton next = (ImageButton) findViewById(R.id.next);
			next.setImageResource(android.R.drawable.ic_media_next);
			next.setColorFilter(0xff666666, PorterDuff.Mode.SRC_ATOP);
			next.setEnabled(false);
		}
		
		// Live streams hide scaling, seeking and the seek bar.
		if(isLiveTV){
			findViewById(R.id.scaleVideo).setVisibility(View.GONE);
			findViewById(R.id.rewind).setVisibility(View.GONE);
			findViewById(R.id.forward).setVisibility(View.GONE);
			findViewById(R.id.seekBar).setVisibility(View.GONE);
		}

		mVideoTitle = (TextView) findViewById(R.id.title);
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		mSeekBar.setOnSeekBarChangeListener(this);
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The volume bar uses the music stream's own steps, from 0 to its maximum, so its progress
		// can go to setStreamVolume unchanged.
		int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mVolumeBar = (SeekBar) findViewById(R.id.volumeBar);
		mVolumeBar.setMax(max);
		mVolumeBar.setProgress(currentVolume);
		mVolumeBar.setOnSeekBarChangeListener(this);
		mCurrentPosition = (TextView) findViewById(R.id.currentPosition);
		mDuration = (TextView) findViewById(R.id.duration);
		mBusyIcon = (LinearLayout) findViewById(R.id.busyIcon);
		// The bringToFront calls keep the busy indicator and the title bar drawn above the video
		// surface.
		mBusyIcon.bringToFront();
		btnScaleVideo = (ImageButton) findViewById(R.id.scaleVideo);
		btnScaleVideo.setOnClickListener(this);
		btnPlayPause = (ImageButton) findViewById(R.id.playPause);
		btnPlayPause.setOnClickListener(this);
		findViewById(R.id.prev).setOnClickListener(this);
		findViewById(R.id.rewind).setOnClickListener(this);
		findViewById(R.id.forward).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		findViewById(R.id.done).setOnClickListener(this);
		findViewById(R.id.titleLayout).bringToFront();

		mVideoCCPlayer = new VideoCCPlayer();
		mVideoView = (VideoView) findViewById(R.id.video);
		mVideoView.setZOrderMediaOverlay(false);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnTouchListener(this);
		// Touches on the video and on the main container both go to onTouch, which toggles the
		// controls or the ad banner.
		findViewById(R.id.mainView).setOnTouchListener(this);

		if (isFirstTime) {
			// The ad clip plays in this view with the banner shown; when it ends, onCompletion
			// starts the selected item through playVideo.
			if (mAdUrl != null) {
				isAdPlaying = true;
				isAdvtBannerVisible = true;
				mAdvtBanner = (LinearLayout) findViewById(R.id.advtBanner);
				mAdvtBanner.setVisibility(View.VISIBLE);
				mAdvtBanner.bringToFront();

				mVideoView.setVideoURI(Uri.parse(mAdUrl));
				mVideoView.requestFocus();
				mVideoView.start();
			} 
			else {
				// Add preroll ad sequence here.
				playPrerollAd();
				Log.d("", "VideoViewer:setupVideoView()");
			}

		} // First Time creation
	}

	/**
	 * With a preroll URL, this starts the preroll screen for a result, and onActivityResult then
	 * plays or finishes; without one the item plays at once. It runs for the first item and for
	 * each prev, next and auto-advance.
	 */
	private void playPrerollAd() {

		if (mPrerollAdUrl != null) {
			Intent intent = new Intent(this, VideoPreRollAd.class);
			intent.putExtra("preroll_ad_url", mPrerollAdUrl);
			startActivityForResult(intent, PRE_ROLL_AD);
		} else {
			playVideo();
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// This stops the running seek bar ticker. Exceptions are swallowed so leaving still
			// works.
			mSeekBarTicker.interrupt();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			// Back and done both stop the ticker before closing, so it stops updating this
			// activity's views.
			mSeekBarTicker.interrupt();
			finish();

		} else if (id == R.id.share) {
			getSharingChoice();

		} else if (id == R.id.volumeMin) {
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Muting sets the stream to 0 and moves the bar to match; flag 0 asks for no system
			// volume UI.
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			mVolumeBar.setProgress(0);

		} else if (id == R.id.volumeMax) {
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
			mVolumeBar.setProgress(max);

		} else if (id == R.id.scaleVideo) {
			scaleVideo(null);

		} else if (id == R.id.rewind) {
			try {
				// Rewind steps back 5000 ms and forward steps ahead 3000 ms; both need isPlaying,
				// so they do nothing before onPrepared.
				if (isPlaying && mVideoView.canSeekBackward()) {
					mVideoView.seekTo(mVideoView.getCurrentPosition() - 5000);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else if (id == R.id.playPause) {
			try {
				// Toggles on the player's real state rather than on isPlaying. onPause clears
				// isPaused first, so a clip paused from this button stays paused after a resume.
				if (mVideoView.isPlaying()) {
					mVideoView.pause();
					isPaused = true;
					btnPlayPause
							.setImageResource(android.R.drawable.ic_media_play);
				} else {
					isPaused = false;
					mVideoView.start();
					btnPlayPause
							.setImageResource(android.R.drawable.ic_media_pause);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

		} else if (id == R.id.forward) {
			try	{
				if (isPlaying && mVideoView.canSeekForward()) {
					mVideoView.seekTo(mVideoView.getCurrentPosition() + 3000);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else if (id == R.id.prev) {
			// Moving to another item goes through the preroll step again; at either end of the
			// list the press does nothing.
			if (mCurrentVideoIndex > 0) {
				--mCurrentVideoIndex;
				playPrerollAd();
			}

		} else if (id == R.id.next) {
			if (mCurrentVideoIndex < mContentList.size() - 1) {
				++mCurrentVideoIndex;
				playPrerollAd();
			}

		} else if (id == R.id.done) {
			mSeekBarTicker.interrupt();
			finish();
		}
	}

	/**
	 * Builds an undimmed dialog placed at the back button's bottom edge, lists the supported share
	 * apps found on the device, loads their icons in the background and shares to the app tapped.
	 */
	public void getSharingChoice() {
		try {
			final Dialog choiceDialog = new Dialog(this);
			choiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = choiceDialog.getWindow();
			int y = findViewById(R.id.back).getBottom();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.y = y;
			lp.dimAmount = 0.0f;
			lp.windowAnimations = android.R.anim.fade_in;
			window.setAttributes(lp);
			choiceDialog.setContentView(R.layout.custom_sharing_dialog);

			ListView appsList = (ListView) choiceDialog
					.findViewById(R.id.custom_share_list);
			// loadInstalledApps returns null on failure; the next call then throws, the catch
			// swallows it, and no dialog appears.
			List<App> apps = loadInstalledApps();
			mAppListAdapter = new AppListAdapter(VideoViewer.this);
			mAppListAdapter.setListItems(apps);
			appsList.setAdapter(mAppListAdapter);

			// Load the icons as an async task to reduce blocking the UI
			new LoadIconsTask().execute(apps.toArray(new App[] {}));

			appsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					App app = (App) parent.getItemAtPosition(position);
					// One package is checked against device accounts before sharing, and with no
					// matching account only a toast appears; every other package shares at once.
					if (app.getPackageName().equals("com.twitter.android")) {
						choiceDialog.dismiss();
						if (isTwitterLoggedIn()) {
							sendToShareIntent(app.getPackageName());
						} else {
							Toast.makeText(
									VideoViewer.this,
									"Please Sign In to Twitter account using native app.",
									Toast.LENGTH_SHORT).show();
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

	/*
	 * AsyncTask to load the app icons in the background and not in the
	 * UI thread
	 */
	private class LoadIconsTask extends AsyncTask<App, Void, Void> {
		
		/**
		 * Runs off the UI thread: looks up each app's launch intent and its icon, stores null
		 * where none is found or the lookup throws, and hands the map, keyed by package name, to
		 * the adapter. onPostExecute then refreshes the list on the UI thread.
		 */
		@Override
		protected Void doInBackground(App... params) {
			Map<String, Drawable> icons = new HashMap<String, Drawable>();
			PackageManager manager = getApplicationContext().getPackageManager();

			for (App app : params) {
				String pkgName = app.getPackageName();
				Drawable icon = null;
				try {
					Intent i = manager.getLaunchIntentForPackage(pkgName);
					if (null != i)
						icon = manager.getActivityIcon(i);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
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

	/**
	 * Returns true as soon as any device account type contains the package name, and false when
	 * none does or the lookup throws.
	 */
	protected boolean isTwitterLoggedIn() {
		boolean loggedIn = false;
		try {
			AccountManager am = AccountManager.get(this);
			Account[] accounts = am.getAccounts();
			for (Account account : accounts) {
				if (account.type.contains("com.twitter.android")) {
					loggedIn = true;
					return loggedIn;
				}
			}
			loggedIn = false;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return loggedIn;
	}

	/**
	 * Builds the message and starts an ACTION_SEND aimed at one package, all on a new thread;
	 * failures, such as a null share link, are only printed.
	 */
	protected void sendToShareIntent(final String packageName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String paperName = null;
					ConfigPrefs.AppPrefs pref = new ConfigPrefs.AppPrefs(VideoViewer.this);
					paperName = pref.getPaperName();
					String title = mContentList.get(mCurrentVideoIndex)
							.getTitle();
					// An empty title falls back to "Video From" followed by the paper name, with
					// no space between them.
					if (StringUtils.isEmpty(title)) {
						title = "Video From"
								+ new ConfigPrefs.AppPrefs(VideoViewer.this).getPaperName();
					}
					title = Utils.stripHTMLTags(title);
					String link = mUrlToShare;
					if (!link.startsWith("http://") && !link.startsWith("https://")) {
						link = "http://" + link;
					}
					String msgText;
					if (packageName.equals("com.twitter.android")) {
						// Resrtict title to 80 characters
						if (title.length() > 80) {
							// Titles over 80 characters keep the first 80 plus "...", so a
							// 100-character title becomes 83. The message is title, short link and
							// handle joined by spaces, ending in a space when no handle is set.
							title = title.substring(0, 80) + "...";
						}
						String twitterHandleStr = new ConfigPrefs.AppPrefs(
								VideoViewer.this).getTwitterHandle();
						String twitterHandle = "";
						if (twitterHandleStr != null
								&& !twitterHandleStr.equals("")) {
							twitterHandle = twitterHandleStr;
						}
						String shortUrl = NetworkHelper.createShortUrl(link);
						msgText = title + " " + shortUrl + " " + twitterHandle;
					} else {
						// Other apps get a labelled block, with the title, the link and the paper
						// name each on lines of their own.
						msgText = "Title:\n" + title + "\n\nLink:\n" + link
								+ "\n\n(Sent from " + paperName + ")";
					}
					Intent targetedShareIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					targetedShareIntent.setType("text/plain");
					// The two mail packages also get a subject line.
					if (StringUtils.equals(packageName, "com.android.email")
							|| StringUtils.equals(packageName,
									"com.google.android.gm")) {
						targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT,
								"Article from " + paperName);
						targetedShareIntent.putExtra(Intent.EXTRA_TEXT, msgText);

					} else {
						targetedShareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
					}
					// setPackage limits the intent to the chosen app's activities.
					targetedShareIntent.setPackage(packageName);
					startActivity(targetedShareIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Returns share targets in the fixed order of sequencearr, not the order the package manager
	 * reports. Each listed package appears at most once, packages with no text/plain ACTION_SEND
	 * activity are left out, and any failure returns null.
	 */
	private List<App> loadInstalledApps() {
		List<App> list = null;
		try {
			list = new ArrayList<App>();
			String[] sequencearr = { "com.facebook.katana",
					"com.twitter.android", "com.google.android.apps.plus",
					"com.android.email", "com.google.android.gm",
					"com.android.mms", "com.ideashower.readitlater.pro",
					"com.instapaper.android", "com.facebook.orca",
					"com.whatsapp" };
			Intent intent = new Intent(Intent.ACTION_SEND, null);
			intent.setType("text/plain");
			final List<ResolveInfo> resInfo = getPackageManager()
					.queryIntentActivities(intent, 0);
			PackageManager pm = getPackageManager();
			for (String s : sequencearr) {
				for (final ResolveInfo resolveInfo : resInfo) {
					String packageName = resolveInfo.activityInfo.packageName;
					if (s.equals(packageName)) {
						App app = new App();
						app.setTitle(resolveInfo.activityInfo.loadLabel(pm)
								.toString());
						app.setPackageName(packageName);
						list.add(app);
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return list;
	}

	/**
	 * Posted 3000 ms after the ad starts or the banner is shown; hides the banner and keeps the
	 * flag in step.
	 */
	private final Runnable hideTopBand = new Runnable() {
		@Override
		public void run() {
			mAdvtBanner.setVisibility(View.INVISIBLE);
			isAdvtBannerVisible = false;
		}
	};

	/**
	 * Acts only on ACTION_UP and returns true for every event, so it consumes all touches.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (isAdPlaying) {
				// toggle ad banner
				if (isAdvtBannerVisible) {
					mAdvtBanner.setVisibility(View.INVISIBLE);
				} else {
					mAdvtBanner.setVisibility(View.VISIBLE);

					// Removing the pending hide first gives the banner a full 3000 ms after each
					// show.
					mVideoView.removeCallbacks(hideTopBand);
					mVideoView.postDelayed(hideTopBand, 3000);
				}
				isAdvtBannerVisible = !isAdvtBannerVisible;
			} else {
				// toggle controls
				if (!isControllerVisible) {
					mVideoView.post(showControls);
				} else {
					mVideoView.removeCallbacks(hideControls);
					mVideoView.post(hideControls);
				}
			}
		}
		return true;
	}

	/**
	 * Single-item modes skip the pay meter. Otherwise PayMeterOverlay.showOverlayIfRequired is
	 * asked about the current item, and the item plays only when it returns false.
	 */
	private void playVideo() {
		try {
			if (isLiveTV || isFromTimeline || isCalledFromArticleView){
				playCurrentVideo();
			}
			else if (!PayMeterOverlay.showOverlayIfRequired(VideoViewer.this,
					mContentList.get(mCurrentVideoIndex))) {
				playCurrentVideo();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Resets state and stops any clip in progress along with its ticker. It then shows the title
	 * and share button, loads captions and starts the new URI, and resets the seek bar and time
	 * labels until onPrepared fills them in.
	 */
	private void playCurrentVideo() {
		try	{
			isPlaying = false;
			isPaused = false;
			if (mVideoView.isPlaying()) {
				mSeekBarTicker.interrupt();
				mVideoView.stopPlayback();
			}
			ContentTable.ContentItem cItem = mContentList.get(mCurrentVideoIndex);
			String videoTitle = Utils.stripHTMLTags(cItem.getTitle());
			if (videoTitle == null) {
				videoTitle = "";
			}
			mVideoTitle.setText(Utils.stripHTMLTags(videoTitle));
			mVideoTitle.requestFocus();
			mUrlToShare = cItem.getShareUrl();
			String videoUrl = cItem.getUri();
			if (mUrlToShare != null && mUrlToShare.length()!= 0) {
				findViewById(R.id.share).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.share).setVisibility(View.GONE);
			}
			
			String ccUrl = cItem.getDfxpUri();
			// Captions are prepared only when the item has a DFXP caption URL; otherwise the
			// player is prepared with none, which clears the previous clip's captions.
			if (ccUrl != null) {
				setupCaptions();
			} else {
				mVideoCCPlayer.prepareCaptions(this, mVideoView, captionViews(), null);
			}
			Utils.log("xxx: "+videoUrl);
			mVideoView.setVideoURI(Uri.parse(videoUrl));
			mVideoView.seekTo(0);
			mVideoView.start();
			mBusyIcon.setVisibility(View.VISIBLE);
			mSeekBar.setProgress(0);
			mCurrentPosition.setText("00:00");
			mDuration.setText("--:--");
			// Max stays 0 until onPrepared sets the duration, so onProgressChanged skips its
			// percentage events meanwhile.
			mSeekBar.setMax(0);
			mSeekBar.setSecondaryProgress(0);
			String type = cItem.getType();
			// The "p" event is logged only for items typed video or audio, in any letter case;
			// other types log nothing here, while onCompletion logs any non-video type as audio.
			if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("video")) {
				Analytics.logMediaEvent("Video", mSectionLabel, videoUrl, videoTitle, "video", "p");
			} else if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("audio")) {
				Analytics.logMediaEvent("Audio", mSectionLabel, videoUrl, videoTitle, "audio", "p");
			}

			WhizGoogleAnalytics.logEvent("Video Interactions", "Thumbnail Viewed", videoUrl, mSectionLabel, storyUrl, null);
			ActionX.logReadArticle(VideoViewer.this, mSectionLabel);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Both prepareCaptions forms delegate unchanged. captionHandler, passed in setupCaptions, maps
	 * message 0 to rollCaptions, 1 and 2 to a log line and 3 to a toast, and ignores any other
	 * code.
	 */
	private class VideoCCPlayer extends CaptionedPlayer {
		public final Handler captionHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					rollCaptions();
					break;
				case 1:
				case 2:
					Utils.log("Unable to display captions. Check the captions URL.");
					break;
				case 3:
					Toast.makeText(VideoViewer.this,
							"Captions are currently disabled.",
							Toast.LENGTH_LONG).show();
					break;
				}
			}
		};

		@Override
		public void prepareCaptions(Context context, VideoView vv,
				CaptionView[] captionViews, String captionFileUrl) {
			super.prepareCaptions(context, vv, captionViews, captionFileUrl);
		}

		@Override
		public void prepareCaptions(Context context, VideoView vv,
				CaptionView[] captionViews, String captionFileUrl,
				Handler notificationHandler) {
			super.prepareCaptions(context, vv, captionViews, captionFileUrl,
					notificationHandler);
		}
	}

	/**
	 * Looks up the four caption views in the current layout on each call, so the new views are
	 * used after setupVideoView re-inflates.
	 */
	private CaptionView[] captionViews() {
		CaptionView[] captionViews = new CaptionView[4];
		captionViews[0] = (CaptionView) findViewById(R.id.caption1);
		captionViews[1] = (CaptionView) findViewById(R.id.caption2);
		captionViews[2] = (CaptionView) findViewById(R.id.caption3);
		captionViews[3] = (CaptionView) findViewById(R.id.caption4);
		return captionViews;
	}

	/**
	 * Called only when the current item has a DFXP URI; that URI and captionHandler go to the
	 * player.
	 */
	private void setupCaptions() {
		ContentTable.ContentItem cItem = mContentList.get(mCurrentVideoIndex);
		mVideoCCPlayer.prepareCaptions(this, mVideoView, captionViews(),
				cItem.getDfxpUri(), mVideoCCPlayer.captionHandler);
	}

	/**
	 * Single-item modes log the finish and close. In section mode, the end of the ad clip starts
	 * the selected item. The end of an item logs "f" and moves to the next item with a fresh
	 * layout and preroll step, or closes after the last.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		isPlaying = false;
		mSeekBarTicker.interrupt();
		ContentTable.ContentItem item = mContentList.get(mCurrentVideoIndex);

		if (isCalledFromArticleView || isFromTimeline || isLiveTV) {
			if (item.getType().equalsIgnoreCase("video")) {
				Analytics.logMediaEvent("Video", mSectionLabel,
						item.getUri(), item.getTitle(), "video", "f");
			} else {
				Analytics.logMediaEvent("Audio", mSectionLabel,
						item.getUri(), item.getTitle(), "audio", "f");
			}
			finish();
		}

		else {
			if (isAdPlaying) {
				isAdPlaying = false;
				mAdvtBanner.setVisibility(View.INVISIBLE);
				playVideo();
			} else {
				if (item.getType().equalsIgnoreCase("video")) {
					Analytics.logMediaEvent("Video", mSectionLabel,
							item.getUri(), item.getTitle(), "video", "f");
				} else {
					Analytics.logMediaEvent("Audio", mSectionLabel,
							item.getUri(), item.getTitle(), "audio", "f");
				}

				if (mCurrentVideoIndex < mContentList.size() - 1) {
					++mCurrentVideoIndex;

					// Add preroll ad
					setupVideoView(false);
					playPrerollAd();
				} else {
					finish();
				}
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		try	{
			mBusyIcon.setVisibility(View.INVISIBLE);

			// The ad only schedules its banner hide; content shows the controls now and hides them
			// after 10000 ms.
			if (isAdPlaying) {
				mVideoView.removeCallbacks(hideTopBand);
				mVideoView.postDelayed(hideTopBand, 3000);
			} else {
				mVideoView.removeCallbacks(showControls);
				mVideoView.post(showControls);
				mVideoView.removeCallbacks(hideControls);
				mVideoView.postDelayed(hideControls, 10000);
			}

			// Reapplies the current mode with the new clip's size; passing an explicit value sets
			// the mode rather than toggling it.
			mVideoHeight = mp.getVideoHeight();
			mVideoWidth = mp.getVideoWidth();
			if (mVideoScale == VideoScale.NO_SCALE) {
				scaleVideo(VideoScale.NO_SCALE);
			} else {
				scaleVideo(VideoScale.SCALE_TO_FIT);
			}

			// Whole seconds; the seek bar, buffering and ticker all use this scale. For 125000 ms
			// this gives 125 s, which is 2 min 5 s, shown as 02:05.
			int duration = mp.getDuration() / 1000;
			mSeekBar.setMax(duration);
			int min = duration / 60;
			int sec = duration % 60;
			Formatter formatter = new Formatter();
			formatter.format("%02d:%02d", min, sec);
			mDuration.setText(formatter.toString());
			formatter.close();

			// A new thread runs the run() body of updateSeekBar on every prepare, and the previous
			// ticker is stopped first.
			mSeekBarTicker.interrupt();
			mSeekBarTicker = new Thread(updateSeekBar);
			mSeekBarTicker.start();

			mp.setOnBufferingUpdateListener(this);
			mp.setScreenOnWhilePlaying(true);
			// Set only after the ticker starts, which enables rewind and forward.
			isPlaying = true;

			ContentTable.ContentItem cItem = mContentList.get(mCurrentVideoIndex);
			// Article and live views log with the story URL; the other modes log the screen view
			// without a section.
			if (isCalledFromArticleView || isLiveTV) {
				WhizGoogleAnalytics.logScreenView(cItem.getUri(),
						mSectionLabel, storyUrl, null);
						
				WhizGoogleAnalytics.logEvent("Video Interactions", 
						"Article Video Played", cItem.getUri(), mSectionLabel, storyUrl, null);
			} else {
				WhizGoogleAnalytics.logScreenView(cItem.getUri(), null, null, null);
				WhizGoogleAnalytics.logEvent("Video Interactions", "Section Video Played", 
						cItem.getUri(), mSectionLabel, null, null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Two sizing modes: fill the display height keeping the aspect ratio, or show the clip's own
	 * pixel size.
	 */
	private enum VideoScale {
		SCALE_TO_FIT, NO_SCALE
	};

	/**
	 * A null argument toggles between modes, and a value applies that mode. For example, a 640x360
	 * clip on a display 1080 pixels high gets height 1080 and width 640 * 1080 / 360 = 1920. A
	 * zero clip height makes the division throw, and the catch leaves the layout unchanged.
	 */
	private void scaleVideo(VideoScale videoScale) {
		try {
			ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
			if (videoScale == null) {
				if (mVideoScale == VideoScale.NO_SCALE) {
					DisplayMetrics dm = getResources().getDisplayMetrics();
					int height = dm.heightPixels;
					int width = mVideoWidth * height / mVideoHeight;

					lp.height = height;
					lp.width = width;
					mVideoScale = VideoScale.SCALE_TO_FIT;
					btnScaleVideo
							.setImageResource(R.drawable.video_resize_noresize);
				} else if (mVideoScale == VideoScale.SCALE_TO_FIT) {
					lp.height = mVideoHeight;
					lp.width = mVideoWidth;
					mVideoScale = VideoScale.NO_SCALE;
					btnScaleVideo.setImageResource(R.drawable.video_resize_fit);
				}
			} else if (videoScale == VideoScale.SCALE_TO_FIT) {
				DisplayMetrics dm = getResources().getDisplayMetrics();
				int height = dm.heightPixels;
				int width = mVideoWidth * height / mVideoHeight;

				lp.height = height;
				lp.width = width;
				mVideoScale = VideoScale.SCALE_TO_FIT;
				btnScaleVideo.setImageResource(R.drawable.video_resize_noresize);
			} else if (videoScale == VideoScale.NO_SCALE) {
				lp.height = mVideoHeight;
				lp.width = mVideoWidth;
				mVideoScale = VideoScale.NO_SCALE;
				btnScaleVideo.setImageResource(R.drawable.video_resize_fit);
			}
			mVideoView.setLayoutParams(lp);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion; the user sees a toast with both codes.
		Utils.log("onError(" + what + ", " + extra + ")");
		isPlaying = false;
		try {
			mBusyIcon.setVisibility(View.INVISIBLE);
			String errStr = "Error(" + what + ", " + extra + ") "
					+ getString(R.string.errVideoError);
			showToast(errStr);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		try	{
			// Buffered amount is in seconds, on the seek bar's scale. For example, a 300000 ms
			// duration at 40 percent gives 300 * 40 / 100 = 120.
			int buffer = (mp.getDuration() / 1000) * percent / 100;
			mSeekBar.setSecondaryProgress(buffer);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Both bars use this listener, and any bar other than mSeekBar is the volume bar.
		if (seekBar.getId() == mSeekBar.getId()) {
			// Only user drags seek, converting seconds to milliseconds; the ticker's setProgress
			// calls arrive with fromUser false.
			if (fromUser) {
				mVideoView.seekTo(progress * 1000);
			}
			// Event for video progress
			int max = seekBar.getMax();
			// With max 200, progress 50 gives 25 and logs a "25" event; before onPrepared, max is
			// 0 and this is skipped.
			if (max > 0) {
				int percentage = progress * 100 / max;
				if (percentage == 25 || percentage == 50 || percentage == 75) {
					ContentTable.ContentItem cItem = mContentList.get(mCurrentVideoIndex);
					String type = cItem.getType();
					if (!TextUtils.isEmpty(type)
							&& type.equalsIgnoreCase("video")) {
						Analytics.logMediaEvent("Video", mSectionLabel,
								cItem.getUri(), cItem.getTitle(), "video", ""
										+ percentage);
					} else if (!TextUtils.isEmpty(type)
							&& type.equalsIgnoreCase("audio")) {
						Analytics.logMediaEvent("Audio", mSectionLabel,
								cItem.getUri(), cItem.getTitle(), "audio", ""
										+ percentage);
					}
				}
			}
		} else {
			// Volume bar progress is in music stream steps.
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Shows the title bar and controls only if they are hidden, then schedules a hide after 10000
	 * ms, replacing any pending one.
	 */
	private final Runnable showControls = new Runnable() {
		@Override
		public void run() {
			if (!isControllerVisible) {
				isControllerVisible = true;
				findViewById(R.id.titleLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.title).requestFocus();
				findViewById(R.id.controller).setVisibility(View.VISIBLE);
				findViewById(R.id.titleLayout).bringToFront();
				findViewById(R.id.controller).bringToFront();
				mVideoView.removeCallbacks(hideControls);
				mVideoView.postDelayed(hideControls, 10000);
			}
		}
	};

	/**
	 * Hides both bars only if they are shown; the flag keeps onTouch's toggle in step.
	 */
	private final Runnable hideControls = new Runnable() {
		@Override
		public void run() {
			if (isControllerVisible) {
				isControllerVisible = false;
				findViewById(R.id.titleLayout).setVisibility(View.INVISIBLE);
				findViewById(R.id.controller).setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * A single Thread instance is shared for the activity's lifetime and is never started itself:
	 * onPrepared runs its run() on a fresh thread each time, kept in mSeekBarTicker, which is the
	 * one to interrupt. The loop exits when position reaches the duration read at start, or on the
	 * interrupt check.
	 */
	private final Thread updateSeekBar = new Thread("updateSeekBar") {
		@Override
		public void run() {
			try {
				int time = 0;
				// Total is fixed when the loop starts. A duration under 1000 ms, or a negative
				// one, gives 0, so the body runs once and stops.
				final int total = mVideoView.getDuration() / 1000;
				do {
					// interrupted() checks, and clears, the flag of the thread running this body,
					// not the updateSeekBar object. An interrupt during sleep throws instead and
					// ends the loop through the catch.
					if (interrupted()) {
						break;
					}
					// The loop sleeps a second each turn, playing or paused.
					if (mVideoView.isPlaying()) {
						// Position in whole seconds to match the seek bar's max; the label text is
						// set on the UI thread.
						time = mVideoView.getCurrentPosition() / 1000;
						mSeekBar.setProgress(time);

						
						final int mm = time / 60;
						final int ss = time % 60;

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Formatter formatter = new Formatter();
								formatter.format("%02d:%02d", mm, ss);
								mCurrentPosition.setText(formatter.toString());
								formatter.close();	
							}
						});
					}
					sleep(1000);
				} while (time < total);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Starts as updateSeekBar, which is never started, so interrupt calls before the first prepare
	 * have a non-null target; onPrepared replaces it with each new ticker.
	 */
	private Thread mSeekBarTicker = updateSeekBar;
	
}
