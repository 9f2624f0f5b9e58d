/*
 * Connects the eight view fields of FragmentP2PSearch to the views of an inflated layout, and
 * later releases them. bind looks up each resource id through the ButterKnife Finder. It casts the
 * view it finds to the declared type of the target field and writes it straight into that
 * package-visible field. unbind sets those same eight fields back to null.
 */
package com.velvovik.hkbus.view.home;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.velvovik.hkbus.R;

public class FragmentP2PSearch$$ViewBinder<T extends com.velvovik.hkbus.view.home.FragmentP2PSearch> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup and cast pair uses the same resource id and field description. The cast takes the
   * type of the receiving field, so AutoCompleteTextView, TextView and LinearLayout fields all go
   * through the same two calls.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.p2p_start_text, "field 'startText'");
    target.startText = finder.castView(view, R.id.p2p_start_text, "field 'startText'");
    view = finder.findRequiredView(source, R.id.p2p_end_text, "field 'endText'");
    target.endText = finder.castView(view, R.id.p2p_end_text, "field 'endText'");
    view = finder.findRequiredView(source, R.id.p2p_start_map_button, "field 'startMapButton'");
    target.startMapButton = finder.castView(view, R.id.p2p_start_map_button, "field 'startMapButton'");
    view = finder.findRequiredView(source, R.id.p2p_end_map_button, "field 'endMapButton'");
    target.endMapButton = finder.castView(view, R.id.p2p_end_map_button, "field 'endMapButton'");
    view = finder.findRequiredView(source, R.id.p2p_search_button, "field 'searchButton'");
    target.searchButton = finder.castView(view, R.id.p2p_search_button, "field 'searchButton'");
    view = finder.findRequiredView(source, R.id.p2p_exchange_button, "field 'p2pExchangeButton'");
    target.p2pExchangeButton = finder.castView(view, R.id.p2p_exchange_button, "field 'p2pExchangeButton'");
    view = finder.findRequiredView(source, R.id.p2p_start_here_button, "field 'p2pStartHereButton'");
    target.p2pStartHereButton = finder.castView(view, R.id.p2p_start_here_button, "field 'p2pStartHereButton'");
    view = finder.findRequiredView(source, R.id.p2p_end_here_button, "field 'p2pEndHereButton'");
    target.p2pEndHereButton = finder.castView(view, R.id.p2p_end_here_button, "field 'p2pEndHereButton'");
  }

  /**
   * Clears exactly the fields that bind set, so the target no longer holds references to the views
   * it was bound to.
   */
  @Override public void unbind(T target) {
    target.startText = null;
    target.endText = null;
    target.startMapButton = null;
    target.endMapButton = null;
    target.searchButton = null;
    target.p2pExchangeButton = null;
    target.p2pStartHereButton = null;
    target.p2pEndHereButton = null;
  }
}
