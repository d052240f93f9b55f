/*
 * Wraps the activity_document layout so callers reach its ad view, fifteen required children in
 * all, through typed final fields instead of repeated id lookups. Both inflate overloads end in
 * bind, which resolves every child in a fixed order and passes them to the private constructor.
 * getRoot returns the CoordinatorLayout that all of those children were found beneath. A tree that
 * lacks any one of the ids produces an exception rather than a partly filled binding.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.ads.AdView;
import com.elvotia.app.R;

public final class ActivityDocumentBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, so callers see it with its concrete
   * CoordinatorLayout type.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AdView adView;

  @NonNull
  public final TextView btnCamera;

  @NonNull
  public final TextView btnCopy;

  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final TextView btnGallery;

  @NonNull
  public final TextView btnMore1;

  @NonNull
  public final TextView btnMore2;

  @NonNull
  public final TextView btnMovePage;

  @NonNull
  public final TextView btnShare1;

  @NonNull
  public final TextView btnShare2;

  @NonNull
  public final RecyclerView myRecyclerView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final Toolbar toolbarBottom;

  @NonNull
  public final FrameLayout toolbarBottomContainer;

  @NonNull
  public final Toolbar toolbarBottomEdit;

  /**
   * Private, so bind is the only way to build an instance, and bind calls it only after every
   * lookup has returned non-null.
   */
  private ActivityDocumentBinding(@NonNull CoordinatorLayout rootView, @NonNull AdView adView,
      @NonNull TextView btnCamera, @NonNull TextView btnCopy, @NonNull TextView btnDelete,
      @NonNull TextView btnGallery, @NonNull TextView btnMore1, @NonNull TextView btnMore2,
      @NonNull TextView btnMovePage, @NonNull TextView btnShare1, @NonNull TextView btnShare2,
      @NonNull RecyclerView myRecyclerView, @NonNull Toolbar toolbar,
      @NonNull Toolbar toolbarBottom, @NonNull FrameLayout toolbarBottomContainer,
      @NonNull Toolbar toolbarBottomEdit) {
    this.rootView = rootView;
    this.adView = adView;
    this.btnCamera = btnCamera;
    this.btnCopy = btnCopy;
    this.btnDelete = btnDelete;
    this.btnGallery = btnGallery;
    this.btnMore1 = btnMore1;
    this.btnMore2 = btnMore2;
    this.btnMovePage = btnMovePage;
    this.btnShare1 = btnShare1;
    this.btnShare2 = btnShare2;
    this.myRecyclerView = myRecyclerView;
    this.toolbar = toolbar;
    this.toolbarBottom = toolbarBottom;
    this.toolbarBottomContainer = toolbarBottomContainer;
    this.toolbarBottomEdit = toolbarBottomEdit;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDocumentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDocumentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params from parent without
    // attaching, and attaching then happens explicitly below; when attachToParent is true, parent
    // must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.activity_document, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach, but the lookups only walk the root's own subtree, so
    // attaching does not change what bind finds.
    return bind(root);
  }

  @NonNull
  public static ActivityDocumentBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // Each failed lookup breaks out of this block and skips the return, so control reaches the
    // throw only on failure, with id still holding the lookup that failed; if btn_copy is absent,
    // adView and btn_camera succeed, id becomes R.id.btn_copy, and the remaining views are never
    // searched, so only the first missing view is reported.
    missingId: {
      id = R.id.adView;
      // findChildViewById searches beneath the root's children and returns a generic result that
      // is cast at this assignment, so a view of another type carrying this id throws
      // ClassCastException here instead of returning null.
      AdView adView = ViewBindings.findChildViewById(rootView, id);
      if (adView == null) {
        break missingId;
      }

      id = R.id.btn_camera;
      TextView btnCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCamera == null) {
        break missingId;
      }

      id = R.id.btn_copy;
      TextView btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_gallery;
      TextView btnGallery = ViewBindings.findChildViewById(rootView, id);
      if (btnGallery == null) {
        break missingId;
      }

      id = R.id.btn_more1;
      TextView btnMore1 = ViewBindings.findChildViewById(rootView, id);
      if (btnMore1 == null) {
        break missingId;
      }

      id = R.id.btn_more2;
      TextView btnMore2 = ViewBindings.findChildViewById(rootView, id);
      if (btnMore2 == null) {
        break missingId;
      }

      id = R.id.btn_move_page;
      TextView btnMovePage = ViewBindings.findChildViewById(rootView, id);
      if (btnMovePage == null) {
        break missingId;
      }

      id = R.id.btn_share1;
      TextView btnShare1 = ViewBindings.findChildViewById(rootView, id);
      if (btnShare1 == null) {
        break missingId;
      }

      id = R.id.btn_share2;
      TextView btnShare2 = ViewBindings.findChildViewById(rootView, id);
      if (btnShare2 == null) {
        break missingId;
      }

      id = R.id.my_recycler_view;
      RecyclerView myRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (myRecyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_bottom;
      Toolbar toolbarBottom = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBottom == null) {
        break missingId;
      }

      id = R.id.toolbar_bottom_container;
      FrameLayout toolbarBottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBottomContainer == null) {
        break missingId;
      }

      id = R.id.toolbar_bottom_edit;
      Toolbar toolbarBottomEdit = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBottomEdit == null) {
        break missingId;
      }

      return new ActivityDocumentBinding((CoordinatorLayout) rootView, adView, btnCamera, btnCopy,
          btnDelete, btnGallery, btnMore1, btnMore2, btnMovePage, btnShare1, btnShare2,
          myRecyclerView, toolbar, toolbarBottom, toolbarBottomContainer, toolbarBottomEdit);
    }
    // getResourceName returns the full "package:type/entry" form, e.g.
    // "com.elvotia.app:id/btn_camera", which identifies the missing view exactly.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException, not as a layout or resource error.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
