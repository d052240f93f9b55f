/*
 * Gives typed access to the share list-item layout: its root LinearLayout, two image views and a
 * title text view. Both inflate overloads end in bind, which looks up each required child by ID
 * and throws if any is absent.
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

public final class ListitemShareBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageHistory;

  @NonNull
  public final ImageView imageViewAppIcon;

  @NonNull
  public final TextView textViewAppTitle;

  private ListitemShareBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageHistory,
      @NonNull ImageView imageViewAppIcon, @NonNull TextView textViewAppTitle) {
    this.rootView = rootView;
    this.imageHistory = imageHistory;
    this.imageViewAppIcon = imageViewAppIcon;
    this.textViewAppTitle = textViewAppTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToParent false and added by hand afterwards, so
    // parent must be non-null whenever attachToParent is true. The one-argument overload passes a
    // null parent, so no parent layout params apply.
    View root = inflater.inflate(R.layout.listitem_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemShareBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID before searching, so a break out of this block leaves id naming
    // the first view that was not found, and the exception message gives its resource name.
    missingId: {
      id = R.id.imageHistory;
      ImageView imageHistory = ViewBindings.findChildViewById(rootView, id);
      if (imageHistory == null) {
        break missingId;
      }

      id = R.id.imageViewAppIcon;
      ImageView imageViewAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageViewAppIcon == null) {
        break missingId;
      }

      id = R.id.textViewAppTitle;
      TextView textViewAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewAppTitle == null) {
        break missingId;
      }

      // The cast assumes the bound root is a LinearLayout and throws ClassCastException otherwise.
      return new ListitemShareBinding((LinearLayout) rootView, imageHistory, imageViewAppIcon,
          textViewAppTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
