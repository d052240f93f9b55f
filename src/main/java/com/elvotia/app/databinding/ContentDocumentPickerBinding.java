/*
 * Binds the content_document_picker layout, which exposes no child views, only its RelativeLayout
 * root. bind does no id lookups: it rejects a null root and otherwise casts and wraps it.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.elvotia.app.R;

public final class ContentDocumentPickerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private ContentDocumentPickerBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentDocumentPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentDocumentPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.content_document_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentDocumentPickerBinding bind(@NonNull View rootView) {
    // A null root fails here with a NullPointerException whose message is "rootView". Without this
    // check, casting null would succeed and produce a binding whose getRoot returns null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ContentDocumentPickerBinding((RelativeLayout) rootView);
  }
}
