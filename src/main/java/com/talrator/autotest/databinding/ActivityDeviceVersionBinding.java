/*
 * Binds the activity_device_version layout, exposing its address, status, log and result text
 * fields and its one button as non-null fields. inflate builds the view tree and passes it to
 * bind, which looks up five ids under the root and throws on the first one it cannot find, so
 * callers never receive a partly filled binding. Ids such as gatt_status_id also occur in other
 * screens' bindings, but each lookup searches only within the root given here.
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

public final class ActivityDeviceVersionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText btAddressId;

  @NonNull
  public final EditText gattStatusId;

  @NonNull
  public final Button getVersionId;

  @NonNull
  public final EditText stereoOperationLogId;

  @NonNull
  public final EditText stereoResultId;

  /**
   * Private; bind is the single place that constructs this class, after every lookup succeeded.
   */
  private ActivityDeviceVersionBinding(@NonNull LinearLayout rootView,
      @NonNull EditText btAddressId, @NonNull EditText gattStatusId, @NonNull Button getVersionId,
      @NonNull EditText stereoOperationLogId, @NonNull EditText stereoResultId) {
    this.rootView = rootView;
    this.btAddressId = btAddressId;
    this.gattStatusId = gattStatusId;
    this.getVersionId = getVersionId;
    this.stereoOperationLogId = stereoOperationLogId;
    this.stereoResultId = stereoResultId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceVersionBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form for an activity's content view: no parent, nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceVersionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is created detached; when a parent is given it still supplies layout params.
    View root = inflater.inflate(R.layout.activity_device_version, parent, false);
    if (attachToParent) {
      // Adding the view is left to this branch, so a true flag with a null parent throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceVersionBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // When bt_address_id is absent the block exits at once, so the error names it even if later
      // views are also missing.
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

      id = R.id.get_version_id;
      Button getVersionId = rootView.findViewById(id);
      if (getVersionId == null) {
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

      // Casting rootView requires the layout's top element to be a LinearLayout.
      return new ActivityDeviceVersionBinding((LinearLayout) rootView, btAddressId, gattStatusId,
          getVersionId, stereoOperationLogId, stereoResultId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null keeps the @NonNull promise on bind's return value.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
