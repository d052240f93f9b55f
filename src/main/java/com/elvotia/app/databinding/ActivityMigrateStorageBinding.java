/*
 * View binding for activity_migrate_storage. inflate builds the layout and hands its root to bind,
 * which looks up each required child by id. bind returns a holder of typed references, or throws
 * if any child is absent. Callers set getRoot as the content view and update the progress display
 * through the public fields. The binding holds no state beyond these final view references.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvotia.app.R;

/**
 * Binds activity_migrate_storage, the launcher screen that shows the storage migration progress.
 * migrateLayout holds the title, the progress bar and its percentage, and the current file name.
 */
public final class ActivityMigrateStorageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView infoTextView;

  @NonNull
  public final LinearLayout migrateLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressTextView;

  @NonNull
  public final TextView titleTextView;

  private ActivityMigrateStorageBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView infoTextView, @NonNull LinearLayout migrateLayout,
      @NonNull ProgressBar progressBar, @NonNull TextView progressTextView,
      @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.infoTextView = infoTextView;
    this.migrateLayout = migrateLayout;
    this.progressBar = progressBar;
    this.progressTextView = progressTextView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMigrateStorageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters from XML are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMigrateStorageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that bind gets the inflated root, not the parent.
    View root = inflater.inflate(R.layout.activity_migrate_storage, parent, false);
    // parent must be non-null whenever attachToParent is true; otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMigrateStorageBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // id is assigned before each lookup, so after a break it still holds the id of the view that
    // was not found.
    missingId: {
      id = R.id.info_text_view;
      // findChildViewById searches the root's descendants but not the root itself, so views nested
      // inside migrateLayout are still found.
      TextView infoTextView = ViewBindings.findChildViewById(rootView, id);
      if (infoTextView == null) {
        break missingId;
      }

      id = R.id.migrate_layout;
      LinearLayout migrateLayout = ViewBindings.findChildViewById(rootView, id);
      if (migrateLayout == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_text_view;
      TextView progressTextView = ViewBindings.findChildViewById(rootView, id);
      if (progressTextView == null) {
        break missingId;
      }

      id = R.id.title_text_view;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // A layout root other than RelativeLayout makes this cast throw ClassCastException.
      return new ActivityMigrateStorageBinding((RelativeLayout) rootView, infoTextView,
          migrateLayout, progressBar, progressTextView, titleTextView);
    }
    // The thrown message carries the resource name of the first absent id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
