/*
 * Reply record filled field by field from the replies JSON data.
 */
package com.velvovik.hkbus.discussion;

public class DiscussionReply {
    public int id;
    public int author_id;
    public String author_icon;
    public String author_name;
    public String timestamp;
    public String content;
    public boolean is_author;

}
