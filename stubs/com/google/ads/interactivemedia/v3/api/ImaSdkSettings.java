// Stand-in for the Google IMA v3 SDK (not served by any registry): SDK settings; the app sets none.
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
}
