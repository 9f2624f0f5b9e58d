/*
 * Keeps one news string in news.txt in the app's external files directory. cacheNews overwrites
 * the file with the string's bytes in the platform default charset, while getCachedNews reads only
 * the first line, as UTF-8. Both catch and print any exception; a missing file or a failed read
 * gives an empty string.
 */
package com.velvovik.hkbus;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class NewsCache {

    public static final String FILENAME = "news.txt";
    public static final String EXT = ".txt";
    Context context;

    public NewsCache(Context context) {
        super();
        this.context = context;
    }

    public void cacheNews(String result) {
        try {
            File file = new File(context.getExternalFilesDir(null), FILENAME);
            FileOutputStream os = new FileOutputStream(file);
            os.write(result.getBytes());
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCachedNews() {

        try {
            File file = new File(context.getExternalFilesDir(null), FILENAME);
            if (file.exists()) {
                BufferedReader breader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file),
                                "UTF8"));
                // Text after the first line break is dropped; for an empty file readLine returns
                // null, so null is returned.
                String s = breader.readLine();
                breader.close();

                return s;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

}
