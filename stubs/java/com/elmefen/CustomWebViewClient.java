/* Stand-in for the elmefen ad SDK's web view client of a banner. */
package com.elmefen;

import android.content.Context;
import android.webkit.WebViewClient;

import com.elmefen.CommonXMLHandler.AdRoot;

public class CustomWebViewClient extends WebViewClient {

    public CustomWebViewClient(Context context, Commons.Language language, AdRoot ad, AdControl.OnDialogCreateListener listener) {
    }
}
