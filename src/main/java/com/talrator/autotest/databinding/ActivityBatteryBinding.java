/*
 * Holds typed references into the activity_battery layout: a LinearLayout root with an address
 * field, a button under bt_battery_id, and three text fields for GATT status, an operation log and
 * a result. inflate creates the tree and hands its root to bind; bind resolves the five children
 * in a fixed order and either returns a fully populated instance or throws, so callers never see a
 * null field.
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
 * Instances come only from bind, since the constructor is private; each view reference is final
 * and set once.
 */
public final class ActivityBatteryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText btAddressId;

  @NonNull
  public final Button btBatteryId;

  @NonNull
  public final EditText gattStatusId;

  @NonNull
  public final EditText stereoOperationLogId;

  @NonNull
  public final EditText stereoResultId;

  private ActivityBatteryBinding(@NonNull LinearLayout rootView, @NonNull EditText btAddressId,
      @NonNull Button btBatteryId, @NonNull EditText gattStatusId,
      @NonNull EditText stereoOperationLogId, @NonNull EditText stereoResultId) {
    this.rootView = rootView;
    this.btAddressId = btAddressId;
    this.btBatteryId = btBatteryId;
    this.gattStatusId = gattStatusId;
    this.stereoOperationLogId = stereoOperationLogId;
    this.stereoResultId = stereoResultId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBatteryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBatteryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added by hand when attachToParent is true, so bind
    // always receives the layout's own root rather than parent.
    View root = inflater.inflate(R.layout.activity_battery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBatteryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookup order decides the error: if both gatt_status_id and stereo_result_id were absent, the
    // exception would name only gatt_status_id, the first one checked.
    missingId: {
      id = R.id.bt_address_id;
      // findViewById's result is cast to each local's declared type, so a view of another class
      // under one of these IDs fails with ClassCastException rather than reaching the constructor.
      EditText btAddressId = rootView.findViewById(id);
      if (btAddressId == null) {
        break missingId;
      }

      id = R.id.bt_battery_id;
      Button btBatteryId = rootView.findViewById(id);
      if (btBatteryId == null) {
        break missingId;
      }

      id = R.id.gatt_status_id;
      EditText gattStatusId = rootView.findViewById(id);
      if (gattStatusId == null) {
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

      return new ActivityBatteryBinding((LinearLayout) rootView, btAddressId, btBatteryId,
          gattStatusId, stereoOperationLogId, stereoResultId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
