/*
 * Stand-in for the elmefen ad SDK's shared state. The ad network cannot be had here, so no ad is
 * ever shown or clicked; what the ad view keeps per slot (orientation, open dialogs) is kept.
 */
package com.elmefen;

import android.app.Dialog;
import android.content.Context;

import com.elmefen.CommonXMLHandler.AdRoot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Commons {
    public static String gpsLocation = "";
    public static boolean justPlayVideoBanner = false;

    private static final Map<String, Integer> orientations = new HashMap<>();
    private static final Map<String, ArrayList<Dialog>> openedDialogs = new HashMap<>();

    /** The SDK's texts in one language. */
    public static class Language {
        public final String FAILED_OPEN_LINK;

        public Language(Config.Language language) {
            FAILED_OPEN_LINK = language == Config.Language.ENGLISH ? "The link could not be opened" : "無法開啟連結";
        }
    }

    public static void checkPermission(Context context) {
    }

    public static void checkKruxLibraryExists(Context context) {
    }

    public static boolean containSID(String sid) {
        return orientations.containsKey(sid);
    }

    /** Throws for a slot never seen, as the SDK does; the ad view then records it. */
    public static int getOrientationBySID(String sid) {
        return orientations.get(sid);
    }

    public static void setOrientationBySID(String sid, int orientation) {
        orientations.put(sid, orientation);
    }

    public static ArrayList<Dialog> getOpenedDialogsBySID(String sid) {
        ArrayList<Dialog> dialogs = openedDialogs.get(sid);
        return dialogs != null ? dialogs : new ArrayList<Dialog>();
    }

    public static void setOpenedDialogsBySID(String sid, ArrayList<Dialog> dialogs) {
        openedDialogs.put(sid, dialogs);
    }

    public static void onAdClick(Context context, AdRoot ad, Language language, AdControl.OnPMAdListener listener,
            AdControl.OnDialogCreateListener dialogListener) {
    }

    public static void logAdEvent(String url, String event) {
    }
}
