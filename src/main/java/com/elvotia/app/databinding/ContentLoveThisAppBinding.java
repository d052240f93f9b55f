/*
 * Gives typed access to two Buttons and a TextView in content_love_this_app. inflate passes the
 * new root to bind, which searches for buttonInviteFriend, buttonWriteReview and then textView.
 * Only with all three in hand does it cast the root to RelativeLayout and call the private
 * constructor; otherwise it throws a NullPointerException naming the first absent id.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvotia.app.R;

public final class ContentLoveThisAppBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button buttonInviteFriend;

  @NonNull
  public final Button buttonWriteReview;

  @NonNull
  public final TextView textView;

  /**
   * Private, so every instance comes from bind and no field is null. The two Button parameters
   * share a type, so their order here and in bind's call must agree.
   */
  private ContentLoveThisAppBinding(@NonNull RelativeLayout rootView,
      @NonNull Button buttonInviteFriend, @NonNull Button buttonWriteReview,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.buttonInviteFriend = buttonInviteFriend;
    this.buttonWriteReview = buttonWriteReview;
    this.textView = textView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentLoveThisAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentLoveThisAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater receives parent only for layout params; the attach decision is made by the
    // following branch.
    View root = inflater.inflate(R.layout.content_love_this_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentLoveThisAppBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    missingId: {
      id = R.id.buttonInviteFriend;
      Button buttonInviteFriend = ViewBindings.findChildViewById(rootView, id);
      if (buttonInviteFriend == null) {
        break missingId;
      }

      id = R.id.buttonWriteReview;
      Button buttonWriteReview = ViewBindings.findChildViewById(rootView, id);
      if (buttonWriteReview == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new ContentLoveThisAppBinding((RelativeLayout) rootView, buttonInviteFriend,
          buttonWriteReview, textView);
    }
    // Example: with both buttons present but textView missing, id equals R.id.textView at the
    // break, and the message carries that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
