/*
 * Shows a test screen whose ad view receives the stored user UUID as a user attribute, followed by
 * a fixed SID.
 */
package com.velvovik.hkbus;

import android.app.Activity;
import android.os.Bundle;

import com.velvovik.hkbus.utilities.UserPreferences;
import com.elmefen.AdControl;

public class TestingActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_testing);

        UserPreferences pref = new UserPreferences(this);

        AdControl ad = (AdControl)findViewById(R.id.AdControl);
        Bundle user_attr = new Bundle();
        // The identifier comes from UserPreferences, so it matches what other screens read from
        // the same preferences.
        user_attr.putString("user_id", pref.getUUID());
        ad.setUserAttributes(user_attr);
        ad.setSID("YOUR_AD_SID");
    }

}
