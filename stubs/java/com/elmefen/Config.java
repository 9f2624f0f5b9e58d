/* Stand-in for the elmefen ad SDK's settings: its languages, and debug logging to the log. */
package com.elmefen;

import android.os.Handler;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

public class Config {
    public enum Language { ENGLISH, TRADITIONAL_CHINESE, SIMPIFIED_CHINESE }

    /** When a media login last happened, in seconds; 0 for none. */
    public static int MediaLoginTimeStamp = 0;

    public static void initDebug(TextView title, EditText text, Handler handler) {
    }

    public static void LogDebug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
