/*
 * Binds the element_image layout: a FrameLayout root with two TextView and two ImageView children.
 * bind first takes the root itself as imageLayout, then finds the four children by id in order. A
 * missing child throws a NullPointerException naming its id; otherwise the private constructor
 * stores every reference. The inflate overloads create the tree and route it through bind.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvotia.app.R;

public final class ElementImageBinding implements ViewBinding {
  /**
   * After bind runs, this is the same object as imageLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Not looked up by id: bind stores the root here cast to FrameLayout, because findChildViewById
   * does not match the root itself.
   */
  @NonNull
  public final FrameLayout imageLayout;

  @NonNull
  public final TextView imageName;

  @NonNull
  public final TextView imageOrder;

  @NonNull
  public final ImageView imageThumbnail;

  @NonNull
  public final ImageView imageVideoIcon;

  private ElementImageBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout imageLayout,
      @NonNull TextView imageName, @NonNull TextView imageOrder, @NonNull ImageView imageThumbnail,
      @NonNull ImageView imageVideoIcon) {
    this.rootView = rootView;
    this.imageLayout = imageLayout;
    this.imageName = imageName;
    this.imageOrder = imageOrder;
    this.imageThumbnail = imageThumbnail;
    this.imageVideoIcon = imageVideoIcon;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ElementImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ElementImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the FrameLayout root comes back rather than parent; attachToParent
    // true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.element_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ElementImageBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left set for the error below.
    int id;
    missingId: {
      // The cast happens before any lookup, so a root of another class fails with
      // ClassCastException before any child id is checked.
      FrameLayout imageLayout = (FrameLayout) rootView;

      // Lookups run image_name, image_order, image_thumbnail, image_video_icon; if several are
      // missing, the earliest in this order is the one reported.
      id = R.id.image_name;
      TextView imageName = ViewBindings.findChildViewById(rootView, id);
      if (imageName == null) {
        break missingId;
      }

      id = R.id.image_order;
      TextView imageOrder = ViewBindings.findChildViewById(rootView, id);
      if (imageOrder == null) {
        break missingId;
      }

      id = R.id.image_thumbnail;
      ImageView imageThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (imageThumbnail == null) {
        break missingId;
      }

      id = R.id.image_video_icon;
      ImageView imageVideoIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageVideoIcon == null) {
        break missingId;
      }

      return new ElementImageBinding((FrameLayout) rootView, imageLayout, imageName, imageOrder,
          imageThumbnail, imageVideoIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
