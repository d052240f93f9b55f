/*
 * Binds the list_grid_item layout, whose root is a FrameLayout. It holds a thumbnail, page-index
 * and description texts, a title, a checkbox, and NOTE, OCR and warning icons, along with top,
 * bottom and icons LinearLayouts. Both inflate methods end in bind, which finds each child by ID
 * in a fixed order and builds the binding only when all of them are present. Unlike the two
 * document item bindings, container here is a FrameLayout looked up by its own ID among the root's
 * descendants rather than taken from the root.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvotia.app.R;

public final class ListGridItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomView;

  @NonNull
  public final AppCompatCheckBox checkbox;

  /**
   * Found by the ID container during bind, so a layout without that child fails to bind even
   * though the root is also a FrameLayout.
   */
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final ImageView iconNOTE;

  @NonNull
  public final ImageView iconOCR;

  @NonNull
  public final ImageView iconWarning;

  @NonNull
  public final LinearLayout iconsView;

  @NonNull
  public final ImageView imageViewThumbnail;

  @NonNull
  public final TextView textViewDesc;

  @NonNull
  public final TextView textViewPageIndex;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout topView;

  /**
   * Private, so only bind creates instances, and it does so only after all the lookups have
   * succeeded.
   */
  private ListGridItemBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bottomView,
      @NonNull AppCompatCheckBox checkbox, @NonNull FrameLayout container,
      @NonNull ImageView iconNOTE, @NonNull ImageView iconOCR, @NonNull ImageView iconWarning,
      @NonNull LinearLayout iconsView, @NonNull ImageView imageViewThumbnail,
      @NonNull TextView textViewDesc, @NonNull TextView textViewPageIndex, @NonNull TextView title,
      @NonNull LinearLayout topView) {
    this.rootView = rootView;
    this.bottomView = bottomView;
    this.checkbox = checkbox;
    this.container = container;
    this.iconNOTE = iconNOTE;
    this.iconOCR = iconOCR;
    this.iconWarning = iconWarning;
    this.iconsView = iconsView;
    this.imageViewThumbnail = imageViewThumbnail;
    this.textViewDesc = textViewDesc;
    this.textViewPageIndex = textViewPageIndex;
    this.title = title;
    this.topView = topView;
  }

  /**
   * Returns the FrameLayout root that was passed to bind, typed so that no cast is needed.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListGridItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is used only for layout params. Attaching is done separately so the returned
   * binding wraps the item root, and a true attachToParent needs a non-null parent.
   */
  @NonNull
  public static ListGridItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_grid_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run from bottom_view through top_view, and the first null leaves id at that child's
   * ID. For example, a missing iconOCR stops binding before iconWarning is searched, and the
   * message names iconOCR.
   */
  @NonNull
  public static ListGridItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      // The snake-case layout IDs bottom_view, icons_view and top_view become the camel-case
      // fields bottomView, iconsView and topView.
      id = R.id.bottom_view;
      LinearLayout bottomView = ViewBindings.findChildViewById(rootView, id);
      if (bottomView == null) {
        break missingId;
      }

      id = R.id.checkbox;
      AppCompatCheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.iconNOTE;
      ImageView iconNOTE = ViewBindings.findChildViewById(rootView, id);
      if (iconNOTE == null) {
        break missingId;
      }

      id = R.id.iconOCR;
      ImageView iconOCR = ViewBindings.findChildViewById(rootView, id);
      if (iconOCR == null) {
        break missingId;
      }

      id = R.id.iconWarning;
      ImageView iconWarning = ViewBindings.findChildViewById(rootView, id);
      if (iconWarning == null) {
        break missingId;
      }

      id = R.id.icons_view;
      LinearLayout iconsView = ViewBindings.findChildViewById(rootView, id);
      if (iconsView == null) {
        break missingId;
      }

      id = R.id.imageViewThumbnail;
      ImageView imageViewThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (imageViewThumbnail == null) {
        break missingId;
      }

      id = R.id.textViewDesc;
      TextView textViewDesc = ViewBindings.findChildViewById(rootView, id);
      if (textViewDesc == null) {
        break missingId;
      }

      id = R.id.textViewPageIndex;
      TextView textViewPageIndex = ViewBindings.findChildViewById(rootView, id);
      if (textViewPageIndex == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.top_view;
      LinearLayout topView = ViewBindings.findChildViewById(rootView, id);
      if (topView == null) {
        break missingId;
      }

      // Reached only when every child was found. The cast requires the root to be a FrameLayout.
      return new ListGridItemBinding((FrameLayout) rootView, bottomView, checkbox, container,
          iconNOTE, iconOCR, iconWarning, iconsView, imageViewThumbnail, textViewDesc,
          textViewPageIndex, title, topView);
    }
    // Converts the first missing ID into its package:id/entry name, so the exception shows which
    // child the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
