/*
 * Loads weather on a background thread and shows it in views that the current activity must
 * contain. The background thread stores its result in the static weatherInfo, then hands a loaded
 * icon bitmap to the UI thread. The three-argument setWeather reads that same static field, so it
 * works only after a successful fetch. isWeatherAvailable tells callers whether the stored
 * preferences allow a fetch.
 */
package com.calvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;

public class Weather {
	
    public static class WeatherInfo {
      public String mLocation;
      public String mWeatherImage;
      public String mTemperature;
      public String mConditionText;
      public String mWeatherDetailsUrl = null;
    }

    /**
     * Shared between the fetch thread, which writes it, and the UI-thread update, which reads it;
     * it keeps the most recent fetch.
     */
    public static WeatherInfo weatherInfo = null;

    /**
     * True only when both the zip code and the weather URL preferences are non-empty and not the
     * literal text "null". If the URL is null, the String constructor throws and the catch returns
     * false.
     */
    public static boolean isWeatherAvailable(Context activityContext) {

        try {
            String zipCode = new ConfigPrefs.AppPrefs(activityContext).getZipCode();
            if ((zipCode != null) && (zipCode.length() > 0)
                    && (!zipCode.equalsIgnoreCase("null"))) {
                String weatherUrl = new String(
                        new ConfigPrefs.AppPrefs(activityContext).getWeatherUrl());
                if ((weatherUrl != null) && (weatherUrl.length() > 0)
                        && (!weatherUrl.equalsIgnoreCase("null")))
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
	
    /**
     * The context must be an Activity, because the result is posted through runOnUiThread.
     */
    public static void setWeather(final Context activityContext, final int layoutResId) {
        Thread t = new Thread("GetWeather")
        {
            @Override
            public void run() {
                try {
                    weatherInfo = NetworkHelper.getWeather(activityContext, true);
                    if (weatherInfo != null) {
                        // Blocks the worker thread until the icon has loaded. If the icon fails,
                        // the UI is left untouched even though weatherInfo was updated.
                        final Bitmap bmp = ImageLoader.getInstance().loadImageSync(weatherInfo.mWeatherImage);
                        if (bmp != null) {
                            final Activity activity = (Activity) activityContext;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setWeather(activityContext, activity, bmp);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * Must run on the UI thread. It fills the icon, city and temperature views, then shows
     * weatherLayout.
     */
    static void setWeather(Context context, Activity activity, Bitmap bmp) {
        // Update the UI with weather information
        try {
            ImageView weatherImage = (ImageView) activity.findViewById(R.id.weatherImage);
            BitmapDrawable bd = new BitmapDrawable(context.getResources(), bmp);
            // Setting the target density scales the icon for the screen.
            bd.setTargetDensity(context.getResources().getDisplayMetrics());
            weatherImage.setImageDrawable(bd);

            TextView location = (TextView) activity.findViewById(R.id.cityName);
            location.setText(weatherInfo.mLocation);

            TextView temperature = (TextView) activity.findViewById(R.id.temperature);
            temperature.setText(weatherInfo.mTemperature + "\u00B0");

            location.setTextColor(Color.BLACK);
            temperature.setTextColor(Color.BLACK);

            // The layout is made visible last. If any view lookup or update throws first, the
            // catch leaves the layout in its previous state.
            activity.findViewById(R.id.weatherLayout).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
