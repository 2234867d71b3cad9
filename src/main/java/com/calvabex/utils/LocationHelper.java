/*
 * Finds the device location in two ways and keeps the latest in one static field shared by every
 * instance. buildGoogleApiClient connects a fused-location client asynchronously, and onConnected
 * then stores its last location, which may be null. getLastKnownLocation polls the enabled
 * platform providers and overwrites the field only when it finds a fix. getLocation returns null
 * until one of these paths has stored a location.
 */
package com.calvabex.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.List;

public class LocationHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private GoogleApiClient googleApiClient;
	private static Location lastLocation;

	/**
	 * Builds the GoogleApiClient with the location API and connects it
	 * @param context
	 */
	public synchronized void buildGoogleApiClient(Context context) {
		googleApiClient = new GoogleApiClient.Builder(context)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(LocationServices.API)
		.build();
		googleApiClient.connect();
	}


	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Only logs, so the stored location keeps its earlier value.
		Log.w("MFApp", "Failed to get the location");
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// This runs only after connect() succeeds and replaces any earlier value, even with null.
		lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
		if (lastLocation != null) {
			Log.d("MFApp", lastLocation.getProvider() + ": " + lastLocation.getLatitude() + " / " + lastLocation.getLongitude());
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	/**
	 * Returns the saved last location (google location API)
	 */
	public static Location getLocation() {
		return lastLocation;
	}

	/** 
	 * Returns the most accurate last known location of the enabled providers, or null if none is available
	 * @param fromContext
	 */
	public static Location getLastKnownLocation(Context fromContext) {
		Location loc = null;
		try {
			LocationManager locman = (LocationManager) fromContext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = locman.getProviders(true);
			for(String prov : providers) {
				Location location = locman.getLastKnownLocation(prov);
				if(location != null) {
					if(loc == null) {
						loc = location;
					} else {
						// Accuracy is a radius in meters, so smaller wins: a 20 m fix beats a 50 m
						// one.
						if(location.getAccuracy() < loc.getAccuracy()) {
							loc = location;
						}
					}
				}
			}
			if(loc != null) {
				lastLocation = loc;
				if (lastLocation != null) {
					Log.d("MFApp", lastLocation.getProvider() + ": " + lastLocation.getLatitude() + " / " + lastLocation.getLongitude());
				}
			} else {
				Log.w("MFApp", "Failed to get the location");
			}
		} catch (Exception e) {
			e.printStackTrace();
			loc = null;
		}

		return loc;
	}

}
