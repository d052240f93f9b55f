/*
 * Binds the cloud popup layout, a RelativeLayout root, to a close button and a CustomViewPager
 * from the app's sync package. inflate creates the tree and bind looks up both children, building
 * the binding only when both exist. The pager field is typed as that subclass, so callers use its
 * own methods without a cast.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvotia.app.R;
import com.elvotia.app.activity.sync.CustomViewPager;

public final class FragmentCloudPopupPagerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final CustomViewPager cloudPager;

  /**
   * Private; bind is the only path in, and it passes non-null views.
   */
  private FragmentCloudPopupPagerBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton btnClose, @NonNull CustomViewPager cloudPager) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.cloudPager = cloudPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCloudPopupPagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCloudPopupPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent, when given, only shapes the layout params; the attach happens afterwards by hand.
    View root = inflater.inflate(R.layout.fragment_cloud_popup_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCloudPopupPagerBinding bind(@NonNull View rootView) {
    // Breaks out with id holding the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      // The resource id is cloud_pager while the field is cloudPager; a rename in the layout must
      // keep this id in step.
      id = R.id.cloud_pager;
      CustomViewPager cloudPager = ViewBindings.findChildViewById(rootView, id);
      if (cloudPager == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException here.
      return new FragmentCloudPopupPagerBinding((RelativeLayout) rootView, btnClose, cloudPager);
    }
    // Builds the message from the resource name of the view found missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
