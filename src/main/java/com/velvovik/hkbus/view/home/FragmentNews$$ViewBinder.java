/*
 * Binds the news list and the progress bar of an inflated news layout to the fragment's fields;
 * bind fails if either id is missing, and unbind nulls both fields again.
 */
package com.velvovik.hkbus.view.home;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.velvovik.hkbus.R;

public class FragmentNews$$ViewBinder<T extends FragmentNews> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.news_wall, "field 'newsWall'");
    target.newsWall = finder.castView(view, R.id.news_wall, "field 'newsWall'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.newsWall = null;
    target.progressBar = null;
  }
}
