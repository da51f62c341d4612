/*
 * Binds the views of the download-progress dialog layout. inflate builds the view tree, and bind
 * finds the progress bar and the two text views by id and keeps them with the root in one holder.
 * If any child is missing, binding stops with an exception that names the absent id.
 */
package com.alrorix.tinhtien.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.tinhtien.R;

public final class DialogDownloadProgressBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;

  @NonNull public final ProgressBar downloadProgressBar;

  @NonNull public final TextView downloadProgressMessage;

  @NonNull public final TextView downloadProgressPercent;

  private DialogDownloadProgressBinding(
      @NonNull LinearLayout rootView,
      @NonNull ProgressBar downloadProgressBar,
      @NonNull TextView downloadProgressMessage,
      @NonNull TextView downloadProgressPercent) {
    this.rootView = rootView;
    this.downloadProgressBar = downloadProgressBar;
    this.downloadProgressMessage = downloadProgressMessage;
    this.downloadProgressPercent = downloadProgressPercent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDownloadProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no parent layout params are applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDownloadProgressBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the root afterwards, so bind receives the layout's own
    // root rather than the parent; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_download_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDownloadProgressBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so after a break it holds the id that was not found.
    int id;
    // Any failed lookup breaks out of this labeled block, which skips the return and falls through
    // to the error path.
    missingId:
    {
      id = R.id.downloadProgressBar;
      ProgressBar downloadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressBar == null) {
        break missingId;
      }

      id = R.id.downloadProgressMessage;
      TextView downloadProgressMessage = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressMessage == null) {
        break missingId;
      }

      id = R.id.downloadProgressPercent;
      TextView downloadProgressPercent = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressPercent == null) {
        break missingId;
      }

      // The cast requires the root passed in to be a LinearLayout.
      return new DialogDownloadProgressBinding((LinearLayout) rootView, downloadProgressBar,
          downloadProgressMessage, downloadProgressPercent);
    }
    // Turns the numeric id into its resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
