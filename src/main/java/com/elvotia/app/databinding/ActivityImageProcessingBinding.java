/*
 * Binds the activity_image_processing layout, holding two toolbar sets, one around crop buttons
 * and one around filter buttons, plus rotate and fullscreen buttons and a content container. bind
 * looks up all nineteen children under a CoordinatorLayout root in a fixed order and gives them to
 * the private constructor, so every field is non-null once an instance exists. The two inflate
 * overloads only differ in whether a parent supplies layout params and receives the view. The
 * field types are a mix of ImageButton, TextView, Toolbar and RelativeLayout, and each must match
 * the class the layout declares for that id, because the lookups cast to these types.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvotia.app.R;

public final class ActivityImageProcessingBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * An ImageButton, unlike the filter mode buttons such as btnFilterBoard, which are TextViews;
   * code that changes their labels or icons must use the matching view API.
   */
  @NonNull
  public final ImageButton btnCropCheck;

  @NonNull
  public final ImageButton btnFilterBackToCrop;

  @NonNull
  public final TextView btnFilterBoard;

  @NonNull
  public final ImageButton btnFilterCheck;

  @NonNull
  public final TextView btnFilterColorMode;

  @NonNull
  public final TextView btnFilterDocs;

  @NonNull
  public final TextView btnFilterLighten;

  @NonNull
  public final TextView btnFilterOriginal;

  @NonNull
  public final ImageButton btnFilterRotateLeft;

  @NonNull
  public final ImageButton btnFilterRotateRight;

  @NonNull
  public final ImageButton btnFullscreen;

  @NonNull
  public final ImageButton btnFullscreenExit;

  @NonNull
  public final ImageButton btnRotateLeft;

  @NonNull
  public final ImageButton btnRotateRight;

  @NonNull
  public final Toolbar cropToolbar;

  @NonNull
  public final Toolbar filterToolbar;

  @NonNull
  public final RelativeLayout fragmentContent;

  @NonNull
  public final Toolbar toolbarCropBottom;

  @NonNull
  public final Toolbar toolbarFilterBottom;

  /**
   * Private, and reached only from bind once every lookup has succeeded, so no argument is null
   * when it runs.
   */
  private ActivityImageProcessingBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageButton btnCropCheck, @NonNull ImageButton btnFilterBackToCrop,
      @NonNull TextView btnFilterBoard, @NonNull ImageButton btnFilterCheck,
      @NonNull TextView btnFilterColorMode, @NonNull TextView btnFilterDocs,
      @NonNull TextView btnFilterLighten, @NonNull TextView btnFilterOriginal,
      @NonNull ImageButton btnFilterRotateLeft, @NonNull ImageButton btnFilterRotateRight,
      @NonNull ImageButton btnFullscreen, @NonNull ImageButton btnFullscreenExit,
      @NonNull ImageButton btnRotateLeft, @NonNull ImageButton btnRotateRight,
      @NonNull Toolbar cropToolbar, @NonNull Toolbar filterToolbar,
      @NonNull RelativeLayout fragmentContent, @NonNull Toolbar toolbarCropBottom,
      @NonNull Toolbar toolbarFilterBottom) {
    this.rootView = rootView;
    this.btnCropCheck = btnCropCheck;
    this.btnFilterBackToCrop = btnFilterBackToCrop;
    this.btnFilterBoard = btnFilterBoard;
    this.btnFilterCheck = btnFilterCheck;
    this.btnFilterColorMode = btnFilterColorMode;
    this.btnFilterDocs = btnFilterDocs;
    this.btnFilterLighten = btnFilterLighten;
    this.btnFilterOriginal = btnFilterOriginal;
    this.btnFilterRotateLeft = btnFilterRotateLeft;
    this.btnFilterRotateRight = btnFilterRotateRight;
    this.btnFullscreen = btnFullscreen;
    this.btnFullscreenExit = btnFullscreenExit;
    this.btnRotateLeft = btnRotateLeft;
    this.btnRotateRight = btnRotateRight;
    this.cropToolbar = cropToolbar;
    this.filterToolbar = filterToolbar;
    this.fragmentContent = fragmentContent;
    this.toolbarCropBottom = toolbarCropBottom;
    this.toolbarFilterBottom = toolbarFilterBottom;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImageProcessingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root is not attached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageProcessingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Handing parent over with false lets the inflater derive layout params while attaching stays
    // with the explicit addView below, which requires parent to be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_image_processing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind sees the same tree whether or not it was attached, because it only searches under root.
    return bind(root);
  }

  @NonNull
  public static ActivityImageProcessingBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // Breaking out of this labeled block skips the return and leaves id at the failed lookup; if
    // btn_fullscreen is missing, the first ten lookups succeed, id becomes R.id.btn_fullscreen,
    // and the eight lookups after it never run.
    missingId: {
      id = R.id.btn_crop_check;
      // The generic lookup result is cast to ImageButton here, so if the layout places a TextView
      // under this id, a ClassCastException is thrown at this line rather than the missing-view
      // message.
      ImageButton btnCropCheck = ViewBindings.findChildViewById(rootView, id);
      if (btnCropCheck == null) {
        break missingId;
      }

      id = R.id.btn_filter_back_to_crop;
      ImageButton btnFilterBackToCrop = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterBackToCrop == null) {
        break missingId;
      }

      id = R.id.btn_filter_board;
      TextView btnFilterBoard = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterBoard == null) {
        break missingId;
      }

      id = R.id.btn_filter_check;
      ImageButton btnFilterCheck = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterCheck == null) {
        break missingId;
      }

      id = R.id.btn_filter_color_mode;
      TextView btnFilterColorMode = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterColorMode == null) {
        break missingId;
      }

      id = R.id.btn_filter_docs;
      TextView btnFilterDocs = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterDocs == null) {
        break missingId;
      }

      id = R.id.btn_filter_lighten;
      TextView btnFilterLighten = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterLighten == null) {
        break missingId;
      }

      id = R.id.btn_filter_original;
      TextView btnFilterOriginal = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterOriginal == null) {
        break missingId;
      }

      id = R.id.btn_filter_rotate_left;
      ImageButton btnFilterRotateLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterRotateLeft == null) {
        break missingId;
      }

      id = R.id.btn_filter_rotate_right;
      ImageButton btnFilterRotateRight = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterRotateRight == null) {
        break missingId;
      }

      id = R.id.btn_fullscreen;
      ImageButton btnFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreen == null) {
        break missingId;
      }

      id = R.id.btn_fullscreen_exit;
      ImageButton btnFullscreenExit = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreenExit == null) {
        break missingId;
      }

      id = R.id.btn_rotate_left;
      ImageButton btnRotateLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnRotateLeft == null) {
        break missingId;
      }

      id = R.id.btn_rotate_right;
      ImageButton btnRotateRight = ViewBindings.findChildViewById(rootView, id);
      if (btnRotateRight == null) {
        break missingId;
      }

      id = R.id.cropToolbar;
      // Both toolbar sets, crop and filter, are required; a layout providing only one of them
      // fails here or at the filter lookup.
      Toolbar cropToolbar = ViewBindings.findChildViewById(rootView, id);
      if (cropToolbar == null) {
        break missingId;
      }

      id = R.id.filterToolbar;
      Toolbar filterToolbar = ViewBindings.findChildViewById(rootView, id);
      if (filterToolbar == null) {
        break missingId;
      }

      id = R.id.fragment_content;
      // fragmentContent must be a RelativeLayout; changing its class in the layout without
      // changing this type breaks the cast on this line.
      RelativeLayout fragmentContent = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContent == null) {
        break missingId;
      }

      id = R.id.toolbar_crop_bottom;
      Toolbar toolbarCropBottom = ViewBindings.findChildViewById(rootView, id);
      if (toolbarCropBottom == null) {
        break missingId;
      }

      id = R.id.toolbar_filter_bottom;
      Toolbar toolbarFilterBottom = ViewBindings.findChildViewById(rootView, id);
      if (toolbarFilterBottom == null) {
        break missingId;
      }

      return new ActivityImageProcessingBinding((CoordinatorLayout) rootView, btnCropCheck,
          btnFilterBackToCrop, btnFilterBoard, btnFilterCheck, btnFilterColorMode, btnFilterDocs,
          btnFilterLighten, btnFilterOriginal, btnFilterRotateLeft, btnFilterRotateRight,
          btnFullscreen, btnFullscreenExit, btnRotateLeft, btnRotateRight, cropToolbar,
          filterToolbar, fragmentContent, toolbarCropBottom, toolbarFilterBottom);
    }
    // The message carries the full resource name, e.g. "com.elvotia.app:id/btn_crop_check",
    // rather than the numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException carrying the resource name built on the line above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
