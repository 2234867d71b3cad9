/*
 * Shows one gallery item from StoryView.getContentList() as a pager page, chosen by the index
 * newInstance stores in the arguments. The view shows the photo count, a feature image taken from
 * the first media entry, the title, and the description with HTML stripped. Tapping the image
 * checks the pay meter. If access is granted, the media JSON becomes a list of photo items that is
 * handed to PhotoViewer. Otherwise a locked-content dialog offers login through the host
 * StoryView.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvabex.activity.PayMeterOverlay;
import com.calvabex.activity.PhotoViewer;
import com.calvabex.activity.StoryView;
import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.Utils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment class for album gallery content
 *
 */
public class GalleryDetailFragment extends Fragment implements View.OnClickListener
{
	
    /**
     * Argument key that newInstance writes and onCreate reads back.
     */
    private static final String STORY_DATA_EXTRA = "resId";    
    private TextView mTitle;
    private TextView mDescription;
	/**
	 * Index into StoryView.getContentList(); it is 0 when the fragment has no arguments.
	 */
	private int mStoryNum;
	private TextView mMoreMediaLabel;
	private TextView mPhotoCount;

	
	ImageView thumb;

	ProgressBar busyicon;
	FrameLayout thumbsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        mStoryNum = getArguments() != null ? getArguments().getInt(STORY_DATA_EXTRA) : 0;
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View v = inflater.inflate(R.layout.gallery_detail_fragment, null, true);

        this.mTitle = (TextView) v.findViewById(R.id.title);
        thumb = (ImageView) v.findViewById(R.id.thumb);
		busyicon = (ProgressBar) v.findViewById(R.id.busyIcon);
		thumb.setTag(busyicon);
		thumb.setOnClickListener(this);

		mPhotoCount = (TextView) v.findViewById(R.id.photoCount);
    	mMoreMediaLabel = (TextView) v.findViewById(R.id.moreMediaLabel);
    	    	
        // getPhotoCount counts every array entry, null ones included, while onClick skips nulls.
        // For [a, null, b] this shows 3 but the viewer gets 2 photos.
        mMoreMediaLabel.setText("Tap to browse the gallery ("+getPhotoCount(StoryView.getContentList().get(mStoryNum))+")");
        mPhotoCount.setText(""+getPhotoCount(StoryView.getContentList().get(mStoryNum)));

