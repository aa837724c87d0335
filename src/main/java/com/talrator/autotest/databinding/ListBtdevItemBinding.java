/*
 * Binds the list_btdev_item layout, exposing one EditText and two TextViews under a LinearLayout
 * root. inflate builds the row and passes it to bind, which resolves the three views by ID. It
 * either returns a fully populated holder or throws NullPointerException with the first missing
 * ID's resource name.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;

public final class ListBtdevItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText btDevMacId;

  @NonNull
  public final TextView btDevNameId;

  @NonNull
  public final TextView btDevTypeId;

  private ListBtdevItemBinding(@NonNull LinearLayout rootView, @NonNull EditText btDevMacId,
      @NonNull TextView btDevNameId, @NonNull TextView btDevTypeId) {
    this.rootView = rootView;
    this.btDevMacId = btDevMacId;
    this.btDevNameId = btDevNameId;
    this.btDevTypeId = btDevTypeId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListBtdevItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListBtdevItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The three-argument form lets a container supply layout parameters without attaching.
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.list_btdev_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListBtdevItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first view that is missing.
    int id;
    missingId: {
      id = R.id.bt_dev_mac_id;
      // A view under bt_dev_mac_id must be an EditText. The assignment cast throws
      // ClassCastException if it is a plain TextView.
      EditText btDevMacId = rootView.findViewById(id);
      if (btDevMacId == null) {
        break missingId;
      }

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

      // Reached only after all three IDs resolve, and the root cast to LinearLayout happens here.
      return new ListBtdevItemBinding((LinearLayout) rootView, btDevMacId, btDevNameId,
          btDevTypeId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
