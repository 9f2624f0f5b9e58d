/*
 * Binds MainSearchActivity's four view fields to their layout views by resource id and clears them
 * again on unbind. The quoted field names only label the error raised when a required view is
 * missing or has the wrong type.
 */
package com.velvovik.hkbus.view.search;

import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.velvovik.hkbus.R;

import org.apmem.tools.layouts.FlowLayout;

public class MainSearchActivity$$ViewBinder<T extends MainSearchActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each field takes two steps: find the view, failing if it is absent, then cast it to the
   * field's type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.search_view, "field 'searchView'");
    target.searchView = finder.castView(view, R.id.search_view, "field 'searchView'");
    view = finder.findRequiredView(source, R.id.suggest_list, "field 'suggest_list'");
    target.suggest_list = finder.castView(view, R.id.suggest_list, "field 'suggest_list'");
    view = finder.findRequiredView(source, R.id.tutorial, "field 'tutorial'");
    target.tutorial = finder.castView(view, R.id.tutorial, "field 'tutorial'");
    view = finder.findRequiredView(source, R.id.history_list, "field 'historyList'");
    target.historyList = finder.castView(view, R.id.history_list, "field 'historyList'");
  }

  /**
   * Nulls the same four fields bind filled, so the activity stops holding those views.
   */
  @Override public void unbind(T target) {
    target.searchView = null;
    target.suggest_list = null;
    target.tutorial = null;
    target.historyList = null;
  }
}
