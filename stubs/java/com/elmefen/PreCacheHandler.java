/* Stand-in for the elmefen ad SDK's ad cache: names of cached files from their URLs. */
package com.elmefen;

public class PreCacheHandler {

    public static String getFileNameFromURL(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static String getFolderNameFromURL(String url) {
        String file = getFileNameFromURL(url);
        int dot = file.lastIndexOf('.');
        return dot < 0 ? file : file.substring(0, dot);
    }
}
