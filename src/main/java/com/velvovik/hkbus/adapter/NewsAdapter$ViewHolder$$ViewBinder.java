/*
 * Connects a normal NewsAdapter row to its ViewHolder. bind looks up the icon, title, timestamp,
 * content and image ids in the source view, failing with the quoted field name when one is
 * missing, and casts each to its field type; unbind sets the five fields back to null.
 */
package com.velvovik.hkbus.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.velvovik.hkbus.R;

public class NewsAdapter$ViewHolder$$ViewBinder<T extends NewsAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.icon, "field 'icon'");
    target.icon = finder.castView(view, R.id.icon, "field 'icon'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.timestamp, "field 'timestamp'");
    target.timestamp = finder.castView(view, R.id.timestamp, "field 'timestamp'");
    view = finder.findRequiredView(source, R.id.content, "field 'content'");
    target.content = finder.castView(view, R.id.content, "field 'content'");
    // The image view is required even though NewsAdapter hides it for text-only items.
    view = finder.findRequiredView(source, R.id.image, "field 'image'");
    target.image = finder.castView(view, R.id.image, "field 'image'");
  }

  @Override public void unbind(T target) {
    target.icon = null;
    target.title = null;
    target.timestamp = null;
    target.content = null;
    target.image = null;
  }
}
