/*
 * Binds the activity_document_picker layout: bind looks up seven required children under a
 * CoordinatorLayout root, including two text buttons, a data panel and a recycler list, and stores
 * them in final fields. Both inflate overloads inflate the layout and then hand the tree to bind,
 * which either builds the object or throws naming the first absent id. getRoot hands back the same
 * root the children were found under.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvotia.app.R;

public final class ActivityDocumentPickerBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView btnPickCancel;

  @NonNull
  public final TextView btnPickOk;

  @NonNull
  public final RelativeLayout dataPanel;

  @NonNull
  public final RecyclerView myRecyclerView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout toolbarBottomContainer;

  @NonNull
  public final Toolbar toolbarBottomEdit;

  /**
   * Only bind calls this, after confirming each argument is non-null.
   */
  private ActivityDocumentPickerBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView btnPickCancel, @NonNull TextView btnPickOk,
      @NonNull RelativeLayout dataPanel, @NonNull RecyclerView myRecyclerView,
      @NonNull Toolbar toolbar, @NonNull FrameLayout toolbarBottomContainer,
      @NonNull Toolbar toolbarBottomEdit) {
    this.rootView = rootView;
    this.btnPickCancel = btnPickCancel;
    this.btnPickOk = btnPickOk;
    this.dataPanel = dataPanel;
    this.myRecyclerView = myRecyclerView;
    this.toolbar = toolbar;
    this.toolbarBottomContainer = toolbarBottomContainer;
    this.toolbarBottomEdit = toolbarBottomEdit;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDocumentPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root without a parent; callers that need container layout params use the
    // three-argument form.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDocumentPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params while false keeps the inflater from attaching; addView does
    // the attach, and needs parent non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_document_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDocumentPickerBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // Lookups run in field order and the first null breaks out with id still set, so when both
    // btn_pick_ok and data_panel are absent the message names only btn_pick_ok.
    missingId: {
      id = R.id.btn_pick_cancel;
      TextView btnPickCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnPickCancel == null) {
        break missingId;
      }

      id = R.id.btn_pick_ok;
      TextView btnPickOk = ViewBindings.findChildViewById(rootView, id);
      if (btnPickOk == null) {
        break missingId;
      }

      id = R.id.data_panel;
      // The result is cast to RelativeLayout at this assignment, so a view with this id but a
      // different class fails with ClassCastException rather than being treated as missing.
      RelativeLayout dataPanel = ViewBindings.findChildViewById(rootView, id);
      if (dataPanel == null) {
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

      return new ActivityDocumentPickerBinding((CoordinatorLayout) rootView, btnPickCancel,
          btnPickOk, dataPanel, myRecyclerView, toolbar, toolbarBottomContainer, toolbarBottomEdit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The text joins a fixed prefix with the resource name returned above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
