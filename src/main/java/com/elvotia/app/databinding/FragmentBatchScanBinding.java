/*
 * Binds the batch scan layout, whose root is a LinearLayout, to typed references for one checkbox,
 * two spinners and three title text views. Both inflate overloads end in bind, which finds each
 * child by id and hands all of them to the private constructor, so the public fields are set once
 * and never change. A caller may also pass an already inflated root straight to bind. Either way,
 * a missing child makes bind throw rather than return a half-filled object.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvotia.app.R;

public final class FragmentBatchScanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox chkCrop;

  @NonNull
  public final Spinner spinColorMode;

  @NonNull
  public final Spinner spinFilter;

  @NonNull
  public final TextView txtBorderAdjustTitle;

  @NonNull
  public final TextView txtFileSizeTitle;

  @NonNull
  public final TextView txtShareAsTitle;

  /**
   * Private so that instances come only from bind, after every child has been found non-null.
   */
  private FragmentBatchScanBinding(@NonNull LinearLayout rootView, @NonNull CheckBox chkCrop,
      @NonNull Spinner spinColorMode, @NonNull Spinner spinFilter,
      @NonNull TextView txtBorderAdjustTitle, @NonNull TextView txtFileSizeTitle,
      @NonNull TextView txtShareAsTitle) {
    this.rootView = rootView;
    this.chkCrop = chkCrop;
    this.spinColorMode = spinColorMode;
    this.spinFilter = spinFilter;
    this.txtBorderAdjustTitle = txtBorderAdjustTitle;
    this.txtFileSizeTitle = txtFileSizeTitle;
    this.txtShareAsTitle = txtShareAsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBatchScanBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and stays detached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBatchScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always uses false, and the add is done by hand below, so parent only supplies
    // layout params here. When attachToParent is true, parent must be non-null or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_batch_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBatchScanBinding bind(@NonNull View rootView) {
    // Breaks out with id holding the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in field order, so if both chkCrop and spinFilter are absent, the exception
      // names chkCrop.
      id = R.id.chkCrop;
      CheckBox chkCrop = ViewBindings.findChildViewById(rootView, id);
      if (chkCrop == null) {
        break missingId;
      }

      id = R.id.spinColorMode;
      Spinner spinColorMode = ViewBindings.findChildViewById(rootView, id);
      if (spinColorMode == null) {
        break missingId;
      }

      id = R.id.spinFilter;
      Spinner spinFilter = ViewBindings.findChildViewById(rootView, id);
      if (spinFilter == null) {
        break missingId;
      }

      id = R.id.txtBorderAdjustTitle;
      TextView txtBorderAdjustTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtBorderAdjustTitle == null) {
        break missingId;
      }

      id = R.id.txtFileSizeTitle;
      TextView txtFileSizeTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtFileSizeTitle == null) {
        break missingId;
      }

      id = R.id.txtShareAsTitle;
      TextView txtShareAsTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtShareAsTitle == null) {
        break missingId;
      }

      // The cast expects the root of fragment_batch_scan; a root of another type throws
      // ClassCastException even after every child was found.
      return new FragmentBatchScanBinding((LinearLayout) rootView, chkCrop, spinColorMode,
          spinFilter, txtBorderAdjustTitle, txtFileSizeTitle, txtShareAsTitle);
    }
    // Turns the int id into a readable package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
