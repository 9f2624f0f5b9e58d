package com.velvovik.hkbus;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.velvovik.hkbus.view.MainContentActivity;
import com.velvovik.hkbus.view.home.FragmentNews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherShowsNews() {
        MainContentActivity activity = Robolectric.buildActivity(MainContentActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(String.valueOf(f), f instanceof FragmentNews);
    }
}
