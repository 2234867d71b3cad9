package com.calvabex.offline;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Offline extends SectionHandler
{
    /**
     * One option set shared by every synchronous image load below, so offline fetches use the same
     * cache settings as the reader screens.
     */
    private final static DisplayImageOptions imgOptions = Utils.getImageOptions();

    private static NotificationManager mNotifyManager;
    private static NotificationCompat.Builder mBuilder;
	/**
	 * Set for the whole run of downloadAllSections and cleared in its finally block, even when an
	 * exception stops the loop.
	 */
	public static boolean isDownloading = false;

	/**
	 * The function downloads all the sections and their contents.
	 * 
	 * @param context
	 *        The context in which the function is called.
	 * @param downloadStoryImage
	 *        Flag to tell whether to download thumbnails of the story
	 * @param downloadGalleries
	 *        Flag to tell whether to download gallery images (include full gallery or not)
	 */
	public static void downloadAllSections(Context context, boolean downloadStoryImage, boolean downloadGalleries)
	{
		try
		{
			isDownloading = true;

            mNotifyManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder =  new NotificationCompat.Builder(context);
            mBuilder.setContentTitle("Offline Data Download- "+new ConfigPrefs.AppPrefs(context).getPaperName())
            .setContentText("Download in progress")
            .setSmallIcon(R.drawable.ic_stat_name)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.app_icon));

			// Progress is reported per main section, so a main section with subsections passes its
			// own index i for every subsection it contains.
			int mainSectionCount = mMainSectionList.size();
			for(int i=0; i<mainSectionCount; i++)
			{
				NewsSection mainSection = mMainSectionList.get(i);
				// A main section with subsections is never downloaded itself; only its subsections
				// are. A null or empty subsection list means the main section is downloaded
				// directly.
				if(mainSection.mSubSectionList!=null && mainSection.mSubSectionList.size()>0)
				{
					int subSectionCount = mainSection.mSubSectionList.size();
					for(int j=0 ;j<subSectionCount; j++)
					{
						NewsSection subSection = mainSection.mSubSectionList.get(j);
						downloadSection(context, subSection, downloadStoryImage, downloadGalleries, mainSectionCount, i);
					}
				}
				else
				{					
					downloadSection(context, mainSection, downloadStoryImage, downloadGalleries, mainSectionCount, i);
				}
			}
            // The notification builder is reused from the start of the run. setProgress(0,0,false)
            // removes the bar, and sound and vibrate defaults apply only to this final notice.
            mBuilder.setContentText("Download complete")
            // Removes the progress bar
                    .setProgress(0,0,false)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

            // Issues the notification
            mNotifyManager.notify(0, mBuilder.build());

			//Identify the state of the mobile 
			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

			// Check if it is other than normal mode
			if(am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
			{
				//Get Vibrator instance
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				//Vibrate the mobile phone
				v.vibrate(500);
			}			
			
			// This flag is set only when every section has been walked without an exception
			// reaching the outer catch.
			ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(context);
			userPrefs.setOffline(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			isDownloading = false;
		}
	}

	/**
	 * This function downloads the data of the passed section.
	 * 
	 * @param context
	 *        The context in which the function is called.
	 * @param section
	 *        The NewsSection whose data is to be downloaded.
	 * @param downloadStoryImage
	 *        Flag to tell whether to download story images
	 * @param downloadGalleries
	 *        Flag to tell whether to download gallery images
	 */
	private static void downloadSection(Context context, NewsSection section, boolean downloadStoryImage,
			boolean downloadGalleries, int mainSectionCount, int currentItem)
	{
		try
		{
			// Saved, iSay, search result, webkit and timeline sections have no downloadable feed content, so
			// they return before any progress is shown.
			if( ( section.mSectionType == SectionType.SAVED ) || ( section.mSectionType == SectionType.ISAY ) 
					|| ( section.mSectionType == SectionType.SEARCH_RESULTS ) 
					|| ( section.mSectionType == SectionType.WEBKIT ) || ( section.mSectionType == SectionType.TIMELINE ) )
				return;

			notifyProgress(section.mLabel, mainSectionCount, currentItem);

			Vector<ContentTable.ContentItem> contentList = null;

			//Check for the section update time
			long lastUpdated = new SectionTable().getLastUpdated(section.mSectionId);

			//download contents from the server only if an update is needed
			if(Utils.isUpdateNeeded(lastUpdated))
			{
				contentList = NetworkHelper.getSectionContents(context, section, false);
			}
			else if( downloadStoryImage || downloadGalleries )
			{
				ContentTable contentTable = new ContentTable();
				contentList = contentTable.getAllContentList(section.mSectionId, false);
			}
			else
				return;

			if ( ( contentList != null ) && ( contentList.size() > 0 ) )
			{
				// The first item's type stands for the whole section. A gallery section is fetched
				// only with downloadGalleries, and video or audio sections never have images
				// fetched.
				if(contentList.get(0).getType().equals("gallery"))
				{
					if(downloadGalleries)
						downloadGallerySection(context, section, contentList);
				}
				else if( !contentList.get(0).getType().equals("video") &&
						!contentList.get(0).getType().equals("audio") )
				{
					if( downloadStoryImage )
						downloadStorySection(context, section, contentList);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * This function downloads all the images of the contents present inside the provided secion.
	 * 
	 * @param context
	 *        The context in which the function is called.
	 * @param section
	 *        The NewsSection whose data is to be downloaded.
	 * @param contentList
	 *        The list containing the exhaustive details of all the contents in the section
	 */
	private static void downloadStorySection(Context context, NewsSection section, Vector<ContentTable.ContentItem> contentList)
	{
		String sectionName = section.mLabel;						
		int storyCount = contentList.size();
		for ( int i = 0; i < storyCount; i++ )
		{			
			ContentTable.ContentItem storyItem = contentList.get(i);
			notifyProgress(sectionName, storyCount, i);
			// Story thumbnails are passed alsoDownloadFullImage=true. downloadThumbnail does not
			// read that flag, so it fetches one image either way.
			downloadThumbnail(context, storyItem, true);
		}

	}

	/**
	 * This function downloads all the images of the contents present inside the provided secion.
	 * 
	 * @param context
	 *        The context in which the function is called.
	 * @param section
	 *        The NewsSection whose data is to be downloaded.
	 * @param contentList
	 *        The list containing the exhaustive details of all the contents in the section
	 */
	private static void downloadGallerySection(Context context, NewsSection section, Vector<ContentTable.ContentItem> contentList)
	{
		String sectionName = section.mLabel;
		int galleryCount = contentList.size();
		for ( int i = 0; i < galleryCount; i++ )
		{			
			ContentTable.ContentItem gallery = contentList.get(i);
			notifyProgress(sectionName, galleryCount, i);
			downloadThumbnail(context, gallery, false);
			// Each gallery's cover is loaded first, then every photo in its media list.
			downloadGalleryPhotos(context, section, gallery);
		}
	}

	/**
	 * Downloads all the images present in the gallery.
	 * 
	 * @param context
	 *        The context in which the function is called.
	 * @param section
	 *        The NewsSection whose data is to be downloaded.
	 * @param gallery
	 *        The ContentItem which represents a gallery and whose images are to be downloaded.
	 */
	private static void downloadGalleryPhotos(Context context, NewsSection section, ContentTable.ContentItem gallery)
	{
		try
		{
			int photoCount = 0;
			String mediaList = gallery.getMediaList();

			JSONArray mediaArray = null;
			// An empty or null media list leaves photoCount at 0, so mediaArray is never read
			// while it is null.
			if(mediaList!=null && mediaList.length()>0)
			{
				mediaArray = new JSONArray(mediaList);
				photoCount = mediaArray.length();
			}

			if(photoCount>0)
			{
				String sectionName = section.mLabel;
				for( int i = 0; i < photoCount; i++ )
				{
					// Null entries are skipped before notifyProgress, so the bar does not advance
					// for them.
					if(mediaArray.isNull(i))
						continue;
					
					notifyProgress(sectionName, photoCount, i);

					JSONObject mediaContent = mediaArray.getJSONObject(i);
					String thumbnail = mediaContent.optString("thumbnail");
					// Both the thumbnail and the full image of each photo are loaded into the
					// image cache. optString returns "" when a key is absent.
					ImageLoader.getInstance().loadImageSync(thumbnail, imgOptions);

					String imageUrl = mediaContent.optString("media");
					ImageLoader.getInstance().loadImageSync(imageUrl, imgOptions);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the thumbnail of the passed content item.
	 * 
	 * @param context
	 *        The context in which the function is called.
	 * @param content
	 *        The ContentItem whose thumbnail is to be downloaded.
	 * @param alsoDownloadFullImage
	 *        Flag to check whether to download full article image or not
	 */
	private static void downloadThumbnail(Context context, ContentTable.ContentItem content,
			boolean alsoDownloadFullImage)
	{
		try
		{
			String iconPath = content.getIconPath();
			// The literal text "null" counts as no icon path. In that case the first media entry
			// supplies the image: its thumbnail for video or audio, otherwise the media URL
			// itself.
			if ( iconPath == null || iconPath.length() == 0 || iconPath.equalsIgnoreCase("null"))
			{
				String mediaList = content.getMediaList();
				if(mediaList!=null)
				{
					// A JSON parse failure here leaves iconPath as it was and still reaches the
					// load below.
					try
					{
						JSONArray mediaArray = new JSONArray(mediaList);
						if(mediaArray!=null && mediaArray.length()>0 && !mediaArray.isNull(0))
						{
							JSONObject mediaContent = mediaArray.getJSONObject(0);
							String type = mediaContent.optString("type");
							if(type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio"))
							{
								iconPath = mediaContent.optString("thumbnail");
							}
							else
							{
								iconPath = mediaContent.optString("media");
							}
						}

					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			ImageLoader.getInstance().loadImageSync(iconPath, imgOptions);			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * notification update function to update the progress bar
	 * @param sectionName -section name
	 * @param totalItem -total item for downloading
	 * @param currentItem -current item index
	 */
	private static void notifyProgress(String sectionName, int totalItem, int currentItem)
	{
		// The index starts at 0, so the bar shows the share done before the current item. Example:
		// item 3 of 8 gives 3/8*100 = 37.5, which rounds to 38. A totalItem of 0 gives NaN, which
		// Math.round turns into 0.
		double completePercent = ((double)currentItem/totalItem)*100;
		try
		{
			// Uses notification id 0, the same id as the final "Download complete" notice, so each
			// update replaces the previous one.
			int downloadedContentInPercent = (int)Math.round(completePercent);
            mBuilder.setContentText("Downloading: "+sectionName);
           // Sets the progress indicator to a max value, the
            // current completion percentage, and "determinate"
            // state
            mBuilder.setProgress(100, downloadedContentInPercent, false);
            // Issues the notification
            mNotifyManager.notify(0, mBuilder.build());

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
