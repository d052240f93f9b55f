/*
 * Wraps the activity_sync_app_data layout so callers reach its pager and toolbar through typed
 * fields instead of repeated lookups. Both inflate overloads end in bind, which looks up each
 * required child by id and builds the instance only when every one is found; otherwise it throws a
 * NullPointerException naming the missing id. The root must be a CoordinatorLayout, because bind
 * casts it.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvotia.app.R;
import com.elvotia.app.activity.sync.CustomViewPager;

public final class ActivitySyncAppDataBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CustomViewPager cloudPager;

  @NonNull
  public final Toolbar toolbar;

  private ActivitySyncAppDataBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CustomViewPager cloudPager, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.cloudPager = cloudPager;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySyncAppDataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySyncAppDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach forced to false lets the inflater take layout params from parent
    // without adding the root. Adding is left to the next step, so the root is added at most once.
    View root = inflater.inflate(R.layout.activity_sync_app_data, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySyncAppDataBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    missingId: {
      id = R.id.cloud_pager;
      CustomViewPager cloudPager = ViewBindings.findChildViewById(rootView, id);
      if (cloudPager == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast runs only after both lookups succeed, so a root of another class fails with
      // ClassCastException rather than the missing-view exception.
      return new ActivitySyncAppDataBinding((CoordinatorLayout) rootView, cloudPager, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
