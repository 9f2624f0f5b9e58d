/*
 * Thread record that Gson builds from the THREAD_DATA intent extra, matching JSON keys to field
 * names.
 */
package com.velvovik.hkbus.discussion;

import java.util.ArrayList;

public class DiscussionThread {
    public int id;
    public int author_id;
    public String author_icon;
    public String author_name;
    public String timestamp;
    public String content;
    public int num_likes;
    public int num_replies;
    public boolean is_author;

    public ArrayList<DiscussionPhoto> photos;

}
