package com.velvovik.hkbus.object;

import com.flurry.android.ads.FlurryAdNative;

public class HKBusNewsItem {

    public int type;
    public String title;
    public String url;
    public String icon;
    public String image;
    public String content;
    public String timestamp;

    //Indicates whether the ad is in the form of an App Link.
    public boolean is_app_ad;
    public String play_url;
    public String app_url;
    public String package_name;
    public String app_name;

    //Indicates the type of the news item.
    public int item_type;

    public FlurryAdNative ad;
    public int id;
}
