package com.velvovik.hkbus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.velvovik.hkbus.view.home.FragmentNews;
import com.velvovik.hkbus.view.home.FragmentRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class LauncherTest {

    /** The activity that the manifest's launcher intent starts. */
    static AppCompatActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (AppCompatActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    static Fragment page(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void launcherShowsNewsThenTheDrawerPageChosen() throws Exception {
        final AppCompatActivity activity = launch();
        AppHost.waitFor(() -> page(activity) instanceof FragmentNews);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floating_action_menu).getVisibility());

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_routes, 0);
        AppHost.waitFor(() -> page(activity) instanceof FragmentRoutes);
        assertEquals(View.GONE, activity.findViewById(R.id.floating_action_menu).getVisibility());

        // News chosen again lists the news again, from the first page.
        drawer.getMenu().performIdentifierAction(R.id.nav_main, 0);
        AppHost.waitFor(() -> page(activity) instanceof FragmentNews);
        final ListView wall = activity.findViewById(R.id.news_wall);
        AppHost.waitFor(() -> wall != null && NewsTest.newsCount(wall) > 0);
        assertEquals("Route 1A runs every 8 minutes", NewsTest.items(wall).get(0).title);
    }
}
