/*
 * Binds the connected-cloud layout, a RelativeLayout root, to seven typed child views: a
 * disconnect button, sync controls and account, storage and last-sync text. inflate always
 * finishes in bind, which resolves every child before the private constructor runs, so each public
 * field is non-null for the object's lifetime. The order of lookups in bind decides which id the
 * error names when several are missing.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvotia.app.R;

/**
 * Field types follow the view classes in the layout, not the names: btnSyncNow is a RelativeLayout
 * and btnSyncSettings is a TextView, so click handling goes on those container and text views.
 */
public final class FragmentCloudConnectedBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnDisconnect;

  @NonNull
  public final RelativeLayout btnSyncNow;

  @NonNull
  public final TextView btnSyncSettings;

  @NonNull
  public final TextView txtAccountInfo;

  @NonNull
  public final TextView txtLastSync;

  @NonNull
  public final TextView txtStorageInfo;

  @NonNull
  public final TextView txtSyncNow;

  /**
   * Reachable only through bind, which guarantees none of the seven views is null.
   */
  private FragmentCloudConnectedBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnDisconnect, @NonNull RelativeLayout btnSyncNow,
      @NonNull TextView btnSyncSettings, @NonNull TextView txtAccountInfo,
      @NonNull TextView txtLastSync, @NonNull TextView txtStorageInfo,
      @NonNull TextView txtSyncNow) {
    this.rootView = rootView;
    this.btnDisconnect = btnDisconnect;
    this.btnSyncNow = btnSyncNow;
    this.btnSyncSettings = btnSyncSettings;
    this.txtAccountInfo = txtAccountInfo;
    this.txtLastSync = txtLastSync;
    this.txtStorageInfo = txtStorageInfo;
    this.txtSyncNow = txtSyncNow;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCloudConnectedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCloudConnectedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params during inflation; attaching is done separately so
    // bind always receives the inflated root itself.
    View root = inflater.inflate(R.layout.fragment_cloud_connected, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCloudConnectedBinding bind(@NonNull View rootView) {
    // Breaks out with id holding the first required view that is missing.
    int id;
    missingId: {
      // Each step overwrites id before the lookup, so after a break id still names the view that
      // failed. For example, a layout lacking txtLastSync reports that id even though four earlier
      // views were found.
      id = R.id.btnDisconnect;
      Button btnDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnDisconnect == null) {
        break missingId;
      }

      id = R.id.btnSyncNow;
      RelativeLayout btnSyncNow = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncNow == null) {
        break missingId;
      }

      id = R.id.btnSyncSettings;
      TextView btnSyncSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncSettings == null) {
        break missingId;
      }

      id = R.id.txtAccountInfo;
      TextView txtAccountInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtAccountInfo == null) {
        break missingId;
      }

      id = R.id.txtLastSync;
      TextView txtLastSync = ViewBindings.findChildViewById(rootView, id);
      if (txtLastSync == null) {
        break missingId;
      }

      id = R.id.txtStorageInfo;
      TextView txtStorageInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtStorageInfo == null) {
        break missingId;
      }

      id = R.id.txtSyncNow;
      TextView txtSyncNow = ViewBindings.findChildViewById(rootView, id);
      if (txtSyncNow == null) {
        break missingId;
      }

      // Casting to RelativeLayout fails with ClassCastException if bind is handed a root of a
      // different type.
      return new FragmentCloudConnectedBinding((RelativeLayout) rootView, btnDisconnect, btnSyncNow,
          btnSyncSettings, txtAccountInfo, txtLastSync, txtStorageInfo, txtSyncNow);
    }
    // The resource name gives a readable id in the exception message instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
