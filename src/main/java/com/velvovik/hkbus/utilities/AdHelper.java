/*
 * Reports an ad click: the app name, the install state as "1" or "0", the page and the url go into
 * a parameter map, which an HttpGetRequest with its progress bar disabled then sends.
 */
package com.velvovik.hkbus.utilities;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AdHelper {
    public static void reportClick(Context context, String app, boolean installed, String page, String url) {
        Map<String, String> params = new HashMap<>();
        String is_installed = installed ? "1" : "0";
        params.put("app", app);
        params.put("installed", is_installed);
        params.put("page", page);
        params.put("url", url);

        HttpGetRequest task = new HttpGetRequest(context, "http://api.transit.example/api/report/report_click", params);
        task.disableProgressBar();
        task.execute();
    }
}
