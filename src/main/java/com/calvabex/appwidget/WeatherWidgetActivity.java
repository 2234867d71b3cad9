/*
 * Keeps a home-screen weather widget filled with current weather. onUpdate puts the bare layout on
 * each given widget, then starts UpdateWeatherService. The service's background thread fetches the
 * weather into the static weatherInfo and, only if that worked, calls setupWeather, which fills a
 * fresh layout and pushes it to every widget of this provider. The service thread reads the static
 * mContext, so onUpdate must run first to set it. Deleting widgets stops the service.
 */
package com.calvabex.appwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.activity.Webkit;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.Weather;

public class WeatherWidgetActivity extends AppWidgetProvider {
	/**
	 * Set in onUpdate and read by the service thread; it is null until the first onUpdate.
	 */
	static Context mContext = null;
	/**
	 * Written by getLatestWeather and read by setupWeather, which in the service path runs only
	 * after a fetch returned true.
	 */
	public static Weather.WeatherInfo weatherInfo = null;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		mContext = context;

		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			// Pushes the layout as declared so the widget has views until setupWeather replaces
			// them.
			RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.widget_weather);

			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(appWidgetId, views);

			// The service ignores this intent, so each of the N starts refetches and redraws every
			// widget of this provider.
			Intent updaterService = new Intent(context, UpdateWeatherService.class);
			mContext.startService(updaterService);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Intent updaterService = new Intent(context, UpdateWeatherService.class);
		context.stopService(updaterService);
	}

	public static class UpdateWeatherService extends Service {
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			
			// The network fetch and image load run off the main thread; stopSelf below returns at
			// once and does not wait for this thread.
			Thread thread = new Thread("WeatherUpdateService:onStartCommand()") {
				@Override
				public void run() {
					try {
						if (getLatestWeather(mContext))
							setupWeather(mContext);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
			stopSelf();
			return START_REDELIVER_INTENT;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	static void setupWeather(final Context context) {
		Thread thread = new Thread("setupWeather()") {
			public void run() {
				try {
					RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather);
					// loadImageSync blocks this thread until the image loads or fails; a failure
					// throws into the catch and no update is pushed.
					Bitmap image = ImageLoader.getInstance().loadImageSync(weatherInfo.mWeatherImage);
					views.setImageViewBitmap(R.id.weather_imageview, image);
					// Appends a degree sign to the number, so 21 shows as 21°.
					views.setTextViewText(R.id.temperature_textview, new StringBuilder().append(weatherInfo.mTemperature).append("\u00B0").toString());
					views.setTextViewText(R.id.location_textview, weatherInfo.mLocation);
					views.setTextViewText(R.id.condition_textview, weatherInfo.mConditionText);
					views.setViewVisibility(R.id.loading, View.GONE);

					// Updating by ComponentName applies these views to every widget of this
					// provider, not to one id.
					ComponentName thisWidget = new ComponentName(context, WeatherWidgetActivity.class);

					Intent details = new Intent(context, Webkit.class);
					details.putExtra("WebKitUrl", weatherInfo.mWeatherDetailsUrl);
					details.putExtra("Title", "Weather");
					details.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and replaces
					// its extras with the latest details URL.
					PendingIntent detailsPendingIntent = PendingIntent.getActivity(context, 0, details,
							PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.weather_widget, detailsPendingIntent);

					AppWidgetManager manager = AppWidgetManager.getInstance(context);
					manager.updateAppWidget(thisWidget, views);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Returns true only when the fetch and the image load both finish without throwing. If
	 * getWeather throws, weatherInfo keeps its old value; if the image load throws, the new value
	 * stays but false is returned.
	 */
	static boolean getLatestWeather(Context context) {
		boolean retVal;
		try {
			weatherInfo = NetworkHelper.getWeather(context, true);
			ImageLoader.getInstance().loadImageSync(weatherInfo.mWeatherImage);
			retVal = true;
		} catch (Exception e) {
			retVal = false;
			e.printStackTrace();
		}
		return retVal;
	}
}
