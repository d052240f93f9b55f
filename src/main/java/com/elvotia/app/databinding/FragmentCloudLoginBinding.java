/*
 * Binds the cloud login layout, with a RelativeLayout root, to its connect and not-now buttons and
 * two text views. The inflate overloads build the view tree and pass its root to bind. bind checks
 * the four children in a fixed order and either builds the binding with all of them or throws
 * naming the first one it could not find.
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

public final class FragmentCloudLoginBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnConnect;

  @NonNull
  public final Button btnNotnow;

  @NonNull
  public final TextView txtMore;

  @NonNull
  public final TextView txtNewFeature;

  /**
   * Only bind calls this, so the four public fields are always non-null.
   */
  private FragmentCloudLoginBinding(@NonNull RelativeLayout rootView, @NonNull Button btnConnect,
      @NonNull Button btnNotnow, @NonNull TextView txtMore, @NonNull TextView txtNewFeature) {
    this.rootView = rootView;
    this.btnConnect = btnConnect;
    this.btnNotnow = btnNotnow;
    this.txtMore = txtMore;
    this.txtNewFeature = txtNewFeature;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCloudLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCloudLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then calling addView keeps the root returned here the layout's own
    // root, which bind needs for its cast and lookups.
    View root = inflater.inflate(R.layout.fragment_cloud_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCloudLoginBinding bind(@NonNull View rootView) {
    // Breaks out with id holding the first required view that is missing.
    int id;
    missingId: {
      // The order is btnConnect, btnNotnow, txtMore, txtNewFeature; the first null in this order
      // ends the block.
      id = R.id.btnConnect;
      Button btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnNotnow;
      Button btnNotnow = ViewBindings.findChildViewById(rootView, id);
      if (btnNotnow == null) {
        break missingId;
      }

      id = R.id.txtMore;
      TextView txtMore = ViewBindings.findChildViewById(rootView, id);
      if (txtMore == null) {
        break missingId;
      }

      id = R.id.txtNewFeature;
      TextView txtNewFeature = ViewBindings.findChildViewById(rootView, id);
      if (txtNewFeature == null) {
        break missingId;
      }

      // Fails with ClassCastException if the root passed to bind is not a RelativeLayout.
      return new FragmentCloudLoginBinding((RelativeLayout) rootView, btnConnect, btnNotnow,
          txtMore, txtNewFeature);
    }
    // Reached only by a break, so id holds the id of a required view that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
