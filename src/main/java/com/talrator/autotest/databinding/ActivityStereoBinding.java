/*
 * Ties the activity_stereo layout to typed view references. inflate builds the view tree and hands
 * its root to bind, which looks up ten child views by ID and passes them with the root to the
 * private constructor. Every field is final and set once, so a binding always holds the complete
 * set of views. When any required view is absent, bind throws instead of returning a partial
 * binding.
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

public final class ActivityStereoBinding implements ViewBinding {
  /**
   * Root of the inflated layout. bind casts the passed view to LinearLayout, so a root of another
   * type fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText btAddressId;

  @NonNull
  public final Button exit1tonId;

  @NonNull
  public final EditText gattStatusId;

  @NonNull
  public final Button getBatteryId;

  @NonNull
  public final Button setLeftId;

  @NonNull
  public final Button setRightId;

  @NonNull
  public final Button setStereoId;

  @NonNull
  public final Button status1tonId;

  @NonNull
  public final EditText stereoOperationLogId;

  @NonNull
  public final EditText stereoResultId;

  private ActivityStereoBinding(@NonNull LinearLayout rootView, @NonNull EditText btAddressId,
      @NonNull Button exit1tonId, @NonNull EditText gattStatusId, @NonNull Button getBatteryId,
      @NonNull Button setLeftId, @NonNull Button setRightId, @NonNull Button setStereoId,
      @NonNull Button status1tonId, @NonNull EditText stereoOperationLogId,
      @NonNull EditText stereoResultId) {
    this.rootView = rootView;
    this.btAddressId = btAddressId;
    this.exit1tonId = exit1tonId;
    this.gattStatusId = gattStatusId;
    this.getBatteryId = getBatteryId;
    this.setLeftId = setLeftId;
    this.setRightId = setRightId;
    this.setStereoId = setStereoId;
    this.status1tonId = status1tonId;
    this.stereoOperationLogId = stereoOperationLogId;
    this.stereoResultId = stereoResultId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStereoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's own layout attributes from the XML are not resolved
    // against any container, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStereoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater and attaches afterwards, because attaching inside the
    // inflater would return the parent rather than this layout's root, which bind could not use.
    // The parent only lends layout parameters here. With attachToParent true the parent must be
    // non-null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_stereo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStereoBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first view that is missing.
    int id;
    // Example: if gatt_status_id is absent, the first two lookups succeed and id is left at
    // R.id.gatt_status_id. The break then skips the constructor, and the thrown message names that
    // ID.
    missingId: {
      id = R.id.bt_address_id;
      // findViewById checks the root itself and then its descendants. The typed result is cast on
      // assignment, so a view with this ID but another class throws ClassCastException rather than
      // taking the break.
      EditText btAddressId = rootView.findViewById(id);
      if (btAddressId == null) {
        break missingId;
      }

      id = R.id.exit_1ton_id;
      Button exit1tonId = rootView.findViewById(id);
      if (exit1tonId == null) {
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

      id = R.id.set_left_id;
      Button setLeftId = rootView.findViewById(id);
      if (setLeftId == null) {
        break missingId;
      }

      id = R.id.set_right_id;
      Button setRightId = rootView.findViewById(id);
      if (setRightId == null) {
        break missingId;
      }

      id = R.id.set_stereo_id;
      Button setStereoId = rootView.findViewById(id);
      if (setStereoId == null) {
        break missingId;
      }

      id = R.id.status_1ton_id;
      Button status1tonId = rootView.findViewById(id);
      if (status1tonId == null) {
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

      // Reached only when all ten lookups have succeeded. The root cast happens here, after the
      // lookups.
      return new ActivityStereoBinding((LinearLayout) rootView, btAddressId, exit1tonId,
          gattStatusId, getBatteryId, setLeftId, setRightId, setStereoId, status1tonId,
          stereoOperationLogId, stereoResultId);
    }
    // getResourceName turns the numeric ID back into its package:type/entry name, so the exception
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
