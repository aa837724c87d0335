/*
 * Binds the activity_eq layout: address, status, log and result text fields, one button and a
 * list, each exposed as a checked, non-null field. Both inflate forms funnel into bind, which
 * resolves six ids under the given root in field order. The first absent view ends the lookup with
 * an exception naming that id; when all are found, the private constructor stores them along with
 * the root, so any binding that exists is complete.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;

public final class ActivityEqBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText btAddressId;

  @NonNull
  public final EditText gattStatusId;

  @NonNull
  public final Button getEqId;

  @NonNull
  public final ListView listEqId;

  @NonNull
  public final EditText stereoOperationLogId;

  @NonNull
  public final EditText stereoResultId;

  /**
   * Private, so a binding cannot be built with null views; bind is the sole caller.
   */
  private ActivityEqBinding(@NonNull LinearLayout rootView, @NonNull EditText btAddressId,
      @NonNull EditText gattStatusId, @NonNull Button getEqId, @NonNull ListView listEqId,
      @NonNull EditText stereoOperationLogId, @NonNull EditText stereoResultId) {
    this.rootView = rootView;
    this.btAddressId = btAddressId;
    this.gattStatusId = gattStatusId;
    this.getEqId = getEqId;
    this.listEqId = listEqId;
    this.stereoOperationLogId = stereoOperationLogId;
    this.stereoResultId = stereoResultId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEqBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEqBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent but false lets the parent's layout params apply while still returning the
    // layout root itself.
    View root = inflater.inflate(R.layout.activity_eq, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, else this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEqBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // The checks run from bt_address_id to stereo_result_id; if get_eq_id were missing, the two
      // text fields before it pass, id is left at R.id.get_eq_id, and the list and later fields
      // are never looked up.
      id = R.id.bt_address_id;
      EditText btAddressId = rootView.findViewById(id);
      if (btAddressId == null) {
        break missingId;
      }

      id = R.id.gatt_status_id;
      EditText gattStatusId = rootView.findViewById(id);
      if (gattStatusId == null) {
        break missingId;
      }

      id = R.id.get_eq_id;
      Button getEqId = rootView.findViewById(id);
      if (getEqId == null) {
        break missingId;
      }

      id = R.id.list_eq_id;
      ListView listEqId = rootView.findViewById(id);
      if (listEqId == null) {
        break missingId;
      }

      id = R.id.stereo_operation_log_id;
      EditText stereoOperationLogId = rootView.findViewById(id);
      if (stereoOperationLogId == null) {
        break missingId;
      }

      id = R.id.stereo_result_id;
      EditText stereoResultId = rootView.findViewById(id);
      if (stereoResultId == null) {
        break missingId;
      }

      // Casting rootView requires the layout's top element to be a LinearLayout; otherwise
      // ClassCastException is thrown here.
      return new ActivityEqBinding((LinearLayout) rootView, btAddressId, gattStatusId, getEqId,
          listEqId, stereoOperationLogId, stereoResultId);
    }
    // The message carries the resource name of the first absent view only.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
