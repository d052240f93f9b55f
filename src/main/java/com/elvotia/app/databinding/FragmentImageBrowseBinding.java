/*
 * Binds the image browse layout, whose root is itself a RecyclerView. bind does no child lookup;
 * it checks for null and exposes the same view both as the root and as imagesList.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.elvotia.app.R;

public final class FragmentImageBrowseBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView imagesList;

  /**
   * Both arguments are the same object when built by bind.
   */
  private FragmentImageBrowseBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView imagesList) {
    this.rootView = rootView;
    this.imagesList = imagesList;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentImageBrowseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentImageBrowseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params; attaching happens below when requested.
    View root = inflater.inflate(R.layout.fragment_image_browse, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentImageBrowseBinding bind(@NonNull View rootView) {
    // Explicit null check because bind makes no lookup that would otherwise notice a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is used directly as the list, so a root that is not a RecyclerView throws
    // ClassCastException.
    RecyclerView imagesList = (RecyclerView) rootView;

    return new FragmentImageBrowseBinding((RecyclerView) rootView, imagesList);
  }
}
