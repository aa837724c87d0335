/*
 * Binds the otafilelist_layout to two Buttons and a TextView under a LinearLayout root. Either
 * inflate overload builds the tree and passes its root to bind. bind resolves delete_id,
 * download_id and file_path_id in that order and constructs the holder only when all three exist.
 * The first missing one is named in a NullPointerException.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;

public final class OtafilelistLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button deleteId;

  @NonNull
  public final Button downloadId;

  @NonNull
  public final TextView filePathId;

  private OtafilelistLayoutBinding(@NonNull LinearLayout rootView, @NonNull Button deleteId,
      @NonNull Button downloadId, @NonNull TextView filePathId) {
    this.rootView = rootView;
    this.deleteId = deleteId;
    this.downloadId = downloadId;
    this.filePathId = filePathId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OtafilelistLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OtafilelistLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the returned root is this layout's own. Attaching is a separate
    // step that needs a non-null parent.
    View root = inflater.inflate(R.layout.otafilelist_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OtafilelistLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first view that is missing.
    int id;
    // Example: if only file_path_id is absent, both button lookups succeed and the thrown message
    // names file_path_id.
    missingId: {
      id = R.id.delete_id;
      Button deleteId = rootView.findViewById(id);
      if (deleteId == null) {
        break missingId;
      }

      id = R.id.download_id;
      Button downloadId = rootView.findViewById(id);
      if (downloadId == null) {
        break missingId;
      }

      id = R.id.file_path_id;
      TextView filePathId = rootView.findViewById(id);
      if (filePathId == null) {
        break missingId;
      }

      // The root cast runs last, so a root that is not a LinearLayout throws ClassCastException
      // only when every child view exists.
      return new OtafilelistLayoutBinding((LinearLayout) rootView, deleteId, downloadId, filePathId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
