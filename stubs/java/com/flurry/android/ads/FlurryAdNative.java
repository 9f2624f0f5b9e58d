/*
 * Stand-in for a Flurry native ad. Ad networks cannot be had here: a fetch always yields a plain
 * placeholder ad of text assets and two image assets, a branding logo and a cover (no video), whose
 * values are placeholder images that the stand-in server serves as it serves the news icons. The ad
 * is delivered on the main thread, and a click on its tracking view is reported to the listener as a
 * real ad's click is.
 */
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class FlurryAdNative {
    private final Map<String, FlurryAdNativeAsset> assets = new HashMap<>();
    private FlurryAdNativeListener listener;
    private View trackingView;

    public FlurryAdNative(Context context, String adSpace) {
        assets.put("headline", new FlurryAdNativeAsset("Sponsored"));
        assets.put("summary", new FlurryAdNativeAsset("Ad placeholder: no ad network here"));
        assets.put("source", new FlurryAdNativeAsset(adSpace));
        assets.put("secHqBrandingLogo", new FlurryAdNativeAsset("http://api.example/images/ad-logo.png"));
        assets.put("secHqImage", new FlurryAdNativeAsset("http://api.example/images/ad-cover.png"));
    }

    public void setListener(FlurryAdNativeListener listener) {
        this.listener = listener;
    }

    public void fetchAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFetched(FlurryAdNative.this);
                }
            }
        });
    }

    public FlurryAdNativeAsset getAsset(String name) {
        return assets.get(name);
    }

    public boolean isVideoAd() {
        return false;
    }

    public void setTrackingView(View view) {
        trackingView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClicked(FlurryAdNative.this);
                }
            }
        });
    }

    public void removeTrackingView() {
        if (trackingView != null) {
            trackingView.setOnClickListener(null);
            trackingView = null;
        }
    }
}
