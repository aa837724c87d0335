/*
 * Wraps the activity_device_scan_ble layout so callers reach its three buttons, two text fields
 * and list through typed, non-null fields instead of repeated findViewById calls. Both inflate
 * overloads end in bind, and bind checks every required view before the constructor runs, so an
 * instance exists only when all six views were found under the root. A caller inflates (or binds
 * an existing view), hands getRoot() to the screen, then works with the fields.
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

public final class ActivityDeviceScanBleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button bleConnectId;

  @NonNull
  public final Button bleDisconnectId;

  @NonNull
  public final Button bleScanId;

  @NonNull
  public final EditText deviceMacId;

  @NonNull
  public final EditText gattStatusId;

  @NonNull
  public final ListView listBtdevId;

  private ActivityDeviceScanBleBinding(@NonNull LinearLayout rootView,
      @NonNull Button bleConnectId, @NonNull Button bleDisconnectId, @NonNull Button bleScanId,
      @NonNull EditText deviceMacId, @NonNull EditText gattStatusId,
      @NonNull ListView listBtdevId) {
    this.rootView = rootView;
    this.bleConnectId = bleConnectId;
    this.bleDisconnectId = bleDisconnectId;
    this.bleScanId = bleScanId;
    this.deviceMacId = deviceMacId;
    this.gattStatusId = gattStatusId;
    this.listBtdevId = listBtdevId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceScanBleBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflated root gets no layout params from any container, which suits a
    // view later set as an activity's content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceScanBleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here so that inflate returns the layout's own root rather than the
    // parent; attaching is done separately below. The parent is still passed so its layout params
    // apply to the root.
    View root = inflater.inflate(R.layout.activity_device_scan_ble, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, otherwise this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceScanBleBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in field order and stop at the first miss: if ble_scan_id were absent, the two
      // buttons before it are found, id is left holding R.id.ble_scan_id, and only that view is
      // named in the error.
      id = R.id.ble_connect_id;
      Button bleConnectId = rootView.findViewById(id);
      if (bleConnectId == null) {
        break missingId;
      }

      id = R.id.ble_disconnect_id;
      Button bleDisconnectId = rootView.findViewById(id);
      if (bleDisconnectId == null) {
        break missingId;
      }

      id = R.id.ble_scan_id;
      Button bleScanId = rootView.findViewById(id);
      if (bleScanId == null) {
        break missingId;
      }

      id = R.id.device_mac_id;
      EditText deviceMacId = rootView.findViewById(id);
      if (deviceMacId == null) {
        break missingId;
      }

      id = R.id.gatt_status_id;
      EditText gattStatusId = rootView.findViewById(id);
      if (gattStatusId == null) {
        break missingId;
      }

      id = R.id.list_btdev_id;
      ListView listBtdevId = rootView.findViewById(id);
      if (listBtdevId == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityDeviceScanBleBinding((LinearLayout) rootView, bleConnectId,
          bleDisconnectId, bleScanId, deviceMacId, gattStatusId, listBtdevId);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/entry for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
