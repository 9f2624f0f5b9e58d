package com.velvovik.hkbus;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of the tests and the start: lets the main looper run while the stand-in server
 * answers, and reads what is on screen.
 */
public final class AppHost {

    /** Runs the main looper, its clock moving as real time does, until the condition holds (15 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            sleep(20);
        }
    }

    /** Runs the main looper until what the view shows has not changed for a second. */
    public static void settle(View root) {
        String shown = String.join("\n", texts(root));
        long stableSince = System.currentTimeMillis();
        long end = stableSince + 15000;
        while (System.currentTimeMillis() - stableSince < 1000 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            sleep(20);
            String now = String.join("\n", texts(root));
            if (!now.equals(shown)) {
                shown = now;
                stableSince = System.currentTimeMillis();
            }
        }
    }

    /** The next activity the given one started, past the host's permission requests. */
    public static android.content.Intent nextStarted(android.app.Activity activity) {
        android.content.Intent next;
        do {
            next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    /** What the app last sent to the stand-in server's path, or null. */
    public static java.util.Map<String, String> lastRequest(String path) {
        List<java.util.Map<String, String>> sent = stubserver.StubServer.requests(path);
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /** The message of the dialog shown last. */
    public static String dialogMessage() {
        return String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Taps a button (e.g. DialogInterface.BUTTON_POSITIVE) of the dialog shown last. */
    public static void tapDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The texts of every row of a list, as its adapter draws them. */
    public static List<String> rows(android.widget.ListView list) {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            found.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return found;
    }

    /** The texts of the shown TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
