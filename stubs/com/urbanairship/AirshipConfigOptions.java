// Stand-in for the Urban Airship SDK (not served by any registry): the take-off options the app fills in.
package com.urbanairship;

public class AirshipConfigOptions {
    public String gcmSender;
    public String[] allowedTransports;
    public boolean inProduction;
    public boolean autoLaunchApplication;
    public boolean analyticsEnabled;
    public int minSdkVersion;
    public String productionAppKey;
    public String productionAppSecret;
    public String developmentAppKey;
    public String developmentAppSecret;
}
