/*
 * Shows images in ImageViews through the Universal Image Loader singleton, using shared display
 * options and a loading listener from Utils. It also holds an ImageWorkerAdapter that maps a
 * position to an image item.
 */
package com.calvabex.imagepager;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvabex.utils.Utils;

public class PhotosWorker {
	protected Context mContext;
	protected ImageWorkerAdapter mImageWorkerAdapter;
	

	public PhotosWorker(Context context) {
		mContext = context;
	}

	/**
	 * The load runs asynchronously inside ImageLoader. Only exceptions thrown during this call,
	 * such as a loader that was never initialized, are caught and printed.
	 */
	public void loadImage(String imageUrl, ImageView imageView) {
		try {
			
			DisplayImageOptions imgOptions = Utils.getImageOptions();
			SimpleImageLoadingListener listener = Utils.getImageListener();
			ImageLoader.getInstance().displayImage(imageUrl, imageView, imgOptions, listener);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The adapter is only stored here; loadImage does not read it.
	 */
	public void setAdapter(ImageWorkerAdapter adapter) {
		mImageWorkerAdapter = adapter;
	}

	public ImageWorkerAdapter getAdapter() {
		return mImageWorkerAdapter;
	}

	/**
	 * The main adapter that backs the PhotosWorker. This is contains all the
	 * data required for the worker to ultimately fetch all data.
	 */
	public static abstract class ImageWorkerAdapter {
		public abstract Object getItem(int num);

		public abstract int getSize();
	}

}
