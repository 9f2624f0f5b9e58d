/*
 * Stand-in for the SlidingMenu library's menu (not served by any registry): a layout that holds
 * the content, a menu behind it on the left and a secondary menu on the right. Showing a menu
 * lays it over the content, leaving the behind offset of the content in view; showing the
 * content hides both menus. Shadows, fading and touch modes are not drawn.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private final FrameLayout content;
    private View menu;
    private View secondaryMenu;
    private int behindOffset;

    public SlidingMenu(Context context) {
        super(context);
        content = new FrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        content.removeAllViews();
        content.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        menu = addMenu(menu, view, Gravity.START);
    }

    public void setSecondaryMenu(int layoutId) {
        secondaryMenu = addMenu(secondaryMenu, LayoutInflater.from(getContext()).inflate(layoutId, this, false), Gravity.END);
    }

    private View addMenu(View old, View view, int gravity) {
        if (old != null) {
            removeView(old);
        }
        view.setVisibility(GONE);
        view.setBackgroundColor(Color.WHITE);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity);
        if (gravity == Gravity.START) {
            params.rightMargin = behindOffset;
        } else {
            params.leftMargin = behindOffset;
        }
        addView(view, params);
        return view;
    }

    public void setMode(int mode) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setSecondaryShadowDrawable(int resId) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setTouchModeAbove(int mode) {
    }

    /** The width of content that stays in view beside an open menu. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void showMenu() {
        show(menu, secondaryMenu);
    }

    public void showSecondaryMenu() {
        show(secondaryMenu, menu);
    }

    public void showContent() {
        show(null, menu);
        show(null, secondaryMenu);
    }

    private static void show(View shown, View hidden) {
        if (hidden != null) {
            hidden.setVisibility(GONE);
        }
        if (shown != null) {
            shown.setVisibility(VISIBLE);
        }
    }
}
