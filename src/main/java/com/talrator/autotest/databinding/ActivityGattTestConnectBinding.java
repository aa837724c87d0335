/*
 * Binds the activity_gatt_test_connect layout, exposing an address field, two buttons and a log
 * field as typed, non-null fields. inflate builds the detached root and passes it to bind, which
 * checks the four ids in turn and throws on the first absent one. Only a fully resolved layout
 * reaches the private constructor.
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

public final class ActivityGattTestConnectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText btAddressId;

  @NonNull
  public final Button btConnId;

  @NonNull
  public final Button btDisconnId;

  @NonNull
  public final EditText stereoOperationLogId;

  /**
   * Private; bind is its sole caller and supplies only views already checked for null.
   */
  private ActivityGattTestConnectBinding(@NonNull LinearLayout rootView,
      @NonNull EditText btAddressId, @NonNull Button btConnId, @NonNull Button btDisconnId,
      @NonNull EditText stereoOperationLogId) {
    this.rootView = rootView;
    this.btAddressId = btAddressId;
    this.btConnId = btConnId;
    this.btDisconnId = btDisconnId;
    this.stereoOperationLogId = stereoOperationLogId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGattTestConnectBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGattTestConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is returned detached so bind works on the layout root itself; a given parent still
    // provides layout params.
    View root = inflater.inflate(R.layout.activity_gatt_test_connect, parent, false);
    if (attachToParent) {
      // With attachToParent true a null parent makes this throw NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGattTestConnectBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // If bt_conn_id were missing, bt_address_id is found first, id is left at R.id.bt_conn_id,
      // and the two later views are not looked up.
      id = R.id.bt_address_id;
      EditText btAddressId = rootView.findViewById(id);
      if (btAddressId == null) {
        break missingId;
      }

      id = R.id.bt_conn_id;
      Button btConnId = rootView.findViewById(id);
      if (btConnId == null) {
        break missingId;
      }

      id = R.id.bt_disconn_id;
      Button btDisconnId = rootView.findViewById(id);
      if (btDisconnId == null) {
        break missingId;
      }

      id = R.id.stereo_operation_log_id;
      EditText stereoOperationLogId = rootView.findViewById(id);
      if (stereoOperationLogId == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new ActivityGattTestConnectBinding((LinearLayout) rootView, btAddressId, btConnId,
          btDisconnId, stereoOperationLogId);
    }
    // Resolves the absent view's id into a readable resource name for the thrown exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
