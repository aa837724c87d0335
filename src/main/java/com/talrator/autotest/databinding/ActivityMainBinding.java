/*
 * Turns the activity_main layout into one object with direct references to its ScrollView root,
 * one LinearLayout container and twenty-six buttons. Either inflate overload ends in bind. bind
 * resolves every child id against the root and throws on the first one it cannot find. Callers
 * then reach the views through the public fields and getRoot, which stay fixed for the life of the
 * object.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * This field is private and reachable only through getRoot, which returns it typed as a
   * ScrollView rather than a plain View.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button appLogId;

  @NonNull
  public final Button bleBatteryId;

  @NonNull
  public final Button bleDevnameId;

  @NonNull
  public final Button bleEqId;

  @NonNull
  public final Button bleOtaId;

  @NonNull
  public final Button bleScanId;

  @NonNull
  public final Button bleStereoId;

  @NonNull
  public final Button bleTestId;

  @NonNull
  public final Button bleToneId;

  @NonNull
  public final Button bleVersionId;

  /**
   * This is the only child held here that is not a Button, and bind requires it to be a
   * LinearLayout.
   */
  @NonNull
  public final LinearLayout btStatusContainer;

  @NonNull
  public final Button btTestId;

  @NonNull
  public final Button gattBatteryId;

  @NonNull
  public final Button gattDevnameId;

  @NonNull
  public final Button gattEqId;

  @NonNull
  public final Button gattOtaId;

  @NonNull
  public final Button gattScanId;

  @NonNull
  public final Button gattStereoId;

  @NonNull
  public final Button gattTestId;

  @NonNull
  public final Button gattToneId;

  @NonNull
  public final Button gattVersionId;

  @NonNull
  public final Button hciBtnId;

  @NonNull
  public final Button musicButtonId;

  @NonNull
  public final Button musicFileId;

  @NonNull
  public final Button otaFileId;

  @NonNull
  public final Button privacyAgreementId;

  @NonNull
  public final Button wifiBtnId;

  /**
   * Instances come only from bind, which has already checked all twenty-seven children, so none of
   * these fields can be null.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button appLogId,
      @NonNull Button bleBatteryId, @NonNull Button bleDevnameId, @NonNull Button bleEqId,
      @NonNull Button bleOtaId, @NonNull Button bleScanId, @NonNull Button bleStereoId,
      @NonNull Button bleTestId, @NonNull Button bleToneId, @NonNull Button bleVersionId,
      @NonNull LinearLayout btStatusContainer, @NonNull Button btTestId,
      @NonNull Button gattBatteryId, @NonNull Button gattDevnameId, @NonNull Button gattEqId,
      @NonNull Button gattOtaId, @NonNull Button gattScanId, @NonNull Button gattStereoId,
      @NonNull Button gattTestId, @NonNull Button gattToneId, @NonNull Button gattVersionId,
      @NonNull Button hciBtnId, @NonNull Button musicButtonId, @NonNull Button musicFileId,
      @NonNull Button otaFileId, @NonNull Button privacyAgreementId, @NonNull Button wifiBtnId) {
    this.rootView = rootView;
    this.appLogId = appLogId;
    this.bleBatteryId = bleBatteryId;
    this.bleDevnameId = bleDevnameId;
    this.bleEqId = bleEqId;
    this.bleOtaId = bleOtaId;
    this.bleScanId = bleScanId;
    this.bleStereoId = bleStereoId;
    this.bleTestId = bleTestId;
    this.bleToneId = bleToneId;
    this.bleVersionId = bleVersionId;
    this.btStatusContainer = btStatusContainer;
    this.btTestId = btTestId;
    this.gattBatteryId = gattBatteryId;
    this.gattDevnameId = gattDevnameId;
    this.gattEqId = gattEqId;
    this.gattOtaId = gattOtaId;
    this.gattScanId = gattScanId;
    this.gattStereoId = gattStereoId;
    this.gattTestId = gattTestId;
    this.gattToneId = gattToneId;
    this.gattVersionId = gattVersionId;
    this.hciBtnId = hciBtnId;
    this.musicButtonId = musicButtonId;
    this.musicFileId = musicFileId;
    this.otaFileId = otaFileId;
    this.privacyAgreementId = privacyAgreementId;
    this.wifiBtnId = wifiBtnId;
  }

  /**
   * This overrides the ViewBinding method with a narrower return type, so callers get the
   * ScrollView without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no LayoutParams from a container, so its root-level layout
    // attributes are not applied, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when attachToParent is true, so the parent is used only to build layout
    // parameters; the explicit addView below does the attaching and needs a non-null parent, or it
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so a missing child throws after the root is already
    // inside the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this labeled block skips the return and falls through to the throw. id is
    // declared outside the block so that it still holds the id of the lookup that failed.
    missingId: {
      // Lookups run top to bottom, so a layout missing both app_log_id and wifi_btn_id reports
      // only app_log_id.
      id = R.id.app_log_id;
      // findViewById searches rootView and its descendants. The assignment also casts the result,
      // so a view with this id that is not a Button throws ClassCastException rather than giving
      // null.
      Button appLogId = rootView.findViewById(id);
      if (appLogId == null) {
        break missingId;
      }

      id = R.id.ble_battery_id;
      Button bleBatteryId = rootView.findViewById(id);
      if (bleBatteryId == null) {
        break missingId;
      }

      id = R.id.ble_devname_id;
      Button bleDevnameId = rootView.findViewById(id);
      if (bleDevnameId == null) {
        break missingId;
      }

      id = R.id.ble_eq_id;
      Button bleEqId = rootView.findViewById(id);
      if (bleEqId == null) {
        break missingId;
      }

      id = R.id.ble_ota_id;
      Button bleOtaId = rootView.findViewById(id);
      if (bleOtaId == null) {
        break missingId;
      }

      id = R.id.ble_scan_id;
      Button bleScanId = rootView.findViewById(id);
      if (bleScanId == null) {
        break missingId;
      }

      id = R.id.ble_stereo_id;
      Button bleStereoId = rootView.findViewById(id);
      if (bleStereoId == null) {
        break missingId;
      }

      id = R.id.ble_test_id;
      Button bleTestId = rootView.findViewById(id);
      if (bleTestId == null) {
        break missingId;
      }

      id = R.id.ble_tone_id;
      Button bleToneId = rootView.findViewById(id);
      if (bleToneId == null) {
        break missingId;
      }

      id = R.id.ble_version_id;
      Button bleVersionId = rootView.findViewById(id);
      if (bleVersionId == null) {
        break missingId;
      }

      // Unlike its neighbours, this lookup expects a LinearLayout, so the container's type in the
      // layout and the type used here and in the field must agree.
      id = R.id.bt_status_container;
      LinearLayout btStatusContainer = rootView.findViewById(id);
      if (btStatusContainer == null) {
        break missingId;
      }

      id = R.id.bt_test_id;
      Button btTestId = rootView.findViewById(id);
      if (btTestId == null) {
        break missingId;
      }

      id = R.id.gatt_battery_id;
      Button gattBatteryId = rootView.findViewById(id);
      if (gattBatteryId == null) {
        break missingId;
      }

      id = R.id.gatt_devname_id;
      Button gattDevnameId = rootView.findViewById(id);
      if (gattDevnameId == null) {
        break missingId;
      }

      id = R.id.gatt_eq_id;
      Button gattEqId = rootView.findViewById(id);
      if (gattEqId == null) {
        break missingId;
      }

      id = R.id.gatt_ota_id;
      Button gattOtaId = rootView.findViewById(id);
      if (gattOtaId == null) {
        break missingId;
      }

      id = R.id.gatt_scan_id;
      Button gattScanId = rootView.findViewById(id);
      if (gattScanId == null) {
        break missingId;
      }

      id = R.id.gatt_stereo_id;
      Button gattStereoId = rootView.findViewById(id);
      if (gattStereoId == null) {
        break missingId;
      }

      id = R.id.gatt_test_id;
      Button gattTestId = rootView.findViewById(id);
      if (gattTestId == null) {
        break missingId;
      }

      id = R.id.gatt_tone_id;
      Button gattToneId = rootView.findViewById(id);
      if (gattToneId == null) {
        break missingId;
      }

      id = R.id.gatt_version_id;
      Button gattVersionId = rootView.findViewById(id);
      if (gattVersionId == null) {
        break missingId;
      }

      id = R.id.hci_btn_id;
      Button hciBtnId = rootView.findViewById(id);
      if (hciBtnId == null) {
        break missingId;
      }

      id = R.id.music_button_id;
      Button musicButtonId = rootView.findViewById(id);
      if (musicButtonId == null) {
        break missingId;
      }

      id = R.id.music_file_id;
      Button musicFileId = rootView.findViewById(id);
      if (musicFileId == null) {
        break missingId;
      }

      id = R.id.ota_file_id;
      Button otaFileId = rootView.findViewById(id);
      if (otaFileId == null) {
        break missingId;
      }

      id = R.id.privacy_agreement_id;
      Button privacyAgreementId = rootView.findViewById(id);
      if (privacyAgreementId == null) {
        break missingId;
      }

      id = R.id.wifi_btn_id;
      Button wifiBtnId = rootView.findViewById(id);
      if (wifiBtnId == null) {
        break missingId;
      }

      // The arguments must follow the constructor's parameter order exactly. Most are Buttons, so
      // a swap would still compile but store a button in the wrong field. The cast requires a
      // ScrollView root.
      return new ActivityMainBinding((ScrollView) rootView, appLogId, bleBatteryId, bleDevnameId,
          bleEqId, bleOtaId, bleScanId, bleStereoId, bleTestId, bleToneId, bleVersionId,
          btStatusContainer, btTestId, gattBatteryId, gattDevnameId, gattEqId, gattOtaId, gattScanId,
          gattStereoId, gattTestId, gattToneId, gattVersionId, hciBtnId, musicButtonId, musicFileId,
          otaFileId, privacyAgreementId, wifiBtnId);
    }
    // getResourceName gives the full name, for example "com.talrator.autotest:id/wifi_btn_id", so
    // the message shows which id is absent from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
