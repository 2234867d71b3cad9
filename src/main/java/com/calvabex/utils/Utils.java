/*
 * Static helpers for a content app: push-system checks, bitmap downscaling, HTML-to-text cleanup,
 * dialogs, mailto intents, file writing, the device IP address, short-URL expansion over HTTP,
 * image-loader setup and update timing. No method reads or writes state shared with another; each
 * call stands alone. The push checks and the short-URL lookup read their settings from string
 * resources, so their results depend on the app's resource values. Many methods catch every
 * exception, print the stack trace and return null or 0 instead of throwing, so callers must
 * handle those results.
 */
package com.calvabex.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

	// UI support
    public static class ViewHolder {
    	/**
    	 * Three row layouts that a list adapter can tell apart when it reuses a row.
    	 */
    	public enum RowType {FEATURE_ROW, ROW_WITH_ICON, ROW_WITHOUT_ICON}; 
        public ImageView icon;
        public ImageView shareButton;
        public TextView title;
        public TextView desc;
        public TextView pubDate;
        public ProgressBar progressBar;
        public RowType rowType;
        /**
         * Index of the row this holder was last bound to; it is not updated on its own.
         */
        public int position;
        public ImageView contentType;
    }
    
	/**
	 * Logs at warning level under the fixed tag "MF", so these messages show even when lower
	 * levels are filtered out.
	 */
	public static void log(String message) {
		Log.w("MF", message);
	}

    public static void log(String id, String message) {
        Log.w(id, message);
    }

    /**
     * True when either push system below is fully configured. When both are configured, both
     * checks pass, because each one tests pushSystem against a different value.
     */
    public static boolean shallUsePush(Context context) {
        return (shallUseUA(context) || shallUseWhiz(context));
    }

    public static boolean shallUseUA(Context context) {
        // Unless UIUtils.isKindleFire() reports true, push needs the sender ID, the key, the
        // secret and a pushSystem of exactly "ua"; a single empty resource string turns it off.
        if (!UIUtils.isKindleFire()) {
        	String pushSystem = context.getResources().getString(R.string.pushSystem);
            String gcmSender = context.getResources().getString(R.string.gcmSender);
            String uaAppKey = context.getResources().getString(R.string.uaAppKey);
            String uaAppSecret = context.getResources().getString(R.string.uaAppSecret);
            // The isEmpty checks come before equals, but equals on an empty string would only
            // return false, so the order does not change the result.
            if  ((!TextUtils.isEmpty(gcmSender)) && (!TextUtils.isEmpty(uaAppKey)) && (!TextUtils.isEmpty(uaAppSecret)) && (!TextUtils.isEmpty(pushSystem)) && (pushSystem.equals("ua")))
                return true;
        }
        return false;
    }

    public static boolean shallUseWhiz(Context context) {
        // The same gate as shallUseUA, but it needs its own sender resource, a push URL and a
        // pushSystem of exactly "whiz".
        if (!UIUtils.isKindleFire()) {
            String pushSystem = context.getResources().getString(R.string.pushSystem);
            String gcmSender = context.getResources().getString(R.string.whizGcmSender);
            String url = context.getResources().getString(R.string.whizPushUrl);
            if  ((!TextUtils.isEmpty(gcmSender)) && (!TextUtils.isEmpty(pushSystem)) && (!TextUtils.isEmpty(url)) && (pushSystem.equals("whiz")))
                return true;
        }
        return false;
    }
    
    /**
     * Returns a bitmap decoded at a reduced size, then recompressed to JPEG at quality 50 and
     * decoded again. Returns null if the first decode fails, because the compress call on a null
     * bitmap throws and the catch handles it.
     */
    public static Bitmap getResizedImage(Context context, String imgFilePath, int reqWidth, int reqHeight) {
        Bitmap bm = null;
        File tempfile = null;
    	try {    	   
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Reading only the bounds fills outWidth and outHeight without allocating pixel
            // memory.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgFilePath, options);

            // Calculate inSampleSize
            int sampleSize = 1;
            // Raises sampleSize while dividing by the next value still keeps both sides at or
            // above the request. For a 2000x1500 file and a 500x400 request: 2 gives 1000x750 and
            // 3 gives 666x500, so both pass; 4 gives 500x375, where 375 is under 400, so the loop
            // stops at 3.
            for (sampleSize = 1; ((options.outWidth / (sampleSize + 1)) >= reqWidth) && ((options.outHeight / (sampleSize + 1)) >= reqHeight); sampleSize++);
                        
            // Decode bitmap with inSampleSize set
            final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inDither = true;
            // The decoder may round this factor down to a power of two, so the decoded size can be
            // larger than the loop predicts.
            decodeOptions.inSampleSize = sampleSize;
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bm = BitmapFactory.decodeFile(imgFilePath, decodeOptions);
            
            // The temp file lives in the app's private "temp" directory under a fixed name, so
            // each call overwrites the file from the previous call.
            File tempDir = context.getDir("temp", Context.MODE_PRIVATE);
            tempfile = new File(tempDir, "resize-img.tmp");
            FileOutputStream out = new FileOutputStream(tempfile);
            // Fall back to the original image if compression fails
            File bitmapFile = tempfile;
            // When compress returns false, the reload reads the original file instead. That reload
            // gets no sample size, so it decodes at full size.
            if (!bm.compress(Bitmap.CompressFormat.JPEG, 50, out))
                bitmapFile = new File(imgFilePath);
            out.close();
            
            final BitmapFactory.Options reloadOptions = new BitmapFactory.Options();
            reloadOptions.inDither = true;
            // Decodes again so that the returned bitmap carries the JPEG-compressed pixels rather
            // than the first decode.
            bm = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), reloadOptions);   
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
        	// The temp file is removed whether the method succeeds or fails. The returned bitmap
        	// is already in memory and no longer needs the file.
        	if (tempfile != null)
        		tempfile.delete();
        }
    	return bm;
    }
    
    /**
     * Decodes HTML entities; for example, "Tom &amp; Jerry" becomes "Tom & Jerry". If unescaping
     * throws, the input is returned unchanged.
     */
    public static String formatHtmlEntities(String text) {
    	String result = text;    	
    	try {
    		// Replace HTML entities with respective characters
			result = StringEscapeUtils.unescapeHtml4(result); 
		} catch (Exception e) {
			e.printStackTrace();
		}
        return result;
    }
    
    /**
     * Runs the steps in order: remove tags, collapse whitespace, then unescape entities.
     * Unescaping comes last so that an escaped "&lt;b&gt;" becomes visible text instead of being
     * removed as a tag.
     */
    public static String stripHTMLTags(String s) {
    	String result = s;    	
    	// A null input makes replaceAll throw; the catch then returns the null that result still
    	// holds.
    	try {
        	// Strip HTML tags from the content
    		result = s.replaceAll("\\<.*?\\>", "");
            result = result.replaceAll("<br/>", "");
            
            // Remove unwanted spaces (and newline chars) from the text.
            result = result.replaceAll("\\r", " ");
            result = result.replaceAll("\\n", " ");
            result = result.replaceAll("\\t", " ");
            // Once line breaks and tabs are spaces, runs of spaces collapse to one; for example,
            // "a\r\n\tb" becomes "a b".
            result = result.replaceAll(" +", " ");
            result = result.trim();
            
            // Replace &apos; entities with single quotes
            result = result.replaceAll("&apos;", "'");
            
            // Replace HTML entities with respective characters
			result = StringEscapeUtils.unescapeHtml4(result); 
		} catch (Exception e) {
			e.printStackTrace();
		}
        return result;
    }
   
    /**
     * Returns the text between the first pair of double quotes after the first "<img", but only
     * when it starts with "http"; otherwise returns null. The search runs on a lower-cased copy,
     * and the URL is taken, in its own case, from the input. A null input throws.
     */
    public static String extractImgTag(String htmlContent) {
		String result = null;
		String lowerContent = htmlContent.toLowerCase(Locale.getDefault());
		String toFind = "<img";
		// The search runs on the lower-cased copy, so "<IMG" and "<Img" match as well. The offsets
		// found still line up with htmlContent, and the URL is cut from it.
		int mark = lowerContent.indexOf(toFind);
		if (mark != -1) {
			/* skip past the tag name */
			mark += 6;

			/* look for sources */
			int srcPos = lowerContent.substring(mark).indexOf("\"") + mark + 1;
			int srcEndPos = lowerContent.substring(srcPos + 1).indexOf("\"") + srcPos + 1;
			String src = lowerContent.substring(srcPos, srcEndPos);
			if (src.startsWith("http"))
				result = htmlContent.substring(srcPos, srcEndPos);
		}
		return result;
	}
    
    /**
     * Converts density-independent units to pixels, rounding to the nearest integer for positive
     * values. At density 1.5, 15 becomes 22.5 + 0.5 = 23.0, which gives 23; at density 2.0, 10
     * becomes 20.5, which truncates to 20.
     */
    public static int scalePixels(Context context, float pixels) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (pixels * scale + 0.5f);
    }

    public static void showDialog(final Activity activity, final int title, final int message, final int positiveLabel, final int negativeLabel,
                                  final Runnable positiveAction, final Runnable negativeAction) {
        // A resource ID of 0 or below stands for "none" and becomes null, so showDialog(a,
        // R.string.t, 0, R.string.ok, 0, run, null) shows a title, no message and only a positive
        // button.
        showDialog(activity, (title > 0) ? activity.getString(title) : null, (message > 0) ? activity.getString(message) : null,
                (positiveLabel > 0) ? activity.getString(positiveLabel) : null, (negativeLabel > 0) ? activity.getString(negativeLabel) : null,
                positiveAction, negativeAction);
    }
    
    /**
     * A null action leaves that button without a listener, so clicking it only dismisses the
     * dialog. A null message leaves the message out.
     */
    public static void showDialog(final Activity activity, final String title, final String message, final String positiveLabel, final String negativeLabel,
                                  final Runnable positiveAction, final Runnable negativeAction) {
        // Each Runnable is wrapped only when present, so a null action passes a null listener to
        // the builder.
        DialogInterface.OnClickListener positiveListener = null;
        if (positiveAction != null) {
            positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    positiveAction.run();
                }
            };
        }

        DialogInterface.OnClickListener negativeListener = null;
        if (negativeAction != null) {
            negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    negativeAction.run();
                }
            };
        }

        try {
            // The dialog uses the fixed THEME_HOLO_LIGHT theme, whatever the activity's own theme
            // is. Any failure while building or showing it, for example with a finishing activity,
            // is caught and printed.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
            dialogBuilder.setTitle(title)
                    .setMessage(message != null ? message.trim() : null)
                    .setPositiveButton(positiveLabel, positiveListener)
                    .setNegativeButton(negativeLabel, negativeListener)
                    .create().show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Create an email Intent from a mailto link
    public static Intent createEmailIntent(String mailToUrl) {
        // The message/rfc822 type marks the intent as an email message. If the URL does not parse,
        // the intent is returned with only this type and no recipients.
        Intent mailIntent = new Intent(Intent.ACTION_SEND);  
        mailIntent.setType("message/rfc822");  

        try {  
            MailTo mt = MailTo.parse(mailToUrl);
            String content = mt.getBody();
            String subject = mt.getSubject();
            String cc = mt.getCc();

            // Set the email content.
            mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
            // Body, subject and CC are added only when the mailto URL carries them. The To address
            // is always set, as a one-element array.
            if (content != null)
                mailIntent.putExtra(Intent.EXTRA_TEXT, content);
            if (subject != null)
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (cc != null) 
                mailIntent.putExtra(Intent.EXTRA_CC, new String[] { cc });
        } 
        catch (Exception e) {
            e.printStackTrace();  
        }

        return mailIntent;
    }

    /**
     * Looks up the MIME type for the URL's file extension, such as "image/png" for a name ending
     * in ".png". Returns null when the extension is unknown or the lookup throws.
     */
    public static String getMimeType(String url) {
        String type = null;  
        try {  
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);  
            if (extension != null) {  
                MimeTypeMap mime = MimeTypeMap.getSingleton();  
                type = mime.getMimeTypeFromExtension(extension);  
            }  
        } 
        catch (Exception e) {  
            e.printStackTrace();  
        }
        return type;
    }

    /**
     * Creates or overwrites fileName in the app's private files directory and returns its absolute
     * path, or null on any failure.
     */
    public static String createFile(Context context, String fileName, String fileContent) {
        String absoluteFilePath = null;

        try {
            File localHtmlAssetFile = new File(context.getFilesDir(),  fileName);
            FileWriter fileWriter = new FileWriter(localHtmlAssetFile);
            try {
                fileWriter.write(fileContent, 0, fileContent.length());
                fileWriter.flush();
            } finally {
                // The inner finally closes the writer even when write throws. The outer catch then
                // returns null, although the file may already exist empty or partly written.
                fileWriter.close();
            }

            absoluteFilePath = localHtmlAssetFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return absoluteFilePath;
    }

    /**
     * Returns null when the configured license key is null or empty, or when reading the config
     * throws, so callers must check before starting a purchase flow.
     */
    public static IabHelper getIabHelper(Context context) {
        IabHelper helper = null;

        try {
            IABConfig config = new IABConfig(context);
            String base64EncodedPublicKey = config.getGoogleLicenseKey();

            // Create the helper, passing it our context and the public key to verify signatures with
            log("Creating IAB helper.");
            if (base64EncodedPublicKey != null && base64EncodedPublicKey.length() != 0) {
                helper = new IabHelper(context, base64EncodedPublicKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return helper;
    }

    /**
     * Returns null when there is no active network or it is not connected. Wi-Fi addresses come
     * from the Wi-Fi manager; any other network uses the first non-loopback address found.
     */
    public static String getDeviceIpAddress(Context context) {
        String ip = null;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.isConnected()) {
                    int networkType = networkInfo.getType();
                    if (networkType == ConnectivityManager.TYPE_WIFI) {
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        // The address is stored with the first octet in the lowest byte
                        int ipAddress = wifiInfo.getIpAddress();
                        ip = (ipAddress & 0xFF) + "."
                                + ((ipAddress >> 8) & 0xFF) + "."
                                + ((ipAddress >> 16) & 0xFF) + "."
                                + ((ipAddress >>> 24) & 0xFF);
                    }
                    else {
                        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                            NetworkInterface intf = en.nextElement();
                            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                                InetAddress inetAddress = enumIpAddr.nextElement();
                                // The first non-loopback address in enumeration order wins. It can
                                // be an IPv6 address, and getHostAddress formats it that way.
                                if (!inetAddress.isLoopbackAddress()) {
                                    ip = inetAddress.getHostAddress();
                                    return ip;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * Asks the expand endpoint named in resources for the long form of shortUrl and returns the
     * "long_url" of the first entry. Returns null on any failure, on a non-200 status, or when the
     * access token resource is empty.
     */
    public static String getExpandedBitlyURL(Context context, String shortUrl) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        String expandedUrl = null;

        try {
            String bitlyAccessToken = context.getResources().getString(R.string.bitlyAccessToken);
            if (bitlyAccessToken != null && bitlyAccessToken.length() != 0) {
                String urlString = context.getResources().getString(R.string.bitlyExpandUrl);
                // The request goes out as a form-style POST body. shortUrl is appended exactly as
                // given.
                String expandRequest =  "access_token=" + bitlyAccessToken + "&shortUrl=" + shortUrl;

                try {
                    // Prepare for request to server.
                    connection = (HttpURLConnection) new URL(urlString).openConnection();
                    // Only the connect timeout is set, so reading the response has no timeout of
                    // its own here.
                    connection.setConnectTimeout(NetworkHelper.CONNECTION_TIME_OUT);

                    // Setup for post.
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);

                    // Send request to server
                    OutputStream output = connection.getOutputStream();
                    output.write(expandRequest.getBytes());
                    output.flush();
                    output.close();

                    // The stream is opened before the status is read; for an error status
                    // getInputStream throws, and the outer catch then returns null.
                    inputStream = connection.getInputStream();
                    int status = connection.getResponseCode();

                    if (status == HttpURLConnection.HTTP_OK) {
                        try {
                            // Only the first line of the response is read, so the JSON must arrive
                            // on a single line.
                            String jsonString = new BufferedReader(new InputStreamReader(inputStream, "UTF-8")).readLine();

                            JSONObject jsonObject = new JSONObject(jsonString);
                            JSONObject jsonData = jsonObject.getJSONObject("data");

                            // Expects the shape {"data":{"expand":[{"long_url":...}]}}; if any key
                            // is missing or the array is empty, the JSON call throws and the
                            // result stays null.
                            JSONArray jsonArray = jsonData.getJSONArray("expand");
                            JSONObject jsonExpandObj = jsonArray.getJSONObject(0);
                            expandedUrl = jsonExpandObj.getString("long_url");
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Disconnects in the outermost finally, so the connection is released on success, on
            // error status and on exceptions.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return expandedUrl;
    }

    /**
     * Returns the name of the first account of type "com.google" in the order AccountManager lists
     * them. Returns null when there is none or the lookup throws.
     */
    public static String getPrimaryGoogleAccount(Activity activity) {
        String googleUsername = null;
        try {
            AccountManager accountMgr = AccountManager.get(activity);
            Account[] accounts = accountMgr.getAccountsByType("com.google");
            int numOfGoogleAccounts = accounts.length;
            if (numOfGoogleAccounts != 0) {
                googleUsername = accounts[0].name;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return googleUsername;
    }

    /**
     * Returns 0 when the app's own package cannot be found.
     */
    public static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public static DisplayImageOptions getImageOptions() {
        // All three placeholders (loading, empty URI, failure) use the same solid color. Images
        // are cached in memory and on disk, and are sampled down by an integer factor.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(new ColorDrawable(0xFFCCCCCC))
                .showImageForEmptyUri(new ColorDrawable(0xFFCCCCCC))
                .showImageOnFail(new ColorDrawable(0xFFCCCCCC))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    /**
     * Expects the image view's tag to hold its progress indicator View. It shows that indicator
     * when loading starts and hides it on failure or completion.
     */
    public static SimpleImageLoadingListener getImageListener() {
        return new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (view != null) {
                    // A tag that is not a View makes this cast throw a ClassCastException.
                    View progressBar = (View) view.getTag();
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (view != null) {
                    View progressBar = (View) view.getTag();
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (view != null) {
                    View progressBar = (View) view.getTag();
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        };
    }

    public static boolean isUpdateNeeded(long lastUpdateTime) {
        long nowInMilliseconds = new Date().getTime();
        long diffSeconds = 0;
        long updateInterval = (60 * MFApp.getMFAppContext().getResources().getInteger(R.integer.updateInterval));

        diffSeconds = (nowInMilliseconds - lastUpdateTime)/1000;
        // The comparison is strictly greater than. With an interval of 15 minutes (900 s), an
        // update 1,000,000 ms ago (1000 s) needs a refresh, but one exactly 900 s ago does not.
        return (diffSeconds > updateInterval);
    }
}
