/*
 * Wires RouteStopsFragment's two stop lists, progress bar and two direction tabs to the views in
 * its inflated layout. bind looks up each view by id in the source and casts it to the field's
 * declared type. unbind sets the same five fields back to null.
 */
package com.velvovik.hkbus.getoff;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.velvovik.hkbus.R;

public class RouteStopsFragment$$ViewBinder<T extends RouteStopsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails rather than returning null when the id is missing from the layout,
    // and the quoted field name describes the field in that failure.
    view = finder.findRequiredView(source, R.id.stop_list1, "field 'stop_list1'");
    target.stop_list1 = finder.castView(view, R.id.stop_list1, "field 'stop_list1'");
    view = finder.findRequiredView(source, R.id.stop_list2, "field 'stop_list2'");
    target.stop_list2 = finder.castView(view, R.id.stop_list2, "field 'stop_list2'");
    view = finder.findRequiredView(source, R.id.progress, "field 'progress'");
    target.progress = finder.castView(view, R.id.progress, "field 'progress'");
    view = finder.findRequiredView(source, R.id.tab_from_start, "field 'tab_from_start'");
    target.tab_from_start = finder.castView(view, R.id.tab_from_start, "field 'tab_from_start'");
    view = finder.findRequiredView(source, R.id.tab_from_end, "field 'tab_from_end'");
    target.tab_from_end = finder.castView(view, R.id.tab_from_end, "field 'tab_from_end'");
  }

  /**
   * After unbind, the fragment's view fields are null until bind runs again.
   */
  @Override public void unbind(T target) {
    target.stop_list1 = null;
    target.stop_list2 = null;
    target.progress = null;
    target.tab_from_start = null;
    target.tab_from_end = null;
  }
}
