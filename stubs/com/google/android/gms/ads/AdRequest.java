// Stand-in for Google Mobile Ads in Play services (not served by any registry): keeps what the app puts in a request.
package com.google.android.gms.ads;

import android.location.Location;

import com.google.android.gms.ads.mediation.NetworkExtras;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {

    private final List<NetworkExtras> networkExtras;
    private final Location location;

    private AdRequest(Builder builder) {
        networkExtras = new ArrayList<NetworkExtras>(builder.networkExtras);
        location = builder.location;
    }

    public static final class Builder {
        private final List<NetworkExtras> networkExtras = new ArrayList<NetworkExtras>();
        private Location location;

        public Builder addNetworkExtras(NetworkExtras extras) {
            networkExtras.add(extras);
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
