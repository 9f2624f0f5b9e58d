/* Stand-in for the elmefen ad SDK's FullScreenBrowser: with no ads here it is never shown. */
package com.elmefen;

import android.content.Context;
import android.view.View;

import com.elmefen.CommonXMLHandler.AdRoot;

public class FullScreenBrowser extends ClassicBrowser {

    public FullScreenBrowser(Context context, Commons.Language language, AdRoot ad, AdControl.OnDialogCreateListener listener) {
        super(context, language, ad, listener);
    }

    public FullScreenBrowser(Context context, Commons.Language language, AdRoot ad, View.OnClickListener onClick,
            AdControl.OnDialogCreateListener listener) {
        super(context, language, ad, onClick, listener);
    }
}
