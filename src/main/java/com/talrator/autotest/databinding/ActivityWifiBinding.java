/*
 * Binds the activity_wifi layout, giving typed access to a ListView, three Buttons, three
 * EditTexts and a Switch under a LinearLayout root. Either inflate overload produces the view tree
 * and delegates to bind. bind resolves the eight views by ID in field order and only then
 * constructs the holder, so every public field is non-null once construction succeeds. A missing
 * view ends bind with NullPointerException carrying the resource name of the first absent ID.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;

public final class ActivityWifiBinding implements ViewBinding {
  /**
   * Private, so callers reach the root only through getRoot, which returns it typed as
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView listWifiId;

  @NonNull
  public final Button wifiConnectBtn;

  @NonNull
  public final Button wifiDisconnectBtn;

  @NonNull
  public final EditText wifiNameId;

  @NonNull
  public final EditText wifiPasswordId;

  @NonNull
  public final Button wifiRefreshId;

  @NonNull
  public final EditText wifiStatusId;

  @NonNull
  public final Switch wifiSwitchId;

  private ActivityWifiBinding(@NonNull LinearLayout rootView, @NonNull ListView listWifiId,
      @NonNull Button wifiConnectBtn, @NonNull Button wifiDisconnectBtn,
      @NonNull EditText wifiNameId, @NonNull EditText wifiPasswordId, @NonNull Button wifiRefreshId,
      @NonNull EditText wifiStatusId, @NonNull Switch wifiSwitchId) {
    this.rootView = rootView;
    this.listWifiId = listWifiId;
    this.wifiConnectBtn = wifiConnectBtn;
    this.wifiDisconnectBtn = wifiDisconnectBtn;
    this.wifiNameId = wifiNameId;
    this.wifiPasswordId = wifiPasswordId;
    this.wifiRefreshId = wifiRefreshId;
    this.wifiStatusId = wifiStatusId;
    this.wifiSwitchId = wifiSwitchId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWifiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWifiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only lends its layout parameters during inflation. Inflating with
    // attach set to true would make the inflater return the parent, which bind could not treat as
    // this layout's root.
    View root = inflater.inflate(R.layout.activity_wifi, parent, false);
    if (attachToParent) {
      // Precondition: attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWifiBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first view that is missing.
    int id;
    // Example: a layout lacking wifi_refresh_id passes the first five lookups, leaves id at
    // R.id.wifi_refresh_id and reports that name. The later status and switch lookups never run.
    missingId: {
      id = R.id.list_wifi_id;
      ListView listWifiId = rootView.findViewById(id);
      if (listWifiId == null) {
        break missingId;
      }

      id = R.id.wifi_connect_btn;
      Button wifiConnectBtn = rootView.findViewById(id);
      if (wifiConnectBtn == null) {
        break missingId;
      }

      id = R.id.wifi_disconnect_btn;
      Button wifiDisconnectBtn = rootView.findViewById(id);
      if (wifiDisconnectBtn == null) {
        break missingId;
      }

      id = R.id.wifi_name_id;
      EditText wifiNameId = rootView.findViewById(id);
      if (wifiNameId == null) {
        break missingId;
      }

      id = R.id.wifi_password_id;
      EditText wifiPasswordId = rootView.findViewById(id);
      if (wifiPasswordId == null) {
        break missingId;
      }

      id = R.id.wifi_refresh_id;
      Button wifiRefreshId = rootView.findViewById(id);
      if (wifiRefreshId == null) {
        break missingId;
      }

      id = R.id.wifi_status_id;
      EditText wifiStatusId = rootView.findViewById(id);
      if (wifiStatusId == null) {
        break missingId;
      }

      id = R.id.wifi_switch_id;
      Switch wifiSwitchId = rootView.findViewById(id);
      if (wifiSwitchId == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after all eight lookups succeed, so a root of another type
      // surfaces as ClassCastException rather than as a missing-view error.
      return new ActivityWifiBinding((LinearLayout) rootView, listWifiId, wifiConnectBtn,
          wifiDisconnectBtn, wifiNameId, wifiPasswordId, wifiRefreshId, wifiStatusId, wifiSwitchId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
