/*
 * Connects a FragmentStopSearch to its layout by looking up four views by resource id and storing
 * them in the fragment's package-visible fields; unbind clears the same four fields so the
 * fragment no longer holds the views.
 */
package com.velvovik.hkbus.view.home;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.velvovik.hkbus.R;

public class FragmentStopSearch$$ViewBinder<T extends com.velvovik.hkbus.view.home.FragmentStopSearch> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup is required, so a layout missing any of these ids fails here instead of leaving a
   * field null; the description string names the field in that error.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.stop_list, "field 'stopList'");
    target.stopList = finder.castView(view, R.id.stop_list, "field 'stopList'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.location_name, "field 'locationName'");
    target.locationName = finder.castView(view, R.id.location_name, "field 'locationName'");
    view = finder.findRequiredView(source, R.id.show_map_button, "field 'showMapButton'");
    target.showMapButton = finder.castView(view, R.id.show_map_button, "field 'showMapButton'");
  }

  @Override public void unbind(T target) {
    target.stopList = null;
    target.progressBar = null;
    target.locationName = null;
    target.showMapButton = null;
  }
}
