/*
 * Wires the stops fragment's progress bar and stop list to the views with those ids in the given
 * source, stopping with an error if either view is absent. Unbind clears both fields again, so the
 * fragment keeps no references to the old layout.
 */
package com.velvovik.hkbus.view.route;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.velvovik.hkbus.R;

public class RouteDetailsStopsFragment$$ViewBinder<T extends com.velvovik.hkbus.view.route.RouteDetailsStopsFragment> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progress_bar'");
    target.progress_bar = finder.castView(view, R.id.progress_bar, "field 'progress_bar'");
    view = finder.findRequiredView(source, R.id.stop_list, "field 'stop_list'");
    target.stop_list = finder.castView(view, R.id.stop_list, "field 'stop_list'");
  }

  @Override public void unbind(T target) {
    target.progress_bar = null;
    target.stop_list = null;
  }
}
