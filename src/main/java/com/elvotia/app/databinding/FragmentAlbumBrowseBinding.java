/*
 * Binds the fragment_album_browse layout, whose root view is itself a RecyclerView, so there are
 * no children to look up and no missing-id path. inflate creates the tree and passes it to bind.
 * bind casts the root and stores that one object as both rootView and albumsList.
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

public final class FragmentAlbumBrowseBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView albumsList;

  private FragmentAlbumBrowseBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView albumsList) {
    this.rootView = rootView;
    this.albumsList = albumsList;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAlbumBrowseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAlbumBrowseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_album_browse, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAlbumBrowseBinding bind(@NonNull View rootView) {
    // Apart from the ClassCastException a non-RecyclerView root would raise below, this is bind's
    // only failure: a null rootView throws with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // albumsList and getRoot() return the same RecyclerView instance.
    RecyclerView albumsList = (RecyclerView) rootView;

    return new FragmentAlbumBrowseBinding((RecyclerView) rootView, albumsList);
  }
}
