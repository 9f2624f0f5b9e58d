package com.velvovik.hkbus.config;

public class ConfigFile {

    public static final String PLATFORM = "android";

    public static final String BYBUS = "http://bybus.hk";
    public static final String HKBUS = "http://busapp.example";
    public static final String HKBUS_QR_LINK = HKBUS + "/qr/link";

    /** 位置更新相關設定 **/
    // 更新間隔  單位：毫秒 (毫秒 * 1000 = 秒)
    public static final int INTERVAL = 1000 * 30;                   // 30秒
    // 最快可接受的更新間隔  因為其他應用程式可能會更新位置資料，所以這裡設置的數字小於INTERVAL數值
    public static final int INTERVAL_FASTEST = 1000 * 10;           // 10秒
    public static final int INTERVAL_ARRIVED = 1000 * 5;           // 5秒
    public static final float ALERT_DISTANCE = 0.5f;                // kilometers
    // the smallest distance interval for which the location client will notify the activity of location changes
    public static final int SMALLEST_DISTANCE = 10;                  // 10 metres
    public static final int ALERT_TIMES = 5;                  // alert times


    public static final int NOTIFICATION_CODE = 121;

    public static final String FLURRY_APP_KEY = "YOUR_FLURRY_APP_KEY";
    public static final String FLURRY_ADSPACE = "HKBus+ Native Ad";

    public static final String ADMOB_UNIT_ID = "YOUR_ADMOB_UNIT_ID";
    public static final String ADS_FREE_PRODUCT_ID = "hkbus_ads_free";
    public static final int ADS_STATUS_UNKNOWN = 100;
    public static final int ADS_STATUS_PURCHASED = 101;
    public static final int ADS_STATUS_NOT_PURCHASED = 102;

    public static final int PURCHASE_ADS_FREE = 200;
    public static final int ACTION_UPDATE = 9;

    public static final long MAX_CACHE_SIZE = 20971520L ;

    /** action of get-off reminder **/
    public static final String ACTION_CANCEL_REMINDER = "ACTION_CANCEL_REMINDER";
}
