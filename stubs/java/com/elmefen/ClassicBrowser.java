/* Stand-in for the elmefen ad SDK's ad browser: with no ads here it is never shown. */
package com.elmefen;

import android.content.Context;
import android.view.View;

import com.elmefen.CommonXMLHandler.AdRoot;

import java.util.concurrent.atomic.AtomicBoolean;

public class ClassicBrowser {
    public static final AtomicBoolean isShown = new AtomicBoolean(false);

    public ClassicBrowser(Context context, Commons.Language language, AdRoot ad, AdControl.OnDialogCreateListener listener) {
    }

    public ClassicBrowser(Context context, Commons.Language language, AdRoot ad, View.OnClickListener onClick,
            AdControl.OnDialogCreateListener listener) {
    }

    public void setCloseButtonVisibility(int visibility) {
    }

    public void setImageLogoVisibility(int visibility) {
    }

    public void setOnPMAdListener(AdControl.OnPMAdListener listener) {
    }

    public void loadDataWithBaseURL(String baseUrl, String html) {
    }

    public void loadDataWithBaseURL(String html) {
    }

    public void loadUrl(String url) {
    }
}
