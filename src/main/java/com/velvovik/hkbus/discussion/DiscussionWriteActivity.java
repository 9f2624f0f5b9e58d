/*
 * Activity that only shows the activity_discussion_write layout on creation, holding no state or
 * further behaviour.
 */
package com.velvovik.hkbus.discussion;

import android.app.Activity;
import android.os.Bundle;

import com.velvovik.hkbus.R;

public class DiscussionWriteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion_write);
    }
}
