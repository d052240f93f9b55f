/*
 * Gives typed access to the navigation header layout: its root LinearLayout, a logo image view and
 * a text view. Creation goes through inflate or directly through bind, and bind throws when a
 * required child ID cannot be found.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvotia.app.R;

public final class NavHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView appLogoImageView;

  @NonNull
  public final TextView proTextView;

  private NavHeaderBinding(@NonNull LinearLayout rootView, @NonNull ImageView appLogoImageView,
      @NonNull TextView proTextView) {
    this.rootView = rootView;
    this.appLogoImageView = appLogoImageView;
    this.proTextView = proTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach. The view is added manually only when attachToParent
    // is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.nav_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavHeaderBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup, so after a break it holds the missing view's ID for the
    // error message.
    missingId: {
      id = R.id.app_logo_image_view;
      ImageView appLogoImageView = ViewBindings.findChildViewById(rootView, id);
      if (appLogoImageView == null) {
        break missingId;
      }

      id = R.id.pro_text_view;
      TextView proTextView = ViewBindings.findChildViewById(rootView, id);
      if (proTextView == null) {
        break missingId;
      }

      // The root must be a LinearLayout because of this cast.
      return new NavHeaderBinding((LinearLayout) rootView, appLogoImageView, proTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
