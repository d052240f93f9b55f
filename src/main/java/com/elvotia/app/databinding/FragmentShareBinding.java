/*
 * Gives typed, non-null access to the views of the fragment_share layout, whose root must be a
 * RelativeLayout. Callers either inflate the layout through one of the two inflate methods or hand
 * an already inflated root to bind. Both paths end in bind, which looks up every required child by
 * ID in a fixed order and only then calls the private constructor. The resulting object holds
 * final references, so it keeps pointing at the views that existed when it was bound. A missing
 * view aborts binding with a NullPointerException that names the first absent ID.
 */
package com.elvotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvotia.app.R;

public final class FragmentShareBinding implements ViewBinding {
  /**
   * Layout root returned by getRoot. bind casts the passed view to RelativeLayout, so a root of
   * any other type fails there with a ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button buttonConfirmSaveToStorage;

  @NonNull
  public final CheckBox chkOverwrite;

  @NonNull
  public final LinearLayout containerFileName;

  @NonNull
  public final LinearLayout containerFileSize;

  @NonNull
  public final LinearLayout containerFileType;

  @NonNull
  public final LinearLayout containerStorageFolder;

  @NonNull
  public final RecyclerView myRecyclerView;

  @NonNull
  public final Spinner spinFileSize;

  @NonNull
  public final Spinner spinFileType;

  @NonNull
  public final TextView textFileSize;

  @NonNull
  public final TextView txtFileSizeTitle;

  @NonNull
  public final EditText txtFilename;

  @NonNull
  public final TextView txtFilenameTitle;

  @NonNull
  public final TextView txtShareAsTitle;

  @NonNull
  public final TextView txtStorageFolder;

  @NonNull
  public final TextView txtStorageFolderTitle;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null. It stores the references without checking them again.
   */
  private FragmentShareBinding(@NonNull RelativeLayout rootView,
      @NonNull Button buttonConfirmSaveToStorage, @NonNull CheckBox chkOverwrite,
      @NonNull LinearLayout containerFileName, @NonNull LinearLayout containerFileSize,
      @NonNull LinearLayout containerFileType, @NonNull LinearLayout containerStorageFolder,
      @NonNull RecyclerView myRecyclerView, @NonNull Spinner spinFileSize,
      @NonNull Spinner spinFileType, @NonNull TextView textFileSize,
      @NonNull TextView txtFileSizeTitle, @NonNull EditText txtFilename,
      @NonNull TextView txtFilenameTitle, @NonNull TextView txtShareAsTitle,
      @NonNull TextView txtStorageFolder, @NonNull TextView txtStorageFolderTitle) {
    this.rootView = rootView;
    this.buttonConfirmSaveToStorage = buttonConfirmSaveToStorage;
    this.chkOverwrite = chkOverwrite;
    this.containerFileName = containerFileName;
    this.containerFileSize = containerFileSize;
    this.containerFileType = containerFileType;
    this.containerStorageFolder = containerStorageFolder;
    this.myRecyclerView = myRecyclerView;
    this.spinFileSize = spinFileSize;
    this.spinFileType = spinFileType;
    this.textFileSize = textFileSize;
    this.txtFileSizeTitle = txtFileSizeTitle;
    this.txtFilename = txtFilename;
    this.txtFilenameTitle = txtFilenameTitle;
    this.txtShareAsTitle = txtShareAsTitle;
    this.txtStorageFolder = txtStorageFolder;
    this.txtStorageFolderTitle = txtStorageFolderTitle;
  }

