/*
 * Fills the progressBar and placeList fields of a FragmentPlace from an inflated view tree and
 * clears them again. bind finds each view by id and casts it to the field's type, and fails with
 * the quoted field name if the view is absent; unbind sets both fields back to null.
 */
package com.velvovik.hkbus.view.home;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.velvovik.hkbus.R;

public class FragmentPlace$$ViewBinder<T extends com.velvovik.hkbus.view.home.FragmentPlace> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.place_list, "field 'placeList'");
    target.placeList = finder.castView(view, R.id.place_list, "field 'placeList'");
  }

  @Override public void unbind(T target) {
    target.progressBar = null;
    target.placeList = null;
  }
}
