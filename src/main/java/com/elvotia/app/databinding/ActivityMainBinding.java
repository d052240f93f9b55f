/*
 * Binds the activity_main layout, whose root is a ViewFlipper holding a drawer layout, a
 * navigation view and a cloud fragment container. bind finds the three children beneath the root
 * and builds the object, while inflate inflates the layout and delegates to bind. The viewFlipper
 * field and getRoot refer to the same root object.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigation.NavigationView;
import com.elvotia.app.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ViewFlipper rootView;

  @NonNull
  public final RelativeLayout cloudFragmentContainer;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final NavigationView navView;

  /**
   * The same object as rootView, exposed publicly with the ViewFlipper type.
   */
  @NonNull
  public final ViewFlipper viewFlipper;

  private ActivityMainBinding(@NonNull ViewFlipper rootView,
      @NonNull RelativeLayout cloudFragmentContainer, @NonNull DrawerLayout drawerLayout,
      @NonNull NavigationView navView, @NonNull ViewFlipper viewFlipper) {
    this.rootView = rootView;
    this.cloudFragmentContainer = cloudFragmentContainer;
    this.drawerLayout = drawerLayout;
    this.navView = navView;
    this.viewFlipper = viewFlipper;
  }

  @Override
  @NonNull
  public ViewFlipper getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; when attachToParent is true it must be non-null for
    // addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // The first missing child ends the block with id set, so only that id is reported.
    missingId: {
      id = R.id.cloudFragmentContainer;
      RelativeLayout cloudFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (cloudFragmentContainer == null) {
        break missingId;
      }

      id = R.id.drawer_layout;
      DrawerLayout drawerLayout = ViewBindings.findChildViewById(rootView, id);
      if (drawerLayout == null) {
        break missingId;
      }

      id = R.id.nav_view;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      // Taken from the root by cast, not by lookup, since findChildViewById searches only the
      // root's children and would not return the root itself.
      ViewFlipper viewFlipper = (ViewFlipper) rootView;

      // rootView appears twice, once as the private root and once as viewFlipper, so both fields
      // hold one object.
      return new ActivityMainBinding((ViewFlipper) rootView, cloudFragmentContainer, drawerLayout,
          navView, viewFlipper);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the first absent child by its full resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
