/*
 * Drives the settings page reached through the launcher and checks what each row does. The rows
 * covered are the notification choice, clearing the history, sending feedback, the terms page,
 * home location and sharing, plus the store and social links that fall back to web pages when no
 * app handles them. page() launches the home screen and switches it to FragmentSettings, and
 * text() reads a TextView by id. One test holds the stub's feedback answer while the screen is
 * recreated, to show that a late answer brings up no new dialog.
 */
package com.velvovik.hkbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.velvovik.hkbus.utilities.BrowseHistory;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.WebViewActivity;
import com.velvovik.hkbus.view.home.FragmentSettings;
import com.velvovik.hkbus.view.setting.HomeLocationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(AppTestRunner.class)
public class SettingsTest {

    static AppCompatActivity page() throws Exception {
        AppCompatActivity activity = LauncherTest.launch();
        LauncherTest.choose(activity, R.id.nav_settings, FragmentSettings.class);
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsChangeTheNotificationOptionClearHistoryAndSendFeedback() throws Exception {
        // Opening a route records it in the browse history.
        Robolectric.buildActivity(com.velvovik.hkbus.view.route.RouteDetailsActivity.class, RoutesTest.details(101, "1A", "A", "B")).setup();
        // Exactly one history entry exists after opening route 101, and the clear row must remove
        // it later.
        assertEquals(1, new BrowseHistory(RuntimeEnvironment.getApplication()).loadBrowseHistory().size());
        AppCompatActivity activity = page();
        // The version row formats 5.9 into its string, and the notification row starts out showing
        // the "all" option.
        assertEquals(activity.getString(R.string.settings_version, "5.9"), text(activity, R.id.settings_version));
        assertEquals(activity.getString(R.string.settings_notification_all), text(activity, R.id.settings_notification));

        activity.findViewById(R.id.settings_notification).performClick();
        // Choosing item 3 in the dialog stores option 3, and the row text switches to the disabled
        // label.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(3, new UserPreferences(activity).getNotifyOption());
        assertEquals(activity.getString(R.string.settings_notification_disabled), text(activity, R.id.settings_notification));

        activity.findViewById(R.id.settings_clear_history).performClick();
        assertEquals(0, new BrowseHistory(activity).loadBrowseHistory().size());
        // Clearing empties the browse history and confirms with a toast.
        assertEquals(activity.getString(R.string.settings_clear_history_finished), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.settings_comments).performClick();
        android.app.AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) feedback.findViewById(R.id.name)).setText("Chan");
        ((EditText) feedback.findViewById(R.id.email)).setText("chan@example.com");
        ((EditText) feedback.findViewById(R.id.comment)).setText("Please add route 6");
        // Confirms the typed name, email and comment; the submit_done message shows that the
        // answer came back.
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> activity.getString(R.string.submit_done).equals(AppHost.dialogMessage()));
        Map<String, String> sent = AppHost.lastRequest("/api/user/submit_comment");
        assertEquals("Chan", sent.get("name"));
        assertEquals("chan@example.com", sent.get("email"));
        assertEquals("Please add route 6", sent.get("comment"));
        // The stub's _scheme field must read https for the comment post.
        assertEquals("https", sent.get("_scheme"));
    }

    @Test
    public void feedbackAnsweredAfterTheScreenIsRecreatedIsNotShownOnTheOldOne() throws Exception {
        AppCompatActivity activity = page();
        activity.findViewById(R.id.settings_comments).performClick();
        // Counts the earlier comment requests so the wait below can see this one arrive.
        int sent = stubserver.StubServer.requests("/api/user/submit_comment").size();
        // Holding the endpoint keeps the request unanswered while the screen is recreated; the
        // finally block releases it even if a step fails.
        stubserver.StubServer.hold("/api/user/submit_comment");
        android.app.Dialog progress;
        try {
            AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
            // Keeps the dialog shown on submit so that it can be checked once the answer arrives.
            progress = ShadowDialog.getLatestDialog();
            AppHost.waitFor(() -> stubserver.StubServer.requests("/api/user/submit_comment").size() > sent);
            // Recreating while the answer is held makes it arrive after the old activity has been
            // replaced.
            activity.recreate();
        } finally {
            stubserver.StubServer.release("/api/user/submit_comment");
        }
        AppHost.waitFor(() -> !progress.isShowing());
        AppHost.settle(progress.getWindow().getDecorView());
        // No result dialog may appear, so the progress dialog must still be the latest dialog.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void termsOpenTheirPageUnderTheirTitle() throws Exception {
        AppCompatActivity activity = page();
        activity.findViewById(R.id.settings_terms).performClick();
        Intent terms = AppHost.nextStarted(activity);
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        // Built from the started intent, the page must show the terms title and load the terms
        // URL.
        Activity page = Robolectric.buildActivity(WebViewActivity.class, terms).setup().get();
        assertEquals(activity.getString(R.string.settings_terms), text(page, R.id.title));
        assertEquals("http://service.example/api/home/terms", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void theOtherRowsOpenWhatTheirCodeBuilds() throws Exception {
        AppCompatActivity activity = page();
        activity.findViewById(R.id.settings_set_home).performClick();
        assertEquals(HomeLocationActivity.class.getName(), AppHost.nextStarted(activity).getComponent().getClassName());

        activity.findViewById(R.id.settings_share).performClick();
        // The share dialog may show later, so the wait needs its choose-app button before clicking
        // it; the chooser must wrap a text intent carrying share_text.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.button_choose_app) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_choose_app).performClick();
        Intent chooser = AppHost.nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_text),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // No store app: the store's web page. No Facebook app: its web page. Only a browser here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String page : new String[]{"http://play.google.com/store/apps/details?id=com.velvovik.hkbus", "https://www.facebook.com/exampleapp"}) {
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "com.example.browser";
            browser.activityInfo.name = "Browser";
            // Registers the browser for the exact view intent of each page, so the rows' app
            // intents stay unresolved and the web fallback is used.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        }
        activity.findViewById(R.id.settings_google_play).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.velvovik.hkbus", AppHost.nextStarted(activity).getDataString());
        activity.findViewById(R.id.settings_facebook).performClick();
        assertEquals("https://www.facebook.com/exampleapp", AppHost.nextStarted(activity).getDataString());

        // With Facebook's app installed, its own link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        activity.findViewById(R.id.settings_facebook).performClick();
        assertTrue(AppHost.nextStarted(activity).getDataString().startsWith("fb://profile/"));
    }
}
