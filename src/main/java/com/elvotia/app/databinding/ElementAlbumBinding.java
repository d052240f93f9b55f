/*
 * Binds the element_album layout, whose root is the app's SquareFrameLayout holding two TextView
 * children, a RelativeLayout and an ImageView. The inflate overloads create the tree, optionally
 * add it to a parent, and pass it to bind. bind finds the four children by id in a fixed order. A
 * missing child ends binding with a NullPointerException naming the first absent id; otherwise the
 * constructor stores every reference.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvotia.app.R;
import com.elvotia.app.imagepicker.ui.SquareFrameLayout;

public final class ElementAlbumBinding implements ViewBinding {
  /**
   * Returned by getRoot with its SquareFrameLayout type, so callers need no cast; bind's cast
   * fails with ClassCastException if the root is another class.
   */
  @NonNull
  private final SquareFrameLayout rootView;

  @NonNull
  public final TextView albumCount;

  @NonNull
  public final RelativeLayout albumDetailLayout;

  @NonNull
  public final TextView albumName;

  @NonNull
  public final ImageView albumThumbnail;

  private ElementAlbumBinding(@NonNull SquareFrameLayout rootView, @NonNull TextView albumCount,
      @NonNull RelativeLayout albumDetailLayout, @NonNull TextView albumName,
      @NonNull ImageView albumThumbnail) {
    this.rootView = rootView;
    this.albumCount = albumCount;
    this.albumDetailLayout = albumDetailLayout;
    this.albumName = albumName;
    this.albumThumbnail = albumThumbnail;
  }

  @Override
  @NonNull
  public SquareFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ElementAlbumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ElementAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent without attaching gives the root layout params suited to parent's class,
    // while the attachToParent flag alone decides whether it is added.
    View root = inflater.inflate(R.layout.element_album, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ElementAlbumBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left set for the error below.
    int id;
    missingId: {
      // Checked in the order album_count, album_detail_layout, album_name, album_thumbnail; the
      // first null stops the remaining lookups.
      id = R.id.album_count;
      TextView albumCount = ViewBindings.findChildViewById(rootView, id);
      if (albumCount == null) {
        break missingId;
      }

      id = R.id.album_detail_layout;
      RelativeLayout albumDetailLayout = ViewBindings.findChildViewById(rootView, id);
      if (albumDetailLayout == null) {
        break missingId;
      }

      id = R.id.album_name;
      TextView albumName = ViewBindings.findChildViewById(rootView, id);
      if (albumName == null) {
        break missingId;
      }

      id = R.id.album_thumbnail;
      ImageView albumThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (albumThumbnail == null) {
        break missingId;
      }

      // Reached only when all four children were found, so no field of the returned binding is
      // null.
      return new ElementAlbumBinding((SquareFrameLayout) rootView, albumCount, albumDetailLayout,
          albumName, albumThumbnail);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
