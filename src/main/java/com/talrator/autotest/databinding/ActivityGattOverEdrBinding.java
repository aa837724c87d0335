/*
 * Binds the activity_gatt_over_edr layout, the largest here: three buttons, two checkboxes, eight
 * text-entry fields, two text labels, a progress bar and a nested LinearLayout, each held as a
 * final non-null field. inflate creates the detached root and hands it to bind, which looks up
 * seventeen ids one after another under that root. Any absent view stops the chain and raises an
 * exception naming its id; only when all seventeen are found does the private constructor store
 * them, so an existing binding always has every view. The same gatt_status_id name used by other
 * screens is resolved only within this root.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;

public final class ActivityGattOverEdrBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button InterruptOtaId;

  @NonNull
  public final Button bleOtaCancelId;

  @NonNull
  public final Button bleOtaId;

  @NonNull
  public final EditText gattStatusId;

  @NonNull
  public final CheckBox getCountId;

  @NonNull
  public final EditText otaBleAddrId;

  @NonNull
  public final EditText otaBytesId;

  @NonNull
  public final TextView otaFilePathId;

  @NonNull
  public final CheckBox otaModeId;

  @NonNull
  public final EditText otaOperationLogId;

  @NonNull
  public final EditText otaPackageId;

  @NonNull
  public final ProgressBar otaProgressBarId;

  @NonNull
  public final TextView otaSpeedId;

  @NonNull
  public final EditText otaStatisticsId;

  @NonNull
  public final EditText otaStatusId;

  @NonNull
  public final EditText otaTimeId;

  /**
   * A LinearLayout nested under the root and found by id, separate from rootView, which getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout progressLl;

  /**
   * Private; receives the seventeen views bind has already checked, in the same order as the field
   * list.
   */
  private ActivityGattOverEdrBinding(@NonNull LinearLayout rootView,
      @NonNull Button InterruptOtaId, @NonNull Button bleOtaCancelId, @NonNull Button bleOtaId,
      @NonNull EditText gattStatusId, @NonNull CheckBox getCountId, @NonNull EditText otaBleAddrId,
      @NonNull EditText otaBytesId, @NonNull TextView otaFilePathId, @NonNull CheckBox otaModeId,
      @NonNull EditText otaOperationLogId, @NonNull EditText otaPackageId,
      @NonNull ProgressBar otaProgressBarId, @NonNull TextView otaSpeedId,
      @NonNull EditText otaStatisticsId, @NonNull EditText otaStatusId, @NonNull EditText otaTimeId,
      @NonNull LinearLayout progressLl) {
    this.rootView = rootView;
    this.InterruptOtaId = InterruptOtaId;
    this.bleOtaCancelId = bleOtaCancelId;
    this.bleOtaId = bleOtaId;
    this.gattStatusId = gattStatusId;
    this.getCountId = getCountId;
    this.otaBleAddrId = otaBleAddrId;
    this.otaBytesId = otaBytesId;
    this.otaFilePathId = otaFilePathId;
    this.otaModeId = otaModeId;
    this.otaOperationLogId = otaOperationLogId;
    this.otaPackageId = otaPackageId;
    this.otaProgressBarId = otaProgressBarId;
    this.otaSpeedId = otaSpeedId;
    this.otaStatisticsId = otaStatisticsId;
    this.otaStatusId = otaStatusId;
    this.otaTimeId = otaTimeId;
    this.progressLl = progressLl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGattOverEdrBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGattOverEdrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns this layout's root for bind rather than the
    // parent.
    View root = inflater.inflate(R.layout.activity_gatt_over_edr, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent; with null this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGattOverEdrBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Seventeen lookups follow in field order; a missing progress_ll is reached only after the
      // sixteen before it succeed, and only the first miss is ever reported.
      id = R.id.Interrupt_ota_id;
      Button InterruptOtaId = rootView.findViewById(id);
      if (InterruptOtaId == null) {
        break missingId;
      }

      id = R.id.ble_ota_cancel_id;
      Button bleOtaCancelId = rootView.findViewById(id);
      if (bleOtaCancelId == null) {
        break missingId;
      }

      id = R.id.ble_ota_id;
      Button bleOtaId = rootView.findViewById(id);
      if (bleOtaId == null) {
        break missingId;
      }

      id = R.id.gatt_status_id;
      EditText gattStatusId = rootView.findViewById(id);
      if (gattStatusId == null) {
        break missingId;
      }

      id = R.id.getCount_id;
      // findViewById infers its return type from the variable, so a view with this id that is not
      // a CheckBox throws ClassCastException rather than being treated as missing.
      CheckBox getCountId = rootView.findViewById(id);
      if (getCountId == null) {
        break missingId;
      }

      id = R.id.ota_ble_addr_id;
      EditText otaBleAddrId = rootView.findViewById(id);
      if (otaBleAddrId == null) {
        break missingId;
      }

      id = R.id.ota_bytes_id;
      EditText otaBytesId = rootView.findViewById(id);
      if (otaBytesId == null) {
        break missingId;
      }

      id = R.id.ota_file_path_id;
      // A TextView variable also accepts an EditText or other TextView subclass with this id, so
      // that kind of type change would pass unnoticed.
      TextView otaFilePathId = rootView.findViewById(id);
      if (otaFilePathId == null) {
        break missingId;
      }

      id = R.id.ota_mode_id;
      CheckBox otaModeId = rootView.findViewById(id);
      if (otaModeId == null) {
        break missingId;
      }

      id = R.id.ota_operation_log_id;
      EditText otaOperationLogId = rootView.findViewById(id);
      if (otaOperationLogId == null) {
        break missingId;
      }

      id = R.id.ota_package_id;
      EditText otaPackageId = rootView.findViewById(id);
      if (otaPackageId == null) {
        break missingId;
      }

      id = R.id.ota_progressBar_id;
      // Must be a ProgressBar or subclass; a view of another type under this id fails at the
      // assignment.
      ProgressBar otaProgressBarId = rootView.findViewById(id);
      if (otaProgressBarId == null) {
        break missingId;
      }

      id = R.id.ota_speed_id;
      TextView otaSpeedId = rootView.findViewById(id);
      if (otaSpeedId == null) {
        break missingId;
      }

      id = R.id.ota_statistics_id;
      EditText otaStatisticsId = rootView.findViewById(id);
      if (otaStatisticsId == null) {
        break missingId;
      }

      id = R.id.ota_status_id;
      EditText otaStatusId = rootView.findViewById(id);
      if (otaStatusId == null) {
        break missingId;
      }

      id = R.id.ota_time_id;
      EditText otaTimeId = rootView.findViewById(id);
      if (otaTimeId == null) {
        break missingId;
      }

      id = R.id.progress_ll;
      // Found by id inside the root, so it cannot be the root itself unless the root carries this
      // id.
      LinearLayout progressLl = rootView.findViewById(id);
      if (progressLl == null) {
        break missingId;
      }

      // Casting rootView requires the layout's top element to be a LinearLayout; otherwise
      // ClassCastException is thrown even after all seventeen lookups pass.
      return new ActivityGattOverEdrBinding((LinearLayout) rootView, InterruptOtaId, bleOtaCancelId,
          bleOtaId, gattStatusId, getCountId, otaBleAddrId, otaBytesId, otaFilePathId, otaModeId,
          otaOperationLogId, otaPackageId, otaProgressBarId, otaSpeedId, otaStatisticsId,
          otaStatusId, otaTimeId, progressLl);
    }
    // id holds the last value tried, which is the view that was absent, and is turned into its
    // package:id/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
