/*
 * Connects a NewsAdapter ad row to its AdViewHolder. bind finds each of six ids in the source
 * view, fails with the quoted field name if the layout lacks one, and casts the view to the
 * field's type. unbind nulls the same six fields so the holder stops referencing the views; the
 * adNative field is neither bound nor cleared here.
 */
package com.velvovik.hkbus.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.velvovik.hkbus.R;

public class NewsAdapter$AdViewHolder$$ViewBinder<T extends NewsAdapter.AdViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every id is required, so list_item_ad_card needs ad_video and sponsored_image even for ads
    // that use neither.
    view = finder.findRequiredView(source, R.id.ad_image, "field 'adImage'");
    target.adImage = finder.castView(view, R.id.ad_image, "field 'adImage'");
    view = finder.findRequiredView(source, R.id.ad_video, "field 'adVideo'");
    target.adVideo = finder.castView(view, R.id.ad_video, "field 'adVideo'");
    view = finder.findRequiredView(source, R.id.ad_title, "field 'adTitle'");
    target.adTitle = finder.castView(view, R.id.ad_title, "field 'adTitle'");
    view = finder.findRequiredView(source, R.id.ad_summary, "field 'adSummary'");
    target.adSummary = finder.castView(view, R.id.ad_summary, "field 'adSummary'");
    view = finder.findRequiredView(source, R.id.ad_publisher, "field 'publisher'");
    target.publisher = finder.castView(view, R.id.ad_publisher, "field 'publisher'");
    view = finder.findRequiredView(source, R.id.sponsored_image, "field 'sponsoredImage'");
    target.sponsoredImage = finder.castView(view, R.id.sponsored_image, "field 'sponsoredImage'");
  }

  @Override public void unbind(T target) {
    target.adImage = null;
    target.adVideo = null;
    target.adTitle = null;
    target.adSummary = null;
    target.publisher = null;
    target.sponsoredImage = null;
  }
}
