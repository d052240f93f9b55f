/*
 * Binds fifteen views of the activity_view_pager layout to final fields so screen code reaches
 * them without lookups. They are eight TextViews, a plain View, an EditText, a ViewPager, a
 * FrameLayout, a ScrollView and two Toolbars. inflate creates the tree and passes its root to
 * bind. bind resolves the ids one by one in a fixed order and constructs the binding only after
 * all fifteen are found; otherwise it throws, naming the first id that failed.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.elvotia.app.R;

public final class ActivityViewPagerBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView btnCopyText;

  @NonNull
  public final TextView btnDone;

  @NonNull
  public final TextView btnMore;

  @NonNull
  public final TextView btnNote;

  @NonNull
  public final TextView btnOcr;

  @NonNull
  public final TextView btnShare;

  @NonNull
  public final TextView btnShareText;

  @NonNull
  public final TextView btnTitle;

  /**
   * Typed as plain View, so a view of any class with the dim_view id satisfies bind; only its
   * presence is checked.
   */
  @NonNull
  public final View dimView;

  @NonNull
  public final EditText editText;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final FrameLayout standardBottomSheet;

  @NonNull
  public final ScrollView sv;

  @NonNull
  public final Toolbar toolbar;

  /**
   * toolbar and toolbarBottom share a type but come from distinct ids, toolbar and toolbar_bottom,
   * so swapping those ids in the layout would silently swap the fields.
   */
  @NonNull
  public final Toolbar toolbarBottom;

  /**
   * Private, so every instance comes from bind with all arguments non-null. Many parameters share
   * the type TextView, so a reordering here that bind's call does not follow would still compile
   * and bind the wrong views.
   */
  private ActivityViewPagerBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView btnCopyText, @NonNull TextView btnDone, @NonNull TextView btnMore,
      @NonNull TextView btnNote, @NonNull TextView btnOcr, @NonNull TextView btnShare,
      @NonNull TextView btnShareText, @NonNull TextView btnTitle, @NonNull View dimView,
      @NonNull EditText editText, @NonNull ViewPager pager,
      @NonNull FrameLayout standardBottomSheet, @NonNull ScrollView sv, @NonNull Toolbar toolbar,
      @NonNull Toolbar toolbarBottom) {
    this.rootView = rootView;
    this.btnCopyText = btnCopyText;
    this.btnDone = btnDone;
    this.btnMore = btnMore;
    this.btnNote = btnNote;
    this.btnOcr = btnOcr;
    this.btnShare = btnShare;
    this.btnShareText = btnShareText;
    this.btnTitle = btnTitle;
    this.dimView = dimView;
    this.editText = editText;
    this.pager = pager;
    this.standardBottomSheet = standardBottomSheet;
    this.sv = sv;
    this.toolbar = toolbar;
    this.toolbarBottom = toolbarBottom;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityViewPagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityViewPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; the root is attached separately below when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_view_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityViewPagerBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Example: if btn_copy_text and btn_done exist but btn_more does not, id was last set to
    // R.id.btn_more. The break then skips the return, and the message names btn_more even if later
    // views such as pager are also missing.
    missingId: {
      id = R.id.btn_copy_text;
      // Each lookup result is assigned to a typed local, so a view with a matching id but a
      // different class fails with ClassCastException instead of reaching the null check.
      TextView btnCopyText = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyText == null) {
        break missingId;
      }

      id = R.id.btn_done;
      TextView btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btn_more;
      TextView btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btn_note;
      TextView btnNote = ViewBindings.findChildViewById(rootView, id);
      if (btnNote == null) {
        break missingId;
      }

      id = R.id.btn_ocr;
      TextView btnOcr = ViewBindings.findChildViewById(rootView, id);
      if (btnOcr == null) {
        break missingId;
      }

      id = R.id.btn_share;
      TextView btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.btn_share_text;
      TextView btnShareText = ViewBindings.findChildViewById(rootView, id);
      if (btnShareText == null) {
        break missingId;
      }

      id = R.id.btn_title;
      TextView btnTitle = ViewBindings.findChildViewById(rootView, id);
      if (btnTitle == null) {
        break missingId;
      }

      id = R.id.dim_view;
      View dimView = ViewBindings.findChildViewById(rootView, id);
      if (dimView == null) {
        break missingId;
      }

      id = R.id.editText;
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.standard_bottom_sheet;
      FrameLayout standardBottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (standardBottomSheet == null) {
        break missingId;
      }

      id = R.id.sv;
      ScrollView sv = ViewBindings.findChildViewById(rootView, id);
      if (sv == null) {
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

      return new ActivityViewPagerBinding((CoordinatorLayout) rootView, btnCopyText, btnDone,
          btnMore, btnNote, btnOcr, btnShare, btnShareText, btnTitle, dimView, editText, pager,
          standardBottomSheet, sv, toolbar, toolbarBottom);
    }
    // getResourceName turns the numeric id held in id into its readable resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
