package com.calvabex.pager;

import android.content.Context;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvabex.utils.Utils;

/**
 * Loads story content into views. An adapter must be set with
 * {@link #setAdapter(StoryWorkerAdapter)} before any of the load methods take effect.
 */
public class StoryWorker {
	protected StoryWorkerAdapter mStoryWorkerAdapter;
	protected Context mContext;
		
	public StoryWorker(Context context) {
		mContext = context;
		
	}
	
	/**
	 * Sets the text of the {@link TextView}.
	 * @param txtView
	 * @param txt
	 */
	public void loadTextView(TextView txtView, String txt) {
		try {
			// Each loader throws only to reach its own catch, so a missing adapter just logs and
			// skips the load. The adapter is otherwise only null-checked here.
			if (mStoryWorkerAdapter == null) {
				throw new NullPointerException(
					"Data not set, must call setAdapter() first.");
			}
			txtView.setText(txt);
		} catch (Exception e) {
				e.printStackTrace();
		}
	}

	/**
	 * Sets the text color of the {@link TextView}.
	 * @param txtView
	 * @param color
	 */
	public void loadTextViewColor(TextView txtView, int color) {
		try {
			if (mStoryWorkerAdapter == null) {
				throw new NullPointerException(
					"Data not set, must call setAdapter() first.");
			}
			txtView.setTextColor(color);
		} catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	/**
	 * Loads the image at the given URL into the {@link ImageView}.
	 * @param imgView
	 * @param imgUrl
	 */
	public void loadFeatureImage(ImageView imgView, String imgUrl) {
		try {
			// A null imgUrl is treated the same as a missing adapter and logged with the same
			// message.
			if (mStoryWorkerAdapter == null || imgUrl == null) {
				throw new NullPointerException(
					"Data not set, must call setAdapter() first.");
			}
			DisplayImageOptions imgOptions = Utils.getImageOptions();
			SimpleImageLoadingListener listener = Utils.getImageListener();
			ImageLoader.getInstance().displayImage(imgUrl, imgView, imgOptions, listener);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Load html into the {@link WebView}.
	 * @param webView
	 * @param storyHtml
	 */
	public void loadWebView(WebView webView, String storyHtml) {
		try {
			if (mStoryWorkerAdapter == null) {
				throw new NullPointerException(
					"Data not set, must call setAdapter() first.");
			}
			// The base URL lets relative links in the story HTML resolve. The null MIME type falls
			// back to text/html, and the null history URL is the default.
			webView.loadDataWithBaseURL("http://www.newsapp.example", storyHtml, null, "UTF-8", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the {@link StoryWorkerAdapter} for this class.
	 * @param adapter
	 */
	public void setAdapter(StoryWorkerAdapter adapter) {		
		mStoryWorkerAdapter = adapter;
	}
	
	public StoryWorkerAdapter getAdapter() {		
		return mStoryWorkerAdapter ;
	}
	
	/**
	 * Base class for data sources of the {@code StoryWorker}.
	 */
	public static abstract class StoryWorkerAdapter {
		/**
		 * @return number of items in the adapter
		 */
		public abstract int getSize();
		/**
		 * @param position The position of the item in the adapter
		 * @return The item at the specified position
		 */
		public abstract Object getItem(int position);
	}
}
