// Stand-in for Google Mobile Ads in Play services (not served by any registry): told when an AdView has loaded.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
