/*
 * Binds the listitem_document layout, which has the same fields, the same lookup order and the
 * same LinearLayout root as the grid document item binding. Both inflate methods route through
 * bind, which finds each child by ID and builds the binding only if none is missing. As in that
 * binding, container is the root itself, so container and getRoot return one object.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvotia.app.R;

public final class ListitemDocumentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final AppCompatCheckBox checkbox;

  /**
   * Same object as rootView, since bind assigns it from the root without a lookup.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final ImageView iconWarning;

  @NonNull
  public final ImageView imageViewDocument;

  @NonNull
  public final ImageView imageViewFolder;

  @NonNull
  public final FrameLayout previewLayout;

  @NonNull
  public final TextView textViewDateTime;

  @NonNull
  public final TextView textViewPageCount;

  @NonNull
  public final TextView textViewSize;

  @NonNull
  public final TextView textViewTitle;

  /**
   * Private, and called only from bind once every child has been found.
   */
  private ListitemDocumentBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnMore,
      @NonNull AppCompatCheckBox checkbox, @NonNull LinearLayout container,
      @NonNull ImageView iconWarning, @NonNull ImageView imageViewDocument,
      @NonNull ImageView imageViewFolder, @NonNull FrameLayout previewLayout,
      @NonNull TextView textViewDateTime, @NonNull TextView textViewPageCount,
      @NonNull TextView textViewSize, @NonNull TextView textViewTitle) {
    this.rootView = rootView;
    this.btnMore = btnMore;
    this.checkbox = checkbox;
    this.container = container;
    this.iconWarning = iconWarning;
    this.imageViewDocument = imageViewDocument;
    this.imageViewFolder = imageViewFolder;
    this.previewLayout = previewLayout;
    this.textViewDateTime = textViewDateTime;
    this.textViewPageCount = textViewPageCount;
    this.textViewSize = textViewSize;
    this.textViewTitle = textViewTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemDocumentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent provides layout params while the inflater leaves the root unattached. It is added
   * here only when attachToParent is true, which then requires a non-null parent.
   */
  @NonNull
  public static ListitemDocumentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.listitem_document, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches children in a fixed order, and the first one missing ends binding with that ID still
   * in id. For example, with no textViewSize child, the message names textViewSize and
   * textViewTitle is never searched.
   */
  @NonNull
  public static ListitemDocumentBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      // The layout ID btn_more maps to the field btnMore, and preview_layout below maps to
      // previewLayout.
      id = R.id.btn_more;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.checkbox;
      AppCompatCheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      // Taken from the root by a cast instead of a lookup, so it cannot be reported missing. A
      // root that is not a LinearLayout throws ClassCastException here.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.iconWarning;
      ImageView iconWarning = ViewBindings.findChildViewById(rootView, id);
      if (iconWarning == null) {
        break missingId;
      }

      id = R.id.imageViewDocument;
      ImageView imageViewDocument = ViewBindings.findChildViewById(rootView, id);
      if (imageViewDocument == null) {
        break missingId;
      }

      id = R.id.imageViewFolder;
      ImageView imageViewFolder = ViewBindings.findChildViewById(rootView, id);
      if (imageViewFolder == null) {
        break missingId;
      }

      id = R.id.preview_layout;
      FrameLayout previewLayout = ViewBindings.findChildViewById(rootView, id);
      if (previewLayout == null) {
        break missingId;
      }

      id = R.id.textViewDateTime;
      TextView textViewDateTime = ViewBindings.findChildViewById(rootView, id);
      if (textViewDateTime == null) {
        break missingId;
      }

      id = R.id.textViewPageCount;
      TextView textViewPageCount = ViewBindings.findChildViewById(rootView, id);
      if (textViewPageCount == null) {
        break missingId;
      }

      id = R.id.textViewSize;
      TextView textViewSize = ViewBindings.findChildViewById(rootView, id);
      if (textViewSize == null) {
        break missingId;
      }

      id = R.id.textViewTitle;
      TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      return new ListitemDocumentBinding((LinearLayout) rootView, btnMore, checkbox, container,
          iconWarning, imageViewDocument, imageViewFolder, previewLayout, textViewDateTime,
          textViewPageCount, textViewSize, textViewTitle);
    }
    // Produces the package:id/entry name of the first missing child for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