  /**
   * Returns the exact view that was passed to bind. The covariant return type narrows
   * ViewBinding's View to RelativeLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a parent and stays detached.
   * It is equivalent to inflate(inflater, null, false).
   */
  @NonNull
  public static FragmentShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent to the inflater lets it build layout params from the root's layout_ attributes.
   * The false flag stops the inflater from attaching, because attaching there would make it return
   * the parent instead of the layout root. When attachToParent is true the root is added
   * afterwards, so parent must then be non-null.
   */
  @NonNull
  public static FragmentShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required view under rootView in declaration order and keeps the ID being tried
   * in id, so the exit path can name it. Only the first missing view is reported. For example, if
   * both chkOverwrite and spinFileType are absent, binding stops at chkOverwrite and the message
   * names only that one.
   */
  @NonNull
  public static FragmentShareBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      id = R.id.buttonConfirmSaveToStorage;
      Button buttonConfirmSaveToStorage = ViewBindings.findChildViewById(rootView, id);
      if (buttonConfirmSaveToStorage == null) {
        break missingId;
      }

      id = R.id.chkOverwrite;
      CheckBox chkOverwrite = ViewBindings.findChildViewById(rootView, id);
      if (chkOverwrite == null) {
        break missingId;
      }

      id = R.id.containerFileName;
      LinearLayout containerFileName = ViewBindings.findChildViewById(rootView, id);
      if (containerFileName == null) {
        break missingId;
      }

      id = R.id.containerFileSize;
      LinearLayout containerFileSize = ViewBindings.findChildViewById(rootView, id);
      if (containerFileSize == null) {
        break missingId;
      }

      id = R.id.containerFileType;
      LinearLayout containerFileType = ViewBindings.findChildViewById(rootView, id);
      if (containerFileType == null) {
        break missingId;
      }

      id = R.id.containerStorageFolder;
      LinearLayout containerStorageFolder = ViewBindings.findChildViewById(rootView, id);
      if (containerStorageFolder == null) {
        break missingId;
      }

      // The layout ID is spelled my_recycler_view while the field is myRecyclerView, so a search
      // of the layout files for the field name will not find it.
      id = R.id.my_recycler_view;
      RecyclerView myRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (myRecyclerView == null) {
        break missingId;
      }

      id = R.id.spinFileSize;
      Spinner spinFileSize = ViewBindings.findChildViewById(rootView, id);
      if (spinFileSize == null) {
        break missingId;
      }

      id = R.id.spinFileType;
      Spinner spinFileType = ViewBindings.findChildViewById(rootView, id);
      if (spinFileType == null) {
        break missingId;
      }

      id = R.id.textFileSize;
      TextView textFileSize = ViewBindings.findChildViewById(rootView, id);
      if (textFileSize == null) {
        break missingId;
      }

      id = R.id.txtFileSizeTitle;
      TextView txtFileSizeTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtFileSizeTitle == null) {
        break missingId;
      }

      id = R.id.txtFilename;
      EditText txtFilename = ViewBindings.findChildViewById(rootView, id);
      if (txtFilename == null) {
        break missingId;
      }

      id = R.id.txtFilenameTitle;
      TextView txtFilenameTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtFilenameTitle == null) {
        break missingId;
      }

      id = R.id.txtShareAsTitle;
      TextView txtShareAsTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtShareAsTitle == null) {
        break missingId;
      }

      id = R.id.txtStorageFolder;
      TextView txtStorageFolder = ViewBindings.findChildViewById(rootView, id);
      if (txtStorageFolder == null) {
        break missingId;
      }

      id = R.id.txtStorageFolderTitle;
      TextView txtStorageFolderTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtStorageFolderTitle == null) {
        break missingId;
      }

      // Reached only when every lookup above has succeeded. The cast requires the root itself to
      // be a RelativeLayout.
      return new FragmentShareBinding((RelativeLayout) rootView, buttonConfirmSaveToStorage,
          chkOverwrite, containerFileName, containerFileSize, containerFileType,
          containerStorageFolder, myRecyclerView, spinFileSize, spinFileType, textFileSize,
          txtFileSizeTitle, txtFilename, txtFilenameTitle, txtShareAsTitle, txtStorageFolder,
          txtStorageFolderTitle);
    }
    // getResourceName turns the numeric ID into a readable name of the form package:id/entry,
    // which ends in id/txtFilename when txtFilename was the missing view. It throws
    // Resources.NotFoundException if these resources do not know the ID.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, rather than returning null, means callers never receive a partly bound
    // object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
