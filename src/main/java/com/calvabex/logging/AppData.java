/*
 * Builds a flat JSONObject describing the device and app for a report: identifiers, build fields,
 * clock and time zone, package, network type, last known location and resource values. getAppData
 * replaces the shared jObject field and then runs the add helpers in a fixed order, each writing
 * string keys into it, so the helpers rely on that assignment having happened. Every helper
 * catches its own exceptions, so a source that fails leaves its key out and the rest of the object
 * is still filled.
 */
package com.calvabex.logging;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.calvabex.mflib_common.R;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public class AppData {
    private JSONObject jObject;
    private Application mApplication;

    AppData(Application application) {
        mApplication = application;
    }

    /**
     * Returns the fix last cached by the network provider without asking for a new one, so the
     * result is null when that provider has none; a SecurityException from missing location
     * permission is caught here and also yields null.
     */
    private Location getLocation() {
        Location location = null;

        try {
            LocationManager locationManager = (LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return location;
    }

    /**
     * Returns the active network's type name only when it reports being connected; with no active
     * network getActiveNetworkInfo gives null, the call on it throws, and the catch turns that
     * into a null result.
     */
    private String getNetworkConnection() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info.isConnected()) {
                return info.getTypeName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void addTime() {
        try {
            // Whole seconds since the epoch: integer division drops the milliseconds, so 12345 ms
            // gives 12.
            long time = System.currentTimeMillis() / 1000L;

            jObject.put("time", String.valueOf(time));
        } catch (Exception e) {
        }
    }

    private void addTimeZone() {
        try {
            String timeZone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);

            jObject.put("time_zone", timeZone);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addSerial() {
        try {
            jObject.put("serial", Build.SERIAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addRelease() {
        try {
            jObject.put("android_release", Build.VERSION.RELEASE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addManufacturer() {
        try {
            jObject.put("manufacturer", Build.MANUFACTURER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addBrand() {
        try {
            jObject.put("brand", Build.BRAND);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addModel() {
        try {
            jObject.put("model", Build.MODEL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addProduct() {
        try {
            jObject.put("product", Build.PRODUCT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addDevice() {
        try {
            jObject.put("device", Build.DEVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addPackage() {
        try {
            String packageName = mApplication.getApplicationContext().getPackageName();

            jObject.put("package", packageName);

            // This hash goes under "secret", but addKeySecret runs later in getAppData and puts
            // under the same name; JSONObject.put replaces the value, so the returned object holds
            // the key's hash.
            String secret = AeSimpleSHA1.SHA1(packageName);

            jObject.put("secret", secret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addKeySecret() {
        try {
            String key = UUID.randomUUID().toString();

            jObject.put("key", key);

            String secret = AeSimpleSHA1.SHA1(key);

            jObject.put("secret", secret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addConnection() {
        try {
            // A null result from getNetworkConnection makes Android's JSONObject.put remove the
            // name, so "connection" is absent rather than null when there is no connected network.
            jObject.put("connection", getNetworkConnection());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addVersion() {
        try {
            jObject.put("version", mApplication.getResources().getString(R.string.appVersionString));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addApp() {
        try {
            jObject.put("app", mApplication.getResources().getString(R.string.appName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addLocation() {
        try {
            Location location = getLocation();

            // Both coordinates are added only when a cached fix exists, as decimal strings;
            // otherwise neither key is written.
            if (location != null) {
                jObject.put("latitude", String.valueOf(location.getLatitude()));
                jObject.put("longitude", String.valueOf(location.getLongitude()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addAndroidId() {
        try {
            String androidId = Settings.Secure.getString(mApplication.getContentResolver(), Settings.Secure.ANDROID_ID);

            jObject.put("android_id", androidId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addPubId() {
        try {
            String pubId = mApplication.getResources().getString(R.integer.pubId);

            jObject.put("pub_id", pubId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getAppData() {
        Log.w(Logging.LOG_TAG, "Collecting App Data");

        jObject = new JSONObject();

        addAndroidId();
        addTime();
        addTimeZone();
        addSerial();
        addRelease();
        addManufacturer();
        addBrand();
        addModel();
        addProduct();
        addDevice();
        addPackage();
        addKeySecret();
        addConnection();
        addVersion();
        addApp();
        addLocation();
        addPubId();

        return jObject;
    }

    public static class AeSimpleSHA1 {
        private static final String preSalt = "YOUR_PRE_SALT";
        private static final String postSalt = "YOUR_POST_SALT";

        // Lowercase hex, high nibble first for each byte
        private static String convertToHex(byte[] data) {
            StringBuilder buf = new StringBuilder();

            for (byte b : data) {
                // The byte is sign-extended to int before the shift, so the mask keeps only the
                // high nibble; 0xA7 (-89) gives 0xA here, then the low nibble 7, written as "a7".
                int halfbyte = (b >>> 4) & 0x0F;
                int two_halfs = 0;

                // The body runs twice per byte because two_halfs++ < 1 passes at 0 and fails at 1,
                // so each byte yields two characters and a 20-byte SHA-1 digest yields 40.
                do {
                    buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                    halfbyte = b & 0x0F;
                } while (two_halfs++ < 1);
            }

            return buf.toString();
        }

        public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
            // The salt constants wrap the input before hashing, so the result matches only a
            // digest computed with the same pre and post strings.
            String saltedText = preSalt + text + postSalt;
            MessageDigest md = MessageDigest.getInstance("SHA-1");

            // ISO-8859-1 gives one byte per char, and an unmappable char becomes one replacement
            // byte, so the char length passed here equals the byte count.
            md.update(saltedText.getBytes("iso-8859-1"), 0, saltedText.length());

            byte[] sha1hash = md.digest();

            return convertToHex(sha1hash);
        }
    }
}
