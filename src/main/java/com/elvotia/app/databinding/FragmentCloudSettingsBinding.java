/*
 * Binds the cloud settings layout, whose root is a RelativeLayout, to a finish button and two
 * auto-sync checkboxes. The inflate overloads produce the tree and call bind, which finds the
 * three children by id and passes them to the private constructor. A missing child causes a
 * NullPointerException naming its id, so a layout edit that drops one of these views fails when
 * binding rather than at first use.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvotia.app.R;

public final class FragmentCloudSettingsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnFinish;

  @NonNull
  public final CheckBox chkAutoSyncWifiOnly;

  @NonNull
  public final CheckBox chkEnableAutoSync;

  /**
   * Only bind constructs this, after all three lookups succeed.
   */
  private FragmentCloudSettingsBinding(@NonNull RelativeLayout rootView, @NonNull Button btnFinish,
      @NonNull CheckBox chkAutoSyncWifiOnly, @NonNull CheckBox chkEnableAutoSync) {
    this.rootView = rootView;
    this.btnFinish = btnFinish;
    this.chkAutoSyncWifiOnly = chkAutoSyncWifiOnly;
    this.chkEnableAutoSync = chkEnableAutoSync;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCloudSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the caller decides where the root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCloudSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; addView below does it, so bind always gets the root itself
    // rather than the parent.
    View root = inflater.inflate(R.layout.fragment_cloud_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCloudSettingsBinding bind(@NonNull View rootView) {
    // Breaks out with id holding the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnFinish;
      Button btnFinish = ViewBindings.findChildViewById(rootView, id);
      if (btnFinish == null) {
        break missingId;
      }

      // If btnFinish was found but this checkbox was not, id already holds chkAutoSyncWifiOnly
      // when the block is left.
      id = R.id.chkAutoSyncWifiOnly;
      CheckBox chkAutoSyncWifiOnly = ViewBindings.findChildViewById(rootView, id);
      if (chkAutoSyncWifiOnly == null) {
        break missingId;
      }

      id = R.id.chkEnableAutoSync;
      CheckBox chkEnableAutoSync = ViewBindings.findChildViewById(rootView, id);
      if (chkEnableAutoSync == null) {
        break missingId;
      }

      // Expects a RelativeLayout root; any other type throws ClassCastException.
      return new FragmentCloudSettingsBinding((RelativeLayout) rootView, btnFinish,
          chkAutoSyncWifiOnly, chkEnableAutoSync);
    }
    // Converts the failing id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
