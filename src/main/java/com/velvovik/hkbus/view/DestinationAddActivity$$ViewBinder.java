/*
 * Connects two fields of a DestinationAddActivity to views by id: bind looks up each required view
 * in the source and casts it to the field's type, and unbind clears both fields.
 */
package com.velvovik.hkbus.view;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.velvovik.hkbus.R;
import com.google.android.gms.maps.MapView;

public class DestinationAddActivity$$ViewBinder<T extends com.velvovik.hkbus.view.DestinationAddActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.map_search_button, "field 'searchButton'");
    target.searchButton = finder.castView(view, R.id.map_search_button, "field 'searchButton'");
    view = finder.findRequiredView(source, R.id.map, "field 'map_view'");
    target.map_view = finder.castView(view, R.id.map, "field 'map_view'");
  }

  /**
   * Sets both fields to null so the activity holds no view references.
   */
  @Override public void unbind(T target) {
    target.searchButton = null;
    target.map_view = null;
  }
}
