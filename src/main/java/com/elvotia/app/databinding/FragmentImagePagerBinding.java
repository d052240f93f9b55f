/*
 * Binds the image pager layout, whose root is itself a ViewPager. bind checks the root for null
 * and passes the same object as both the root and imagesPager, so either field reaches one pager.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.elvotia.app.R;

public final class FragmentImagePagerBinding implements ViewBinding {
  @NonNull
  private final ViewPager rootView;

  @NonNull
  public final ViewPager imagesPager;

  /**
   * Both parameters refer to one view when called from bind.
   */
  private FragmentImagePagerBinding(@NonNull ViewPager rootView, @NonNull ViewPager imagesPager) {
    this.rootView = rootView;
    this.imagesPager = imagesPager;
  }

  @Override
  @NonNull
  public ViewPager getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentImagePagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentImagePagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached; addView below attaches the root only when asked.
    View root = inflater.inflate(R.layout.fragment_image_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentImagePagerBinding bind(@NonNull View rootView) {
    // Without a child lookup, this check is the only guard against a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No search is made; a root of any type other than ViewPager throws ClassCastException.
    ViewPager imagesPager = (ViewPager) rootView;

    return new FragmentImagePagerBinding((ViewPager) rootView, imagesPager);
  }
}
