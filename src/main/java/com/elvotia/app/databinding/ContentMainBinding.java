/*
 * Holds typed references to the views of the content_main layout, so callers reach each view
 * through a field instead of repeated id lookups. Either inflate overload builds the layout and
 * passes the new root to bind. Callers that already have the inflated tree can call bind directly.
 * bind looks up each required child by id in a fixed order and passes them all to the private
 * constructor. If any child is absent, binding stops with a NullPointerException naming the first
 * missing id, so every returned binding has all fields set. The root must be a CoordinatorLayout,
 * and it also serves as the mainContent field.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.elvotia.app.R;

public final class ContentMainBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; bind sets it to the same CoordinatorLayout object
   * it stores in mainContent.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Each public field below is final and set once by the constructor, and bind checks every view
   * it passes in, so no field is null in a binding that bind returns.
   */
  @NonNull
  public final AdView adView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final AppCompatButton btSyncClose;

  @NonNull
  public final AppCompatButton btSyncPause;

  @NonNull
  public final AppCompatButton btSyncRetry;

  @NonNull
  public final AppCompatButton btSyncSuccess;

  @NonNull
  public final TextView btnCamera;

  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final TextView btnGallery;

  @NonNull
  public final TextView btnMerge;

  @NonNull
  public final TextView btnMore;

  @NonNull
  public final TextView btnMoveItem;

  @NonNull
  public final TextView btnShare;

  @NonNull
  public final RelativeLayout dataPanel;

  @NonNull
  public final TextView guideTextView;

  /**
   * Not found by id: bind casts the root view itself to CoordinatorLayout and stores it here, so
   * mainContent and getRoot() are the same object.
   */
  @NonNull
  public final CoordinatorLayout mainContent;

  @NonNull
  public final RecyclerView myRecyclerView;

  @NonNull
  public final LinearLayout syncContainerView;

  @NonNull
  public final ProgressBar syncProgress;

  @NonNull
  public final RelativeLayout syncProgressLayout;

  @NonNull
  public final LinearLayout syncRetryLayout;

  @NonNull
  public final LinearLayout syncSuccessLayout;

  @NonNull
  public final TextView syncingLabel;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final Toolbar toolbarBottom;

  @NonNull
  public final FrameLayout toolbarBottomContainer;

  @NonNull
  public final Toolbar toolbarBottomEdit;

  /**
   * Private, so instances come only from bind after every view has been checked; it stores its
   * arguments without further checks, and bind's call must pass them in this exact parameter
   * order.
   */
  private ContentMainBinding(@NonNull CoordinatorLayout rootView, @NonNull AdView adView,
      @NonNull AppBarLayout appbar, @NonNull AppCompatButton btSyncClose,
      @NonNull AppCompatButton btSyncPause, @NonNull AppCompatButton btSyncRetry,
      @NonNull AppCompatButton btSyncSuccess, @NonNull TextView btnCamera,
      @NonNull TextView btnDelete, @NonNull TextView btnGallery, @NonNull TextView btnMerge,
      @NonNull TextView btnMore, @NonNull TextView btnMoveItem, @NonNull TextView btnShare,
      @NonNull RelativeLayout dataPanel, @NonNull TextView guideTextView,
      @NonNull CoordinatorLayout mainContent, @NonNull RecyclerView myRecyclerView,
      @NonNull LinearLayout syncContainerView, @NonNull ProgressBar syncProgress,
      @NonNull RelativeLayout syncProgressLayout, @NonNull LinearLayout syncRetryLayout,
      @NonNull LinearLayout syncSuccessLayout, @NonNull TextView syncingLabel,
      @NonNull Toolbar toolbar, @NonNull Toolbar toolbarBottom,
      @NonNull FrameLayout toolbarBottomContainer, @NonNull Toolbar toolbarBottomEdit) {
    this.rootView = rootView;
    this.adView = adView;
    this.appbar = appbar;
    this.btSyncClose = btSyncClose;
    this.btSyncPause = btSyncPause;
    this.btSyncRetry = btSyncRetry;
    this.btSyncSuccess = btSyncSuccess;
    this.btnCamera = btnCamera;
    this.btnDelete = btnDelete;
    this.btnGallery = btnGallery;
    this.btnMerge = btnMerge;
    this.btnMore = btnMore;
    this.btnMoveItem = btnMoveItem;
    this.btnShare = btnShare;
    this.dataPanel = dataPanel;
    this.guideTextView = guideTextView;
    this.mainContent = mainContent;
    this.myRecyclerView = myRecyclerView;
    this.syncContainerView = syncContainerView;
    this.syncProgress = syncProgress;
    this.syncProgressLayout = syncProgressLayout;
    this.syncRetryLayout = syncRetryLayout;
    this.syncSuccessLayout = syncSuccessLayout;
    this.syncingLabel = syncingLabel;
    this.toolbar = toolbar;
    this.toolbarBottom = toolbarBottom;
    this.toolbarBottomContainer = toolbarBottomContainer;
    this.toolbarBottomEdit = toolbarBottomEdit;
  }

  /**
   * Overrides ViewBinding's getRoot with the narrower CoordinatorLayout return type, so callers
   * can use CoordinatorLayout methods on the root without casting.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Builds a detached tree: with a null parent the inflater has no ViewGroup to derive layout
   * params from, and nothing is attached.
   */
  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent is passed to the inflater only so the root gets layout params that suit that
   * parent's class; attaching happens separately. attachToParent true with a null parent reaches
   * parent.addView and throws NullPointerException.
   */
  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout's own root rather than
    // parent, which is the view bind needs to cast and search.
    View root = inflater.inflate(R.layout.content_main, parent, false);
    // Appends the root as parent's last child, keeping the layout params produced during
    // inflation.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the optional attach, so if a view is missing the exception is thrown
    // after the root has already been added to parent.
    return bind(root);
  }

  /**
   * Accepts any tree whose root is a CoordinatorLayout holding all the ids below, whether it was
   * just inflated or obtained elsewhere. ViewBindings.findChildViewById searches the root's
   * descendants but not the root itself.
   */
  @NonNull
  public static ContentMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left set for the error below.
    int id;
    missingId: {
      // The checks run in a fixed order and the first null ends them: if both adView and toolbar
      // are missing, only adView's id is reported.
      id = R.id.adView;
      // The lookup result is cast to the declared type on assignment, so a view with this id but a
      // different class throws ClassCastException here instead of the NullPointerException below.
      AdView adView = ViewBindings.findChildViewById(rootView, id);
      if (adView == null) {
        break missingId;
      }

      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.bt_sync_close;
      AppCompatButton btSyncClose = ViewBindings.findChildViewById(rootView, id);
      if (btSyncClose == null) {
        break missingId;
      }

      id = R.id.bt_sync_pause;
      AppCompatButton btSyncPause = ViewBindings.findChildViewById(rootView, id);
      if (btSyncPause == null) {
        break missingId;
      }

      id = R.id.bt_sync_retry;
      AppCompatButton btSyncRetry = ViewBindings.findChildViewById(rootView, id);
      if (btSyncRetry == null) {
        break missingId;
      }

      id = R.id.bt_sync_success;
      AppCompatButton btSyncSuccess = ViewBindings.findChildViewById(rootView, id);
      if (btSyncSuccess == null) {
        break missingId;
      }

      id = R.id.btn_camera;
      TextView btnCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCamera == null) {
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

      id = R.id.btn_merge;
      TextView btnMerge = ViewBindings.findChildViewById(rootView, id);
      if (btnMerge == null) {
        break missingId;
      }

      id = R.id.btn_more;
      TextView btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btn_move_item;
      TextView btnMoveItem = ViewBindings.findChildViewById(rootView, id);
      if (btnMoveItem == null) {
        break missingId;
      }

      id = R.id.btn_share;
      TextView btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.data_panel;
      RelativeLayout dataPanel = ViewBindings.findChildViewById(rootView, id);
      if (dataPanel == null) {
        break missingId;
      }

      id = R.id.guideTextView;
      TextView guideTextView = ViewBindings.findChildViewById(rootView, id);
      if (guideTextView == null) {
        break missingId;
      }

      // The root is taken by cast because findChildViewById skips the root. A root of another
      // class throws ClassCastException here, after the earlier lookups have already succeeded.
      CoordinatorLayout mainContent = (CoordinatorLayout) rootView;

      id = R.id.my_recycler_view;
      RecyclerView myRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (myRecyclerView == null) {
        break missingId;
      }

      id = R.id.sync_container_view;
      LinearLayout syncContainerView = ViewBindings.findChildViewById(rootView, id);
      if (syncContainerView == null) {
        break missingId;
      }

      id = R.id.sync_progress;
      ProgressBar syncProgress = ViewBindings.findChildViewById(rootView, id);
      if (syncProgress == null) {
        break missingId;
      }

      id = R.id.sync_progress_layout;
      RelativeLayout syncProgressLayout = ViewBindings.findChildViewById(rootView, id);
      if (syncProgressLayout == null) {
        break missingId;
      }

      id = R.id.sync_retry_layout;
      LinearLayout syncRetryLayout = ViewBindings.findChildViewById(rootView, id);
      if (syncRetryLayout == null) {
        break missingId;
      }

      id = R.id.sync_success_layout;
      LinearLayout syncSuccessLayout = ViewBindings.findChildViewById(rootView, id);
      if (syncSuccessLayout == null) {
        break missingId;
      }

      id = R.id.syncing_label;
      TextView syncingLabel = ViewBindings.findChildViewById(rootView, id);
      if (syncingLabel == null) {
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

      // Reached only when every lookup is non-null; the root is cast again and passed twice, once
      // as rootView and once as mainContent.
      return new ContentMainBinding((CoordinatorLayout) rootView, adView, appbar, btSyncClose,
          btSyncPause, btSyncRetry, btSyncSuccess, btnCamera, btnDelete, btnGallery, btnMerge,
          btnMore, btnMoveItem, btnShare, dataPanel, guideTextView, mainContent, myRecyclerView,
          syncContainerView, syncProgress, syncProgressLayout, syncRetryLayout, syncSuccessLayout,
          syncingLabel, toolbar, toolbarBottom, toolbarBottomContainer, toolbarBottomEdit);
    }
    // Reached only through a break, with id holding the first missing view's id; getResourceName
    // turns it into the package:type/entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Appending the resource name makes the message name the view rather than a bare integer id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
