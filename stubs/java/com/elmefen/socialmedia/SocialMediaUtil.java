/* Stand-in for the elmefen ad SDK's social sharing: the social networks cannot be had here. */
package com.elmefen.socialmedia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SocialMediaUtil {
    public static String weibo_appkey, twitter_appkey, twitter_appsecret;

    public static void onCreate(Activity activity, Bundle savedInstanceState, String appKey) {
    }

    public static void onResume() {
    }

    public static void onSaveInstanceState(Bundle outState) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void onPause() {
    }

    public static void onDestroy() {
    }
}
