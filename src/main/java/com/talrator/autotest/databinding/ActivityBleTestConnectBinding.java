/*
 * Binds the activity_ble_test_connect layout to an object exposing its address field, connect and
 * disconnect buttons and an operation-log field. The two inflate overloads differ only in parent
 * handling and both end in bind, which checks the four IDs in order and throws a
 * NullPointerException naming the first absent one.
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

public final class ActivityBleTestConnectBinding implements ViewBinding {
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
   * Private, so every instance has passed bind's checks and holds four non-null child views.
   */
  private ActivityBleTestConnectBinding(@NonNull LinearLayout rootView,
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
  public static ActivityBleTestConnectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBleTestConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the layout root, not parent, because attachment is left to the addView call below.
    View root = inflater.inflate(R.layout.activity_ble_test_connect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBleTestConnectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this labeled block skips the return; id then holds the ID findViewById could
    // not resolve, e.g. bt_disconn_id when only that button is absent.
    missingId: {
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

      // The cast requires the layout's top view to be a LinearLayout.
      return new ActivityBleTestConnectBinding((LinearLayout) rootView, btAddressId, btConnId,
          btDisconnId, stereoOperationLogId);
    }
    // getResourceName turns the numeric ID into its package:type/name form so the message names
    // the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
