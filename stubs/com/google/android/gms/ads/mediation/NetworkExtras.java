// Stand-in for Google Mobile Ads in Play services (not served by any registry): marks extras for an ad network.
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {
}
