/*
 * Connects a P2PSearchResultAdapter row to its ViewHolder. bind finds the title, content_panel and
 * button_share ids in the source view, fails with the quoted field name if one is absent, and
 * casts each to its field type. unbind nulls those three fields again.
 */
package com.velvovik.hkbus.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.velvovik.hkbus.R;

public class P2PSearchResultAdapter$ViewHolder$$ViewBinder<T extends P2PSearchResultAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.content_panel, "field 'content_panel'");
    target.content_panel = finder.castView(view, R.id.content_panel, "field 'content_panel'");
    view = finder.findRequiredView(source, R.id.button_share, "field 'button_share'");
    target.button_share = finder.castView(view, R.id.button_share, "field 'button_share'");
  }

  @Override public void unbind(T target) {
    target.title = null;
    target.content_panel = null;
    target.button_share = null;
  }
}
