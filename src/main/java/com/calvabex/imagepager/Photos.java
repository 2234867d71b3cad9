package com.calvabex.imagepager;

import com.calvabex.activity.PhotoViewer;

/**
 * A static library class that holds the ImageWorkerAdapter implementation
 * for the photo list.
 */
public class Photos {

    /**
     * Adapter that provides the image urls of the photo list.
     */
    public static final PhotosWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new PhotosWorker.ImageWorkerAdapter() {

        @Override
        public Object getItem(int num) {
			// Unlike the media adapter, this one does not check for a null list, so it needs
			// PhotoViewer.mPhotoList to be set before use.
			return PhotoViewer.mPhotoList.get(num).getUri();
        }

        @Override
        public int getSize() {
			return PhotoViewer.mPhotoList.size();
        }
    };
}
