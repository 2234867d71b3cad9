package com.calvabex.imagepager;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvabex.activity.MediaViewer;
import com.calvabex.activity.PhotoViewer;
import com.calvabex.mflib_common.R;

/**
 * This fragment shows a single image of the gallery.
 */
public class PhotoDetailFragment extends Fragment {

	private static final String IMAGE_DATA_EXTRA = "resId";

	private int mImageNum;
	private ImageView mImageView;
	private PhotosWorker mImageWorker;

	/**
	 * Factory method to generate a new instance of the fragment given an image
	 * number.
	 * 
	 * @param imageNum
	 *            The image number within the image gallery data storage
	 * @return A new instance of PhotoDetailFragment
	 */
	public static PhotoDetailFragment newInstance(int imageNum) {
		final PhotoDetailFragment f = new PhotoDetailFragment();

		// Supply image number input as an argument.
		final Bundle args = new Bundle();
		args.putInt(IMAGE_DATA_EXTRA, imageNum);
		f.setArguments(args);

		return f;
	}

	/**
	 * Empty constructor as per the Fragment documentation
	 */
	public PhotoDetailFragment() {
	}

	/**
	 * Populate image number from the input argument.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the index is -1, which makes the list lookup throw later; that
		// exception is caught in onActivityCreated.
		mImageNum = getArguments() != null ? getArguments().getInt(
				IMAGE_DATA_EXTRA) : -1;
	}

	/**
	 * The main view of the PhotoDetailFragment shows the selected image
	 * with a progress indicator.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.photo_detail_fragment, container, false);
		
		mImageView = (ImageView) v.findViewById(R.id.imageView);
		final View progressBar = v.findViewById(android.R.id.progress);
		// The progress bar is stored as the image view's tag, so whoever handles the image load
		// can reach it through the view.
		mImageView.setTag(progressBar);

		return v;
	}

	/**
	 * Loads the selected image into the image view.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Any failure here, such as a bad index or a list that is not loaded, is printed and
		// leaves the view black instead of crashing the fragment.
		try {
			mImageView.setBackgroundColor(Color.BLACK);
			
			// The host activity decides which static list supplies the url and which gesture
			// detector receives touches; any other host leaves the view black and empty.
			if(PhotoViewer.class.isInstance(getActivity())){
				mImageWorker = ((PhotoViewer)getActivity()).getImageWorker();
				String imageUrl = PhotoViewer.mPhotoList.get(mImageNum).getUri();
				mImageWorker.loadImage(imageUrl, mImageView);
				
				mImageView.setOnTouchListener( new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return PhotoViewer.mGestureScanner.onTouchEvent(event);
					}
				});
			}else if(MediaViewer.class.isInstance(getActivity())){
				mImageWorker = ((MediaViewer)getActivity()).getImageWorker();
				
				
				String type = MediaViewer.mediaList.get(mImageNum).type;
				
				boolean isVideo = false;
				if (type.equalsIgnoreCase("video")||type.equalsIgnoreCase("audio")) {
					isVideo = true;
				}

				String url = isVideo?MediaViewer.mediaList.get(mImageNum).thumbnail:MediaViewer.mediaList.get(mImageNum).url;
				mImageWorker.loadImage(url, mImageView);
				mImageView.setOnTouchListener( new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return MediaViewer.mGestureScanner.onTouchEvent(event);
					}
				});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelWork(){
		try{
			// Clearing the drawable and dropping the view reference releases the bitmap; calling
			// this twice throws on the null view and the exception is only printed.
			mImageView.setImageDrawable(null);
			mImageView = null;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
