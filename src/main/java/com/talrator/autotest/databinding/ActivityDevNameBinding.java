/*
 * Gives typed access to the activity_dev_name layout: a LinearLayout root holding address and
 * new-name fields, a GATT status field, a button under get_battery_id, and operation-log and
 * result fields. Both inflate overloads end in bind, which checks the six IDs in a fixed order and
 * builds the object only when all resolve; the first absent ID ends it with a NullPointerException
 * carrying that ID's resource name.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;

/**
 * Instances hold fixed view references; the views themselves stay mutable and belong to the
 * hierarchy they were found in.
 */
public final class ActivityDevNameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText btAddressId;

  @NonNull
  public final EditText btNewNameId;

  @NonNull
  public final EditText gattStatusId;

  @NonNull
  public final Button getBatteryId;

  @NonNull
  public final EditText stereoOperationLogId;

  @NonNull
  public final EditText stereoResultId;

  private ActivityDevNameBinding(@NonNull LinearLayout rootView, @NonNull EditText btAddressId,
      @NonNull EditText btNewNameId, @NonNull EditText gattStatusId,
      @NonNull Button getBatteryId, @NonNull EditText stereoOperationLogId,
      @NonNull EditText stereoResultId) {
    this.rootView = rootView;
    this.btAddressId = btAddressId;
    this.btNewNameId = btNewNameId;
    this.gattStatusId = gattStatusId;
    this.getBatteryId = getBatteryId;
    this.stereoOperationLogId = stereoOperationLogId;
    this.stereoResultId = stereoResultId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDevNameBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false, so the returned root is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDevNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false so that it returns the layout root for bind; the addView below does
    // any attaching.
    View root = inflater.inflate(R.layout.activity_dev_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDevNameBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The label lets any failed lookup jump straight to the error code below while id still holds
    // the failing ID, e.g. get_battery_id if the button is missing.
    missingId: {
      id = R.id.bt_address_id;
      EditText btAddressId = rootView.findViewById(id);
      if (btAddressId == null) {
        break missingId;
      }

      id = R.id.bt_new_name_id;
      EditText btNewNameId = rootView.findViewById(id);
      if (btNewNameId == null) {
        break missingId;
      }

      id = R.id.gatt_status_id;
      EditText gattStatusId = rootView.findViewById(id);
      if (gattStatusId == null) {
        break missingId;
      }

      id = R.id.get_battery_id;
      Button getBatteryId = rootView.findViewById(id);
      if (getBatteryId == null) {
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

      // Arguments are matched to the constructor by position, so reordering its parameters must be
      // mirrored here.
      return new ActivityDevNameBinding((LinearLayout) rootView, btAddressId, btNewNameId,
          gattStatusId, getBatteryId, stereoOperationLogId, stereoResultId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
