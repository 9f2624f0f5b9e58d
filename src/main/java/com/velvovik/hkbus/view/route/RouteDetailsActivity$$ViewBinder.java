/*
 * Connects the activity's back button to its field: bind finds the required view by id and casts
 * it into buttonBack, and unbind sets that field back to null so the activity no longer holds the
 * view.
 */
package com.velvovik.hkbus.view.route;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.velvovik.hkbus.R;

public class RouteDetailsActivity$$ViewBinder<T extends RouteDetailsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.button_back, "field 'buttonBack'");
    target.buttonBack = finder.castView(view, R.id.button_back, "field 'buttonBack'");
  }

  @Override public void unbind(T target) {
    target.buttonBack = null;
  }
}
