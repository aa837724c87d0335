/*
 * Binds the list_eq_item layout, pairing a RulerSeekBar from this app's View package with a
 * TextView under a LinearLayout root. bind looks up the seek bar first and the label second. The
 * binding is built only when both are present; otherwise NullPointerException names the first
 * absent ID.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;
import com.talrator.autotest.View.RulerSeekBar;

public final class ListEqItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RulerSeekBar progressBarId;

  @NonNull
  public final TextView textName;

  private ListEqItemBinding(@NonNull LinearLayout rootView,
      @NonNull RulerSeekBar progressBarId, @NonNull TextView textName) {
    this.rootView = rootView;
    this.progressBarId = progressBarId;
    this.textName = textName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListEqItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListEqItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends layout parameters only. Attachment is a separate addView, so the returned
    // root is the row itself, and attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.list_eq_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListEqItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first view that is missing.
    int id;
    missingId: {
      id = R.id.progressBar_id;
      // The lookup is typed as RulerSeekBar, so any view under progressBar_id that is not a
      // RulerSeekBar throws ClassCastException on assignment.
      RulerSeekBar progressBarId = rootView.findViewById(id);
      if (progressBarId == null) {
        break missingId;
      }

      id = R.id.text_name;
      TextView textName = rootView.findViewById(id);
      if (textName == null) {
        break missingId;
      }

      // Reached only when both views resolve, and the root must be a LinearLayout for the cast to
      // succeed.
      return new ListEqItemBinding((LinearLayout) rootView, progressBarId, textName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
