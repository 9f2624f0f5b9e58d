/*
 * Holds an id and the photo and photo_tn strings listed in a thread's photos.
 */
package com.velvovik.hkbus.discussion;

public class DiscussionPhoto {

    public int id;
    public String photo;
    public String photo_tn;

}
