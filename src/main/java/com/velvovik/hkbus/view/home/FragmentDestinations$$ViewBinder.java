/*
 * Binds three views of an inflated destinations layout to the fragment's fields and clears them
 * again. Each lookup is required, so if the layout lacks any of the ids, bind fails and its
 * message names the quoted field.
 */
package com.velvovik.hkbus.view.home;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.velvovik.hkbus.R;

public class FragmentDestinations$$ViewBinder<T extends FragmentDestinations> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.button_add, "field 'button_add'");
    target.button_add = finder.castView(view, R.id.button_add, "field 'button_add'");
    view = finder.findRequiredView(source, R.id.destination_guide, "field 'instructions'");
    target.instructions = finder.castView(view, R.id.destination_guide, "field 'instructions'");
    view = finder.findRequiredView(source, R.id.destination_list, "field 'destination_list'");
    target.destination_list = finder.castView(view, R.id.destination_list, "field 'destination_list'");
  }

  /**
   * Nulls the same three fields, so the fragment keeps no reference to views of a layout that is
   * gone.
   */
  @Override public void unbind(T target) {
    target.button_add = null;
    target.instructions = null;
    target.destination_list = null;
  }
}
