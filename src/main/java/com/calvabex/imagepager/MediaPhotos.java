package com.calvabex.imagepager;

import com.calvabex.activity.MediaViewer;

/**
 * Static library 
 */
public class MediaPhotos {


	/**
	 * Adapter that provides the image urls of the media items.
	 */
	public static final PhotosWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new PhotosWorker.ImageWorkerAdapter() {

		@Override
		public Object getItem(int num) {

			// A null list yields null here and size 0 below, so the pager shows nothing instead of
			// failing.
			if(MediaViewer.mediaList == null) return null;
			
			String type = MediaViewer.mediaList.get(num).type;

			// Video and audio items show their thumbnail
			String url = null;
			// Video and audio items are matched case-insensitively; any other type, including
			// unknown ones, uses its url directly.
			if (type.equalsIgnoreCase("video")||type.equalsIgnoreCase("audio")) {
				url = MediaViewer.mediaList.get(num).thumbnail;
			} else {
				url = MediaViewer.mediaList.get(num).url;
			}	

			return url;
		}

		@Override
		public int getSize() {
			return MediaViewer.mediaList == null ? 0 : MediaViewer.mediaList.size();
		}
	};

}
