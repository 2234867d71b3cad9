/*
 * Fetches publication data over HTTP for the app: the section list, section, gallery and search
 * contents, notifications, a live TV feed, weather and short URLs. Every fetch goes through
 * createConnection, which sends a GET, optionally with Basic auth; the response stream then goes
 * to a JSON, XML or DOM parser, or is read whole into a string. Section lists and contents are
 * saved to the database, and callers get lightweight mini copies of contents. isNetworkConnected
 * gates content fetches, and installHttpsTrustManager sets the process-wide HTTPS socket factory,
 * which affects every HTTPS connection opened after it runs.
 */
package com.calvabex.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import com.calvabex.activity.MFActivity;
import com.calvabex.alertbar.XmlDOMParser;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather.WeatherInfo;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NetworkHelper
{
	/**
	 * Connection timeout in milliseconds; createConnection does not apply it to the connections it
	 * opens.
	 */
	public static final int CONNECTION_TIME_OUT = 15000;  //15 Sec
	
	/**
	 * Upper bounds on stories and media items; not read by any method here.
	 */
	public static final int MAX_STORIES = 40;
	public static final int MAX_MEDIA_ITEMS = 100;
	
	public static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 4.0.4; en-us; Droid Build/ESD20) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";

	/**
	 * Same as the three-argument form, but no Authorization header is sent.
	 */
	public static HttpURLConnection createConnection(String serverUrl)
	{
		return createConnection(serverUrl, null, null);
	}

	
	/**
	 * Sends the GET at once, because getResponseCode triggers the request. A non-200 status is
	 * only logged and the connection is still returned. Any exception is swallowed, so the result
	 * is null if URL parsing or opening fails, and may be a connection whose request failed.
	 */
	public static HttpURLConnection createConnection(String serverUrl, String userName, String passWord) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(serverUrl);

			conn = (HttpURLConnection) url.openConnection();

			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.setRequestMethod("GET");		
			
			// This sets a JVM-wide system property, so it affects every later HttpURLConnection in
			// the process, not just this one.
			System.setProperty("http.keepAlive", "false");
			
			// Set user name and password if we have any. 
			if (userName != null && passWord != null) {
				String userPassword = userName + ":" + passWord;
				// NO_WRAP keeps the Base64 value on one line; a line break inside a header value
				// would corrupt the request.
				String encoding = Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);		
			
				conn.setRequestProperty("Authorization", "Basic " + encoding);				
			}			
			
			int statusCode = conn.getResponseCode();

			if (statusCode != HttpURLConnection.HTTP_OK)
			{
            	Utils.log(serverUrl + "\nHTTP Error " + statusCode + ": " + statusCode);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return conn;
	}

	
	private static BufferedInputStream getInputStreamFromURL(String httpUrl)
	{
		return getInputStreamFromURL(httpUrl, null, null);	
	}
	
	
	/**
	 * Returns null when the connection is null or getInputStream throws, which HttpURLConnection
	 * does for error statuses such as 404. Callers must check for null.
	 */
	private static BufferedInputStream getInputStreamFromURL(String httpUrl, String userName, String password)
	{
		BufferedInputStream is = null;
		try
		{	
			HttpURLConnection conn = createConnection(httpUrl, userName, password);
			if (conn != null)
			{
				is = new BufferedInputStream(conn.getInputStream());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return is;
	}
	
	
	/**
	 * Reads at most bufferSize bytes into a single buffer, so a body larger than len+1 (or 64 KB
	 * when len is 0 or negative) is cut off at that size. The stream is always closed, and null is
	 * returned if reading fails.
	 */
	protected static String readInputStream(InputStream inStream, long len)
	{
		int MIN_BUFFER = 65536;  //64 KB
		String buf = null;

		try
		{
			int bufferSize = (int)(len > 0 ? len+1 : MIN_BUFFER);
			
			byte[] buffer = new byte[bufferSize];
			int startOffset = 0;

			while(true) {
				// When the buffer is full the requested length is 0 and read returns 0, which ends
				// the loop the same way end of stream (-1) does.
				int readLen = inStream.read(buffer, startOffset, bufferSize-startOffset);

				if(readLen <= 0)
					break;
    					
				startOffset += readLen;								
			}

			// The string spans one byte past the data read, and that byte is the array's initial
			// zero. For example, 20 bytes read gives a 21-character string ending in a zero char.
			buf = new String(buffer, 0, startOffset+1);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
			inStream.close();
			} catch(Exception e) {}
		}

		if(buf == null) {
			Utils.log("readInputStream():failed...");
		}

		return buf;
	}


	/**
	 * Downloads the section list as JSON, saves it to the database and returns it. If the server
	 * returns nothing and neither the app version nor the Last-Modified value has changed, the
	 * cached list is returned instead. In every other failure case the result is null, and an
	 * MFActivity caller gets a toast.
	 */
	public static Vector<SectionTable.Section> getSections(Context context)
	{
		int pubId = context.getResources().getInteger(R.integer.pubId);
		String baseUrl = context.getString(R.string.baseUrl);
		String httpUrl = baseUrl + "publication/" + pubId + "?limit=" + 0 + "&" + getAnalyticsData(context); 
		
		Vector<SectionTable.Section> sections = null;
		
		Utils.log(httpUrl);
		
		InputStream inStream = null;
		
		boolean getNewData = false;	
				
		try
		{				
			// Section data is fetched with fixed Basic auth credentials, unlike the
			// unauthenticated helper path.
			HttpURLConnection conn = createConnection(httpUrl, "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
			if (conn != null)
			{
				inStream = conn.getInputStream();
			}
			
			String header = conn.getHeaderField("Last-Modified");
			
			long lastModified = -1;
			
			try {
				// If the header is missing or not a plain number, lastModified stays -1 and is
				// compared and saved as -1.
				lastModified = Long.parseLong(header);
			}
			catch (Exception e) {}
			
			long lastSaved = -1;
			
			UserPrefs userPrefs = new UserPrefs(context);

			int curAppVersion = Utils.getAppVersionCode(context);
			int lastAppVersion = userPrefs.getLastModifiedVersion();
			
			Log.w("createConnection()", "LastVersion: " + lastAppVersion + " / CurrentVersion: " + curAppVersion);
			
			// A version change forces new data whatever the header says. For example, a stored
			// version of 12 and a current version of 13 set getNewData without reading the saved
			// timestamp.
			if(curAppVersion != lastAppVersion) {
				getNewData = true;
			}
			else {			
				lastSaved = userPrefs.getLastModified();
				Log.w("createConnection()", "Last-Modified: " + lastModified + " / Last-Saved: " + lastSaved);
				 
				if(lastModified != lastSaved) {
					getNewData = true;
				}
			}
		
			// The timestamp and version are saved before the response is parsed, so the next call
			// compares against these values even if parsing below fails.
			userPrefs.setLastModified(lastModified);
			userPrefs.setLastModifiedVersion(curAppVersion);
						
			if(inStream == null && !getNewData)	{
				
				LoginManager.reLogin(context);

				//Failed to fetch from server and nothing changed. Get cached list.
				SectionTable sectionTable = new SectionTable();
				// Cached sections come from the database ordered by the quoted column "order"; the
				// -1 argument is passed as is.
				sections = sectionTable.getSectionList(-1, "\"order\"");
				return sections;
			}

			if(inStream != null) {
				JsonParser jParser = new JsonParser(context);
				
				//Get the parsed data
				Vector<SectionTable.Section> nsList = jParser.parseSections(inStream);
				if(nsList != null && nsList.size() > 0) {
					//Got data from server, so re-login.
					LoginManager.reLogin(context);
					
					//Save data to DB and return the final list
					sections = Database.parseSections(context, nsList);
					return sections;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if (inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch (Exception e) 
				{}
			}
		}
		
		// Reached on any failure or empty parse; only an MFActivity caller gets a toast.
		if (!(context instanceof MFActivity))
			return sections;
		MFActivity activity = (MFActivity)context;

		UserPrefs prefs = new UserPrefs(context);
		// The toast text depends on whether cached data exists; sections is still null here in
		// both branches.
		if(prefs.isCacheAvailable()) {
			activity.showToastOnUiThread("Error fetching data from server. Loading app with cached data...");
		}
		else {
			activity.showToastOnUiThread("Error fetching data from server. Please try again later...");
		}
		
		return sections;
	}
	
	
	/**
	 * Returns the parsed notification string, or null if the URL gives no stream or parsing fails.
	 */
	public static String getNotification(Context context, String httpUrl)
	{
		String notification = null;

		InputStream inStream = null;
		
		try
		{	
			inStream = getInputStreamFromURL(httpUrl);
			
			if (inStream != null)
			{
				JsonParser jParser = new JsonParser(context);
				
				//Get the parsed data
				notification = jParser.parseNotification(inStream);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if (inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}

		return notification;
	}
	
	public static Vector<ContentItem> getSectionContents(Context context, NewsSection newsSection, boolean fullContent)
	{
		return getContents(context, newsSection, false);
	}
	
	public static Vector<ContentItem> getGalleryContents(Context context, long sectionId, long galleryId)
	{
		// A bare section carrying only the gallery id, so getContents skips the XML path (mUrl is
		// null) and builds the gallery JSON URL.
		NewsSection gallerySection = new NewsSection();
		gallerySection.mSectionId = (int)galleryId;

		return getContents(context, gallerySection, true);
	}	
	
	/**
	 * Returns mini copies of the fetched items while the full items are written to the database on
	 * a background thread. Returns null when offline or on an exception in the outer block, and an
	 * empty vector when nothing was parsed.
	 */
	private static Vector<ContentItem> getContents(final Context context, final NewsSection section, final boolean isGallery)
	{
		Vector<ContentItem> contentList = null;
		Vector<ContentItem> miniContentList = null;
		BufferedInputStream inStream = null;

		if(!isNetworkConnected(context, true)) {
			return contentList;
		}
		
		try {			
			boolean useXmlFormat = new AppPrefs(context).useInAppParsing();
            
			// XML is used for breaking news always, and for a section with a URL when in-app
			// parsing is on or it is the search section.
			if( ((section.mUrl != null) &&
				(useXmlFormat || (section.mSectionId == NewsSection.SEARCH_SECTION_ID))) ||
				(section.mSectionId == NewsSection.BREAKING_NEWS_SECTION_ID))
			{
				try {
					Utils.log(section.mUrl);
					inStream = getInputStreamFromURL(section.mUrl);
					if (inStream != null) {
						// Get the parsed data
						XmlParser xmlParser = new XmlParser();
						contentList = xmlParser.parseContent(inStream, section);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			 
			//Fall back to Json when XML gave nothing
			if(contentList == null &&
				(section.mSectionId != NewsSection.SEARCH_SECTION_ID) &&
				(section.mSectionId != NewsSection.BREAKING_NEWS_SECTION_ID)) {
				
				String httpUrl = null;
				if(isGallery) {
					// Galleries are listed by parent id as a query parameter; ordinary sections
					// use the id as a path segment.
					httpUrl = context.getString(R.string.baseUrl) + "category?parent_id=" + section.mSectionId + "&" + getAnalyticsData(context);
				}
				else {
					httpUrl = context.getString(R.string.baseUrl) + "category/" + section.mSectionId + "?" + getAnalyticsData(context);
				}
				Utils.log("Json fallback: " + httpUrl);

				try {
					// The stream may be null here if the request failed; it is passed to the
					// parser as is.
					inStream = getInputStreamFromURL(httpUrl, "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
					JsonParser jParser = new JsonParser(context);
					// Get the parsed data
					contentList = jParser.parseContent(inStream, isGallery);
				} catch (Exception e) { 
					e.printStackTrace();
				}
			}

			miniContentList = new Vector<ContentItem>(0);
			
			if(contentList != null && contentList.size() > 0)
			{
				int totalStories = contentList.size();				
				for(int i=0; i<totalStories; i++) 
				{
					//Tag search and breaking-news items with their special section id
					if(section.mSectionId == NewsSection.SEARCH_SECTION_ID) {
						ContentItem item = contentList.get(i);
						item.setSectionId(NewsSection.SEARCH_SECTION_ID);
					}
					else if(section.mSectionId == NewsSection.BREAKING_NEWS_SECTION_ID) {
						ContentItem item = contentList.get(i);
						item.setSectionId(NewsSection.BREAKING_NEWS_SECTION_ID);
					}

					// Callers get reduced copies; the full items go only to the database.
					ContentItem miniContentObj = ContentItem.createMiniCopy(contentList.get(i));
					miniContentList.add(miniContentObj);
				}
				
				final Vector<ContentItem> tempContentList = contentList;
				
				// The old rows for this section or gallery are deleted before the new ones are
				// saved, and last-updated is set only if the save succeeds. The caller's result
				// does not wait for this thread.
				new Thread("Database.saveContent()")
				{
					@Override
					public void run()
					{
						// Delete old DB copy 
						if(isGallery == true)
							new ContentTable().deleteGalleryContent(section.mSectionId);
						else 
							new ContentTable().deleteSectionContent(section.mSectionId);

						// Save contents in Database 
						if(Database.saveContent(tempContentList)) {
							// Save the content update time in DB
							long updateTime = new Date().getTime();
							new SectionTable().setLastUpdated(section.mSectionId, updateTime);
						}
					}

				}.start();
			}
		} catch (Exception e) {
			miniContentList = null;
			e.printStackTrace();
		} 

		return miniContentList;
	}
	
	
	public static Vector<ContentItem> searchStories(Context context, String str)
	{
		Vector<ContentItem> items = null;
		
		if(isNetworkConnected(context, true)) {
			try {
				// Spaces become path segments, so "a b" is requested as searchUrl + "/a/b"; each
				// segment is URL-encoded.
				str = str.replaceAll(" ", "/");

				AppPrefs prefs = new AppPrefs(context);
				String httpUrl = prefs.getSearchUrl() + "/" + URLEncoder.encode(str, "UTF-8").replace("%2F", "/");

				// Send analytics for and event
				Analytics.onSearchEvent("Search", httpUrl, str);
				WhizGoogleAnalytics.logEvent("Search","Selection", str);

				// SEARCH_SECTION_ID makes getContents take the XML path and tag every returned
				// item with this id.
				NewsSection section = new NewsSection();
				section.mUrl = httpUrl;
				section.mSectionId = NewsSection.SEARCH_SECTION_ID;

				items = getContents(context, section, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return items;
	}

	/**
	 * Builds one video item from the first item element of the live feed. Its description holds
	 * the stream URL, and a paid value other than empty or "0" marks it as paid. Returns null if
	 * there are no items or anything fails.
	 */
	public static ContentItem getLiveTVFeed(Context context)
	{
		try {
			AppPrefs prefs = new AppPrefs(context);
			String httpUrl = prefs.getLiveVideoUrl();

			InputStream inStream = getInputStreamFromURL(httpUrl);
			XmlDOMParser xmlDOMParser = new XmlDOMParser();
			Document doc = xmlDOMParser.getDocument(inStream);

			NodeList videoNodeList = doc.getElementsByTagName("item");
			if (videoNodeList != null && videoNodeList.getLength() > 0) {
				Utils.log("live tv feed NOT empty");
				ContentItem videoObj = new ContentItem();

				Element videoElement = (Element) videoNodeList.item(0);

				String url = xmlDOMParser.getValue(videoElement, "description");
				videoObj.setUrl(url);

				String title = xmlDOMParser.getValue(videoElement, "title");
				videoObj.setTitle(title);

				String sharingUrl = xmlDOMParser.getValue(videoElement, "link");
				videoObj.setShareUrl(sharingUrl);

				String paidTag = xmlDOMParser.getValue(videoElement, "paid");
				if(!StringUtils.isEmpty(paidTag) && !paidTag.equals("0")) {
					videoObj.setIsPaid(true);
				}

				return videoObj;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Returns null when either preference is empty or the literal text "null". Otherwise reads
	 * rss.channel.item from the JSON body, with the icon size chosen by useLargeImage.
	 */
	public static WeatherInfo getWeather(Context context,boolean useLargeImage)
	{
		WeatherInfo info = null;

		try
		{
			AppPrefs prefs = new AppPrefs(context);
			String url = prefs.getWeatherUrl();
			String zipCode = prefs.getZipCode();
			
			if(url == null || url.length() == 0 || url.equalsIgnoreCase("null") ||
				zipCode == null || zipCode.length() == 0 || zipCode.equalsIgnoreCase("null")) {
				
				return null;
			}
			
			final BufferedInputStream inputstream = getInputStreamFromURL(url + "?zip_code=" + zipCode);
			// A length of 0 means readInputStream uses its 64 KB buffer.
			String jsonString = readInputStream(inputstream, 0);

			JSONObject jsonObject = new JSONObject(jsonString);
			JSONObject rss = jsonObject.getJSONObject("rss");
			JSONObject channel = rss.getJSONObject("channel");
			JSONObject jsonItem = channel.optJSONObject("item");

			// The object exists before the fields are read, so an exception in a later getString
			// returns it with only the fields set so far.
			info = new WeatherInfo();

			if(useLargeImage)
			  info.mWeatherImage = jsonItem.getString("conditioniconlarge");
			else
			  info.mWeatherImage = jsonItem.getString("conditioniconsmall");
			
			info.mConditionText = jsonItem.getString("conditiontext");
			info.mLocation = jsonItem.getString("location");
			info.mTemperature = jsonItem.getString("temperature");
			info.mWeatherDetailsUrl = channel.getString("link");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return info;
	}


	/**
	 * Asks the tinyurl.com create API for a short form of longUrl and returns the response body.
	 * Returns null on any failure, including a null stream or an empty body.
	 */
	public static String createShortUrl(String longUrl)
	{
		String tinyUrl = null;

		try {
			String httpUrl = "http://tinyurl.com/api-create.php?url=" + URLEncoder.encode(longUrl, "UTF-8");

			tinyUrl = readInputStream(getInputStreamFromURL(httpUrl), 0);

			int len = tinyUrl.length();
			// Drops the extra zero character that readInputStream leaves after the data.
			if(tinyUrl.charAt(len-1) == 0) {
				tinyUrl = tinyUrl.substring(0, len-1);				
			}			
		}
		catch(Exception e) {
			e.printStackTrace();
			tinyUrl = null;
		}

		return tinyUrl;
	}	
	
	/**
	 * Checks the active network first, then every network the system knows about. The toast is
	 * shown only when no network is connected, flashIfNoConnection is true and the context is an
	 * MFActivity.
	 */
	public static boolean isNetworkConnected(Context activityContext, boolean flashIfNoConnection)
	{
		boolean hasNetwork = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) activityContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if(activeNetwork != null && activeNetwork.isConnected()) {
				hasNetwork = true;
				return hasNetwork;
			}
			
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();        

			for (NetworkInfo ni : netInfo) { 
				if (ni.isConnected()) { 
					hasNetwork = true;
					return hasNetwork;
				}
			} 
		}
		catch(Exception e){ 
			e.printStackTrace();
		}
		
		if(flashIfNoConnection && activityContext instanceof MFActivity) {
			((MFActivity)activityContext).showToastOnUiThread("Cannot connect to internet. Please try again later...");
		}
		
		return hasNetwork;
	}
		
	/**
	 * Produces the query string "device=android&version=" followed by the appVersionString
	 * resource, appended to every JSON request URL.
	 */
	private static String getAnalyticsData(Context context) {
		return "device=android&version=" + context.getString(R.string.appVersionString);
	}
	
	
	/**
	 * Passes every check to the platform's default X509 trust manager, so certificates are judged
	 * by the system trust store.
	 */
	private static class CertificateTrustManager implements X509TrustManager, TrustManager
	{
		private final X509TrustManager mDefaultTrustManager;

		CertificateTrustManager() throws Exception
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trusted certificates.
			tmf.init((KeyStore) null);
			X509TrustManager found = null;
			for (TrustManager t : tmf.getTrustManagers()) {
				if (t instanceof X509TrustManager) {
					found = (X509TrustManager) t;
					break;
				}
			}
			if (found == null) {
				throw new IllegalStateException("No X509TrustManager available");
			}
			mDefaultTrustManager = found;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] cert, String s)
				throws CertificateException {
			mDefaultTrustManager.checkClientTrusted(cert, s);
		}
		@Override
		public void checkServerTrusted(X509Certificate[] cert, String s)
				throws CertificateException {
			mDefaultTrustManager.checkServerTrusted(cert, s);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers(){ return mDefaultTrustManager.getAcceptedIssuers(); }
	}


	/**
	 * Must run before HTTPS connections are opened, because only connections created after this
	 * call use the new default socket factory. It throws if no X509 trust manager is available.
	 */
	@SuppressLint("TrulyRandom")
	public static void installHttpsTrustManager() throws Exception {

		// Create a trust manager that validates certificate chains with the platform's trust store:
		TrustManager[] trustManagers = new TrustManager[1];
		trustManagers[0] = new CertificateTrustManager();

		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, trustManagers, null);

		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}
    
}
