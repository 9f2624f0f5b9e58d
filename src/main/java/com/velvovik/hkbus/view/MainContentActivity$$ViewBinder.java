/*
 * Looks up six views in the activity's layout by resource id and assigns each, cast to the field's
 * type, to the matching field of a MainContentActivity; unbind clears those same six fields. The
 * description string passed with each id names the target field, so a missing view can be reported
 * against the field it was meant for.
 */
package com.velvovik.hkbus.view;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.velvovik.hkbus.R;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

public class MainContentActivity$$ViewBinder<T extends com.velvovik.hkbus.view.MainContentActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The calls run in field order, and each findRequiredView must succeed before its castView runs,
   * so one missing view stops every assignment after it.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.floating_action_menu, "field 'fam'");
    target.fam = finder.castView(view, R.id.floating_action_menu, "field 'fam'");
    view = finder.findRequiredView(source, R.id.fab_go_home, "field 'fabGoHome'");
    target.fabGoHome = finder.castView(view, R.id.fab_go_home, "field 'fabGoHome'");
    view = finder.findRequiredView(source, R.id.fab_reminder, "field 'fabReminder'");
    target.fabReminder = finder.castView(view, R.id.fab_reminder, "field 'fabReminder'");
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'drawer'");
    target.drawer = finder.castView(view, R.id.drawer_layout, "field 'drawer'");
    view = finder.findRequiredView(source, R.id.nav_view, "field 'navigationView'");
    target.navigationView = finder.castView(view, R.id.nav_view, "field 'navigationView'");
  }

  /**
   * Only the activity's references are dropped; the views themselves are left as they are.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.fam = null;
    target.fabGoHome = null;
    target.fabReminder = null;
    target.drawer = null;
    target.navigationView = null;
  }
}
