/*
 * Connects the settings fragment's ten TextView fields to views in an inflated layout, and later
 * releases them. bind looks up each view by its resource id in the source through the ButterKnife
 * Finder, casts it to the field's type and stores it on the target. unbind sets the same ten
 * fields back to null. bind must run before the fragment touches any of these fields, and the
 * fields keep their views until unbind is called.
 */
package com.velvovik.hkbus.view.home;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.velvovik.hkbus.R;

/**
 * The type bound lets this binder serve FragmentSettings and any subclass, because it only writes
 * fields that FragmentSettings declares.
 */
public class FragmentSettings$$ViewBinder<T extends FragmentSettings> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required, so a layout that lacks any of these ids makes the Finder fail
   * instead of leaving a field null. The quoted text names the field in that failure message, and
   * the single view variable is reused for each lookup.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.settings_notification, "field 'settings_notification'");
    target.settings_notification = finder.castView(view, R.id.settings_notification, "field 'settings_notification'");
    view = finder.findRequiredView(source, R.id.settings_clear_history, "field 'settings_clear_history'");
    target.settings_clear_history = finder.castView(view, R.id.settings_clear_history, "field 'settings_clear_history'");
    view = finder.findRequiredView(source, R.id.settings_set_home, "field 'settings_set_home'");
    target.settings_set_home = finder.castView(view, R.id.settings_set_home, "field 'settings_set_home'");
    view = finder.findRequiredView(source, R.id.settings_share, "field 'settings_share'");
    target.settings_share = finder.castView(view, R.id.settings_share, "field 'settings_share'");
    view = finder.findRequiredView(source, R.id.settings_google_play, "field 'settings_google_play'");
    target.settings_google_play = finder.castView(view, R.id.settings_google_play, "field 'settings_google_play'");
    view = finder.findRequiredView(source, R.id.settings_facebook, "field 'settings_facebook'");
    target.settings_facebook = finder.castView(view, R.id.settings_facebook, "field 'settings_facebook'");
    view = finder.findRequiredView(source, R.id.settings_terms, "field 'settings_terms'");
    target.settings_terms = finder.castView(view, R.id.settings_terms, "field 'settings_terms'");
    view = finder.findRequiredView(source, R.id.settings_privacy, "field 'settings_privacy'");
    target.settings_privacy = finder.castView(view, R.id.settings_privacy, "field 'settings_privacy'");
    view = finder.findRequiredView(source, R.id.settings_comments, "field 'settings_comments'");
    target.settings_comments = finder.castView(view, R.id.settings_comments, "field 'settings_comments'");
    view = finder.findRequiredView(source, R.id.settings_version, "field 'settings_version'");
    target.settings_version = finder.castView(view, R.id.settings_version, "field 'settings_version'");
  }

  /**
   * Clears every bound field so the fragment no longer holds views from a layout that has been
   * torn down. Nothing is read from the views here.
   */
  @Override public void unbind(T target) {
    target.settings_notification = null;
    target.settings_clear_history = null;
    target.settings_set_home = null;
    target.settings_share = null;
    target.settings_google_play = null;
    target.settings_facebook = null;
    target.settings_terms = null;
    target.settings_privacy = null;
    target.settings_comments = null;
    target.settings_version = null;
  }
}
