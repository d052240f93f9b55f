/*
 * Holds typed references to three TextViews of the content_about layout, found under a
 * RelativeLayout root. Both inflate overloads produce the tree and pass it to bind. bind checks
 * privacy_policy_text_view, textView and version_text_view in that order and builds the binding
 * only when all three are present. The first absent one is named in a NullPointerException.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvotia.app.R;

public final class ContentAboutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView privacyPolicyTextView;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView versionTextView;

  private ContentAboutBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView privacyPolicyTextView, @NonNull TextView textView,
      @NonNull TextView versionTextView) {
    this.rootView = rootView;
    this.privacyPolicyTextView = privacyPolicyTextView;
    this.textView = textView;
    this.versionTextView = versionTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always passed to the inflater as false, so the root is added to parent
    // only once, by the branch below.
    View root = inflater.inflate(R.layout.content_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentAboutBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    missingId: {
      id = R.id.privacy_policy_text_view;
      TextView privacyPolicyTextView = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyTextView == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.version_text_view;
      TextView versionTextView = ViewBindings.findChildViewById(rootView, id);
      if (versionTextView == null) {
        break missingId;
      }

      return new ContentAboutBinding((RelativeLayout) rootView, privacyPolicyTextView, textView,
          versionTextView);
    }
    // id holds whichever lookup broke out. For example, a layout missing version_text_view yields
    // a message naming version_text_view, because the two earlier lookups succeeded and id was
    // then reassigned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
