/*
 * Binds the list_log_item layout to two TextViews under a LinearLayout root. inflate builds the
 * row and defers to bind, which checks bt_dev_name_id, then bt_dev_type_id, and returns the holder
 * only when both resolve. If both are absent, only bt_dev_name_id appears in the thrown message.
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

public final class ListLogItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btDevNameId;

  @NonNull
  public final TextView btDevTypeId;

  private ListLogItemBinding(@NonNull LinearLayout rootView, @NonNull TextView btDevNameId,
      @NonNull TextView btDevTypeId) {
    this.rootView = rootView;
    this.btDevNameId = btDevNameId;
    this.btDevTypeId = btDevTypeId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListLogItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces an unattached row, leaving it to the caller to add it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListLogItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching inside the inflater would return the parent instead of the row, so attachment is
    // done afterwards. attachToParent true with a null parent fails in addView.
    View root = inflater.inflate(R.layout.list_log_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListLogItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first view that is missing.
    int id;
    missingId: {
      id = R.id.bt_dev_name_id;
      TextView btDevNameId = rootView.findViewById(id);
      if (btDevNameId == null) {
        break missingId;
      }

      id = R.id.bt_dev_type_id;
      TextView btDevTypeId = rootView.findViewById(id);
      if (btDevTypeId == null) {
        break missingId;
      }

      // The root cast to LinearLayout happens only after both lookups succeed.
      return new ListLogItemBinding((LinearLayout) rootView, btDevNameId, btDevTypeId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
