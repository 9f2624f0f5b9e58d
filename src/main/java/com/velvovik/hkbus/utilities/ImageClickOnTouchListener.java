/*
 * Gives an ImageView pressed feedback by tinting its drawable with translucent white on touch down
 * and clearing the tint on up or cancel, redrawing each time. It returns false so the view's own
 * click handling still receives the events.
 */
package com.velvovik.hkbus.utilities;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageClickOnTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                ImageView view = (ImageView) v;
                //overlay is white with alpha 0x66
                view.getDrawable().setColorFilter(0x66FFFFFF, PorterDuff.Mode.SRC_ATOP);
                view.invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                ImageView view = (ImageView) v;
                //clear the overlay
                view.getDrawable().clearColorFilter();
                view.invalidate();
                break;
            }
        }

        return false;
    }
}
