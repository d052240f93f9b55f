/*
 * Binds the content_pdf_settings layout: three Spinner and three TextView children, each found by
 * id under a RelativeLayout root. The inflate overloads create the tree and pass its root to bind.
 * bind checks the six ids in order and either returns a binding with every field set or throws a
 * NullPointerException naming the first missing id. The binding keeps no state beyond these view
 * references.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvotia.app.R;

public final class ContentPdfSettingsBinding implements ViewBinding {
  /**
   * Root returned by getRoot; bind casts the incoming view to RelativeLayout, so a root of any
   * other class fails with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Spinner spinnerImageScale;

  @NonNull
  public final Spinner spinnerPageOrientation;

  @NonNull
  public final Spinner spinnerPageSize;

  @NonNull
  public final TextView textViewImageScale;

  @NonNull
  public final TextView textViewOrientation;

  @NonNull
  public final TextView textViewPageSize;

  private ContentPdfSettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull Spinner spinnerImageScale, @NonNull Spinner spinnerPageOrientation,
      @NonNull Spinner spinnerPageSize, @NonNull TextView textViewImageScale,
      @NonNull TextView textViewOrientation, @NonNull TextView textViewPageSize) {
    this.rootView = rootView;
    this.spinnerImageScale = spinnerImageScale;
    this.spinnerPageOrientation = spinnerPageOrientation;
    this.spinnerPageSize = spinnerPageSize;
    this.textViewImageScale = textViewImageScale;
    this.textViewOrientation = textViewOrientation;
    this.textViewPageSize = textViewPageSize;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentPdfSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentPdfSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout's own RelativeLayout, not
    // parent. parent only shapes the root's layout params, and attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.content_pdf_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentPdfSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left set for the error below.
    int id;
    missingId: {
      // Lookups follow field order, so when several ids are absent the error names
      // spinnerImageScale before any of the others.
      id = R.id.spinnerImageScale;
      // The result is cast to Spinner on assignment; a view with this id but a different class
      // throws ClassCastException instead of reaching the missing-id path.
      Spinner spinnerImageScale = ViewBindings.findChildViewById(rootView, id);
      if (spinnerImageScale == null) {
        break missingId;
      }

      id = R.id.spinnerPageOrientation;
      Spinner spinnerPageOrientation = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPageOrientation == null) {
        break missingId;
      }

      id = R.id.spinnerPageSize;
      Spinner spinnerPageSize = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPageSize == null) {
        break missingId;
      }

      id = R.id.textViewImageScale;
      TextView textViewImageScale = ViewBindings.findChildViewById(rootView, id);
      if (textViewImageScale == null) {
        break missingId;
      }

      id = R.id.textViewOrientation;
      TextView textViewOrientation = ViewBindings.findChildViewById(rootView, id);
      if (textViewOrientation == null) {
        break missingId;
      }

      id = R.id.textViewPageSize;
      TextView textViewPageSize = ViewBindings.findChildViewById(rootView, id);
      if (textViewPageSize == null) {
        break missingId;
      }

      // Reached only after all six lookups are non-null, which is what makes the @NonNull
      // annotations on every field hold.
      return new ContentPdfSettingsBinding((RelativeLayout) rootView, spinnerImageScale,
          spinnerPageOrientation, spinnerPageSize, textViewImageScale, textViewOrientation,
          textViewPageSize);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
