/* Stand-in for the elmefen ad SDK's audio ad player: with no ads here nothing is played. */
package com.elmefen;

import android.app.Dialog;
import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public class MediaPlayerDialog extends Dialog {
    public static final AtomicBoolean isShown = new AtomicBoolean(false);
    public static MediaPlayerDialog mediaDialog;

    public MediaPlayerDialog(Context context, Object options) {
        super(context);
    }

    public void setMediaPath(String path) {
    }

    public void startPlay() {
    }
}
