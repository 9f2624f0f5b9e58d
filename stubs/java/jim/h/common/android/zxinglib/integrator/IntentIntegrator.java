/*
 * Stand-in for the zxing integrator (not served by any registry). The camera is a device that
 * cannot be had here: a scan is asked for with a SCAN intent for result, and whatever answers it
 * hands the code's text back in the SCAN_RESULT extra.
 */
package jim.h.common.android.zxinglib.integrator;

import android.app.Activity;
import android.content.Intent;

public final class IntentIntegrator {
    public static final int REQUEST_CODE = 195543262;
    public static final String ACTION_SCAN = "jim.h.common.android.zxinglib.SCAN";

    /** The layout and view ids name the scanner's screen; the stand-in has none to show. */
    public static void initiateScan(Activity activity, int layoutId, int viewFinderId, int previewId, boolean playBeep) {
        activity.startActivityForResult(new Intent(ACTION_SCAN), REQUEST_CODE);
    }

    /** Null for another request; a result without contents when the scan was cancelled. */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            return new IntentResult(data.getStringExtra("SCAN_RESULT"));
        }
        return new IntentResult(null);
    }
}
