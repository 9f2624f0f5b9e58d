/*
 * Declares an activity with no behaviour of its own beyond Activity's defaults.
 */
package com.velvovik.hkbus.discussion;

import android.app.Activity;

public class DiscussionComposeActivity extends Activity {

}
