// Stand-in for the captioning library (not to be had), doing its work: loads a DFXP (TTML) file on a worker thread,
// then shows the caption whose begin..end span holds the VideoView's position, one line per CaptionView.
// The notification handler gets what = 0 when captions are loaded (the app then calls rollCaptions), 1 when the file
// cannot be fetched, 2 when it cannot be parsed, 3 when it holds no captions.
package com.flixster.android.captioning;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.widget.VideoView;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CaptionedPlayer {
	public static final int CAPTIONS_LOADED = 0;
	public static final int CAPTIONS_FETCH_FAILED = 1;
	public static final int CAPTIONS_PARSE_FAILED = 2;
	public static final int CAPTIONS_NONE = 3;
	private static final long POLL_MS = 200;

	private static class Caption {
		long begin, end;
		String text;
	}

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private Context mContext;
	private VideoView mVideoView;
	private CaptionView[] mCaptionViews;
	private volatile List<Caption> mCaptions = new ArrayList<Caption>();
	private Caption mShown;
	private int mGeneration;

	private final Runnable mPoll = new Runnable() {
		public void run() {
			if (mContext instanceof Activity && ((Activity) mContext).isFinishing())
				return;
			showCaptionAt(mVideoView.getCurrentPosition());
			mMainHandler.postDelayed(this, POLL_MS);
		}
	};

	public void prepareCaptions(Context context, VideoView vv, CaptionView[] captionViews, String captionFileUrl) {
		prepareCaptions(context, vv, captionViews, captionFileUrl, null);
	}

	/** Without a handler the captions roll by themselves once loaded. */
	public void prepareCaptions(Context context, VideoView vv, CaptionView[] captionViews, final String captionFileUrl,
			final Handler notificationHandler) {
		mMainHandler.removeCallbacks(mPoll);
		mContext = context;
		mVideoView = vv;
		mCaptionViews = captionViews;
		mCaptions = new ArrayList<Caption>();
		mShown = null;
		clearViews();
		final int generation = ++mGeneration;
		new Thread("captions") {
			public void run() {
				int status;
				String xml = null;
				try {
					xml = fetch(captionFileUrl);
					status = CAPTIONS_LOADED;
				} catch (Exception e) {
					status = CAPTIONS_FETCH_FAILED;
				}
				final List<Caption> captions = new ArrayList<Caption>();
				if (xml != null) {
					try {
						parse(xml, captions);
						if (captions.isEmpty())
							status = CAPTIONS_NONE;
					} catch (Exception e) {
						status = CAPTIONS_PARSE_FAILED;
					}
				}
				final int result = status;
				mMainHandler.post(new Runnable() {
					public void run() {
						if (generation != mGeneration)
							return;
						mCaptions = captions;
						if (notificationHandler != null)
							notificationHandler.sendEmptyMessage(result);
						else if (result == CAPTIONS_LOADED)
							rollCaptions();
					}
				});
			}
		}.start();
	}

	/** Starts showing the loaded captions in step with the VideoView; call on the main thread. */
	public void rollCaptions() {
		mMainHandler.removeCallbacks(mPoll);
		if (mVideoView != null && !mCaptions.isEmpty())
			mMainHandler.post(mPoll);
	}

	private void showCaptionAt(long positionMs) {
		Caption current = null;
		for (Caption c : mCaptions) {
			if (positionMs >= c.begin && positionMs < c.end) {
				current = c;
				break;
			}
		}
		if (current == mShown)
			return;
		mShown = current;
		clearViews();
		if (current == null)
			return;
		String[] lines = current.text.split("\n");
		for (int i = 0, v = 0; i < lines.length && v < mCaptionViews.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0 || mCaptionViews[v] == null)
				continue;
			// Lines beyond the last view are joined onto it.
			if (v == mCaptionViews.length - 1) {
				for (int j = i + 1; j < lines.length; j++)
					line += " " + lines[j].trim();
				i = lines.length;
			}
			mCaptionViews[v].setText(line);
			mCaptionViews[v].setVisibility(View.VISIBLE);
			v++;
		}
	}

	private void clearViews() {
		if (mCaptionViews == null)
			return;
		for (CaptionView view : mCaptionViews) {
			if (view != null) {
				view.setText("");
				view.setVisibility(View.INVISIBLE);
			}
		}
	}

	private static String fetch(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new java.io.IOException("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static void parse(String xml, List<Caption> captions) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new java.io.StringReader(xml));
		Caption current = null;
		StringBuilder text = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				if ("p".equals(parser.getName())) {
					String begin = parser.getAttributeValue(null, "begin");
					String end = parser.getAttributeValue(null, "end");
					String dur = parser.getAttributeValue(null, "dur");
					if (begin != null && (end != null || dur != null)) {
						current = new Caption();
						current.begin = parseTime(begin);
						current.end = end != null ? parseTime(end) : current.begin + parseTime(dur);
						text = new StringBuilder();
					}
				} else if ("br".equals(parser.getName()) && text != null) {
					text.append('\n');
				}
			} else if (event == XmlPullParser.TEXT && text != null) {
				text.append(parser.getText().replaceAll("\\s+", " "));
			} else if (event == XmlPullParser.END_TAG && "p".equals(parser.getName()) && current != null) {
				current.text = text.toString().trim();
				captions.add(current);
				current = null;
				text = null;
			}
		}
	}

	/** "hh:mm:ss.fff", "mm:ss.fff", or an offset with a unit: "1.5s", "1500ms", "2m", "1h". */
	static long parseTime(String s) {
		s = s.trim();
		if (s.contains(":")) {
			double seconds = 0;
			for (String part : s.split(":"))
				seconds = seconds * 60 + Double.parseDouble(part);
			return Math.round(seconds * 1000);
		}
		if (s.endsWith("ms"))
			return Math.round(Double.parseDouble(s.substring(0, s.length() - 2)));
		double value = Double.parseDouble(s.replaceAll("[hms]$", ""));
		if (s.endsWith("h"))
			return Math.round(value * 3600000);
		if (s.endsWith("m"))
			return Math.round(value * 60000);
		return Math.round(value * 1000);
	}
}
