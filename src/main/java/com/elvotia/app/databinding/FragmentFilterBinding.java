/*
 * Binds the filter layout, a FrameLayout root, to one SubsamplingScaleImageView from the
 * subscale-view library. inflate produces the tree and bind looks up that single child, so callers
 * reach the image view through a typed field instead of a lookup and cast of their own.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.elvotia.app.R;

public final class FragmentFilterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SubsamplingScaleImageView filterImageView;

  /**
   * Called only by bind once filterImageView has been found.
   */
  private FragmentFilterBinding(@NonNull FrameLayout rootView,
      @NonNull SubsamplingScaleImageView filterImageView) {
    this.rootView = rootView;
    this.filterImageView = filterImageView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; attaching is left to the check below so bind receives the inflated
    // root.
    View root = inflater.inflate(R.layout.fragment_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFilterBinding bind(@NonNull View rootView) {
    // Breaks out with id holding the first required view that is missing.
    int id;
    missingId: {
      id = R.id.filterImageView;
      // The id must belong to a SubsamplingScaleImageView in the layout; the result is assigned to
      // that type without a visible cast.
      SubsamplingScaleImageView filterImageView = ViewBindings.findChildViewById(rootView, id);
      if (filterImageView == null) {
        break missingId;
      }

      // A root other than a FrameLayout throws ClassCastException here.
      return new FragmentFilterBinding((FrameLayout) rootView, filterImageView);
    }
    // Names the missing view by its resource name in the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
