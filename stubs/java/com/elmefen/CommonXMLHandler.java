/*
 * Stand-in for the elmefen ad SDK's ad feed. The ad network cannot be had here: there is no
 * advertising id and no feed, so no slot ever gets an ad.
 */
package com.elmefen;

import android.content.Context;

public class CommonXMLHandler {

    /** One ad of the feed: its banner, the content it expands to, and its trackers. */
    public static class AdRoot {
        public Banner banner;
        public ExpendedContent expended_content;
        public Tracker tracker;
    }

    public enum BannerType { splashad, crazyad, overlayad, bannerad, audioad, videoad, unknown }

    public static class Banner {
        public String banner_type, banner_content_url, banner_content_zip, banner_content_type;
        public String channel, advertiser_name, space_tag, campaign_name, banner_name, order_name;
        public String order_category, order_subcategory, app_name, user_interaction, close_button;
        public int bannerid, banner_width, banner_height, fc_dura;
        public boolean isCached;

        public BannerType getBannerType() {
            try {
                return BannerType.valueOf(banner_type);
            } catch (Exception e) {
                return BannerType.unknown;
            }
        }
    }

    public static class ExpendedContent {
        public String expended_content_zip, expended_content_url, expended_content_type;
        public boolean isCached;
    }

    public static class Tracker {
        public String view_tracker_url, comscore_url;
    }

    public String getADID(Context context) {
        return "00000000000000000000000000000000";
    }

    public AdRoot update(Context context, String sid) {
        return null;
    }
}
