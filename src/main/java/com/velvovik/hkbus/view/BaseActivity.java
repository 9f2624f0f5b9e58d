package com.velvovik.hkbus.view;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens whose actions live in the action bar, such as the route list's SearchView.
 */
public class BaseActivity extends AppCompatActivity {
}