		// Load the thumbnail
		String mediaList = StoryView.getContentList().get(mStoryNum).getMediaList();
		// Starts empty so that an empty, null-first or unparseable media list hands "" to
		// loadFeatureImage.
		String thumbnailUrl = "";
		try
		{
			JSONArray mediaArray = new JSONArray(mediaList);
			if(mediaArray!=null && mediaArray.length()>0 && !mediaArray.isNull(0))
			{
				JSONObject mediaContent = mediaArray.getJSONObject(0);
				String type = mediaContent.optString("type");
				// Video and audio entries have a separate thumbnail, while other types use the
				// media URL itself. This matches the fallback rule in Offline.downloadThumbnail.
				if(type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio"))
				{
					thumbnailUrl = mediaContent.optString("thumbnail");
				}
				else
				{
					thumbnailUrl =  mediaContent.optString("media");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		loadFeatureImage(thumb, thumbnailUrl);

		this.mTitle = (TextView) v.findViewById(R.id.title);
        
        mTitle.setText(StoryView.getContentList().get(mStoryNum).getTitle());
        mDescription = (TextView) v.findViewById(R.id.description);

    	String desc = StoryView.getContentList().get(mStoryNum).getDescription();
        desc = Utils.stripHTMLTags(desc);
		// The text is set only when something is left after stripping; otherwise the layout's own
		// text stays.
		if (!TextUtils.isEmpty(desc))
		{
			mDescription.setText(desc);
		}

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) thumb.getLayoutParams();
		int height = UIUtils.getLogicalScreenHeight(getActivity());
		// The image height is 40% of the logical screen height, e.g. 1280 gives 512 after the int
		// cast truncates.
		lp.height = (int) (height*0.4);
		thumb.setLayoutParams(lp);

        return v;
    }

    /**
     * The index goes into the arguments Bundle, not a field, so onCreate can read it again after
     * the fragment is recreated.
     */
    public static GalleryDetailFragment newInstance(int storyNum)
    {
    	GalleryDetailFragment f = new GalleryDetailFragment();

        // Supply story input as an argument.
        Bundle args = new Bundle();
        args.putInt(STORY_DATA_EXTRA, storyNum);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onClick(View v)
    {
    	// image clicked to view entire gallery
    	if(v.getId()==R.id.thumb)
    	{
    		try
    		{
				Subscription.Status subscriptionStatus;
				// With the pay meter off, every item counts as subscribed and
				// Subscription.getStatus is not called.
				boolean isPayMeterEnabled = PayMeterOverlay.isPayMeterEnabled(getActivity());
				if(!isPayMeterEnabled)
					subscriptionStatus = Subscription.Status.SL_SUBSCRIBED;
				else
					subscriptionStatus = Subscription.getStatus(getActivity(), (ContentTable.ContentItem) StoryView.getContentList().get(mStoryNum));

    			if(subscriptionStatus == Subscription.Status.SL_SUBSCRIBED)
    			{
    				int count = 0;
    				ContentTable.ContentItem gallery = StoryView.getContentList().get(mStoryNum);
    				String mediaList = gallery.getMediaList();

    				JSONArray mediaArray = null;
    				// A null or empty media list leaves count at 0, which leads to the toast
    				// below.
    				if(mediaList!=null && mediaList.length()>0)
    				{
    					mediaArray = new JSONArray(mediaList);
    					count = mediaArray.length();
    				}
    				if(count>0)
    				{
						// The capacity is count, but null entries are skipped, so the list can end
						// up smaller.
						Vector<ContentTable.ContentItem> photoList = new Vector<ContentTable.ContentItem>(count);
						for( int i = 0; i < count; i++ )
						{
							if(mediaArray.isNull(i))
								continue;

							ContentTable.ContentItem photo = new ContentTable.ContentItem();
							JSONObject mediaContent = mediaArray.getJSONObject(i);
							photo.setUrl(mediaContent.optString("media"));
							photo.setIconPath(mediaContent.optString("thumbnail"));
							photo.setDescription(mediaContent.optString("caption"));
							photo.setSectionId(gallery.getSectionID());
							photoList.add(photo);
						}
						if(photoList.size()!=0)
						{
							// The photos go to PhotoViewer through its static mPhotoList field,
							// set before startActivity. Only the album title travels in the
							// intent.
							PhotoViewer.mPhotoList = photoList;

        					Intent intent = new Intent(getActivity(), PhotoViewer.class);
        					String albumTitle = gallery.getTitle();
        					intent.putExtra("AlbumTitle", albumTitle);
        					startActivity(intent);
        					// Returning here skips the no-images toast.
        					return;
        				}
        			}
        			// Reached when the media list is missing or empty, or when every entry is
        			// null.
        			Toast.makeText(getActivity(), "Sorry! No images in selected album. Please check again later!", Toast.LENGTH_LONG).show();
        		}
    			else
    			{
    				// The runnable casts the host activity to StoryView when it runs, so this
    				// fragment must live in a StoryView for login to work.
    				Runnable launchLoginActivity = new Runnable()
	    			{
	    	    		@Override
						public void run()
	    	    		{
	    	    			((StoryView)getActivity()).doLogin();
	    	    		}
	    			};
					// The login button runs launchLoginActivity; cancel has no action.
					Utils.showDialog(getActivity(), R.string.locked_content, R.string.locked_content_msg, R.string.login, android.R.string.cancel, launchLoginActivity, null);
	    		}
    		}
			catch(Exception e)
			{
				e.printStackTrace();
			}		
    	}
	}

	/**
	 * The function displays the passed feature image in the passed image view.
	 * 
	 * @param imgView
	 *        The image view to be filled with the the image.
	 * @param imgUrl
	 *        The URL of the feature image to be loaded.
	 */
	public void loadFeatureImage(ImageView imgView, String imgUrl)
	{
		try
		{
	        // Getting imageloader instance
			DisplayImageOptions imgOptions = Utils.getImageOptions();
			// Fresh display options and a listener come from Utils on every call.
			SimpleImageLoadingListener listener = Utils.getImageListener();
	
	        ImageLoader.getInstance().displayImage(imgUrl, imgView, imgOptions, listener);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/*
	 * This function returns number of pictures in the album
	 * using passed contentobject param
	 */
	private int getPhotoCount(ContentTable.ContentItem gallery) 
	{
		// Returns the raw array length, nulls included, or 0 when the list is null, empty or fails
		// to parse.
		try
		{
			String mediaList = gallery.getMediaList();
			if(mediaList!=null && mediaList.length()>0)
			{
				JSONArray mediaArray = new JSONArray(mediaList);
				return mediaArray.length();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
        
        return 0;
	}



}
