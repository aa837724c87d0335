/*
 * Collects the seventeen child views of the activity_btv_connect layout behind one object: text
 * fields for address, status, MAC, scan period and SDP UUID text, six buttons, a switch with its
 * label, and two RecyclerViews with tip labels. inflate produces the tree and passes its root to
 * bind; bind resolves each ID in turn against that root and returns the populated object, or stops
 * at the first absent ID and throws. This class sets no listeners, adapters or values on the views
 * it exposes.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;

/**
 * The constructor is private, so bind is the only way to get an instance and its checks always
 * precede construction.
 */
public final class ActivityBtvConnectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText btAddressId;

  @NonNull
  public final Button btConnId;

  @NonNull
  public final Button btDisconnId;

  @NonNull
  public final Button btGattId;

  @NonNull
  public final Button btRemoveId;

  @NonNull
  public final Button btSearchId;

  @NonNull
  public final EditText btStatusId;

  @NonNull
  public final EditText macAddrTv;

  @NonNull
  public final RecyclerView recyclerViewPaired;

  @NonNull
  public final RecyclerView recyclerViewUse;

  @NonNull
  public final EditText scanPeriodId;

  @NonNull
  public final Button sdpUuid;

  @NonNull
  public final EditText sdpUuidText;

  /**
   * This is the framework android.widget.Switch, so the view under sw_bluetooth must be that class
   * or a subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final Switch swBluetooth;

  @NonNull
  public final TextView tvBluetooth;

  @NonNull
  public final TextView tvPairedDeviceTip;

  @NonNull
  public final TextView tvUseDeviceTip;

  /**
   * Eighteen parameters, the root plus each child in bind's lookup order; adding a view to the
   * layout means extending the fields, this signature and bind together.
   */
  private ActivityBtvConnectBinding(@NonNull LinearLayout rootView, @NonNull EditText btAddressId,
      @NonNull Button btConnId, @NonNull Button btDisconnId, @NonNull Button btGattId,
      @NonNull Button btRemoveId, @NonNull Button btSearchId, @NonNull EditText btStatusId,
      @NonNull EditText macAddrTv, @NonNull RecyclerView recyclerViewPaired,
      @NonNull RecyclerView recyclerViewUse, @NonNull EditText scanPeriodId, @NonNull Button sdpUuid,
      @NonNull EditText sdpUuidText, @NonNull Switch swBluetooth, @NonNull TextView tvBluetooth,
      @NonNull TextView tvPairedDeviceTip, @NonNull TextView tvUseDeviceTip) {
    this.rootView = rootView;
    this.btAddressId = btAddressId;
    this.btConnId = btConnId;
    this.btDisconnId = btDisconnId;
    this.btGattId = btGattId;
    this.btRemoveId = btRemoveId;
    this.btSearchId = btSearchId;
    this.btStatusId = btStatusId;
    this.macAddrTv = macAddrTv;
    this.recyclerViewPaired = recyclerViewPaired;
    this.recyclerViewUse = recyclerViewUse;
    this.scanPeriodId = scanPeriodId;
    this.sdpUuid = sdpUuid;
    this.sdpUuidText = sdpUuidText;
    this.swBluetooth = swBluetooth;
    this.tvBluetooth = tvBluetooth;
    this.tvPairedDeviceTip = tvPairedDeviceTip;
    this.tvUseDeviceTip = tvUseDeviceTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBtvConnectBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attachment, so the caller places the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBtvConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout's own root; with true the inflater would return parent
    // instead and bind would search from that view.
    View root = inflater.inflate(R.layout.activity_btv_connect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBtvConnectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes id before its lookup, so at a break id is the first missing ID; with
    // sdp_uuid absent, eleven lookups succeed, the twelfth breaks, and later IDs are never
    // checked.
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

      id = R.id.bt_gatt_id;
      Button btGattId = rootView.findViewById(id);
      if (btGattId == null) {
        break missingId;
      }

      id = R.id.bt_remove_id;
      Button btRemoveId = rootView.findViewById(id);
      if (btRemoveId == null) {
        break missingId;
      }

      id = R.id.bt_search_id;
      Button btSearchId = rootView.findViewById(id);
      if (btSearchId == null) {
        break missingId;
      }

      id = R.id.bt_status_id;
      EditText btStatusId = rootView.findViewById(id);
      if (btStatusId == null) {
        break missingId;
      }

      id = R.id.mac_addr_tv;
      EditText macAddrTv = rootView.findViewById(id);
      if (macAddrTv == null) {
        break missingId;
      }

      id = R.id.recycler_view_paired;
      RecyclerView recyclerViewPaired = rootView.findViewById(id);
      if (recyclerViewPaired == null) {
        break missingId;
      }

      id = R.id.recycler_view_use;
      RecyclerView recyclerViewUse = rootView.findViewById(id);
      if (recyclerViewUse == null) {
        break missingId;
      }

      id = R.id.scan_period_id;
      // The scan period field is an EditText, so its value reaches callers as text; this class
      // does no parsing or range check.
      EditText scanPeriodId = rootView.findViewById(id);
      if (scanPeriodId == null) {
        break missingId;
      }

      id = R.id.sdp_uuid;
      Button sdpUuid = rootView.findViewById(id);
      if (sdpUuid == null) {
        break missingId;
      }

      id = R.id.sdp_uuid_text;
      EditText sdpUuidText = rootView.findViewById(id);
      if (sdpUuidText == null) {
        break missingId;
      }

      id = R.id.sw_bluetooth;
      Switch swBluetooth = rootView.findViewById(id);
      if (swBluetooth == null) {
        break missingId;
      }

      id = R.id.tv_bluetooth;
      TextView tvBluetooth = rootView.findViewById(id);
      if (tvBluetooth == null) {
        break missingId;
      }

      id = R.id.tv_paired_device_tip;
      TextView tvPairedDeviceTip = rootView.findViewById(id);
      if (tvPairedDeviceTip == null) {
        break missingId;
      }

      id = R.id.tv_use_device_tip;
      TextView tvUseDeviceTip = rootView.findViewById(id);
      if (tvUseDeviceTip == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups returned non-null views; the cast requires the
      // root to be a LinearLayout.
      return new ActivityBtvConnectBinding((LinearLayout) rootView, btAddressId, btConnId,
          btDisconnId, btGattId, btRemoveId, btSearchId, btStatusId, macAddrTv, recyclerViewPaired,
          recyclerViewUse, scanPeriodId, sdpUuid, sdpUuidText, swBluetooth, tvBluetooth,
          tvPairedDeviceTip, tvUseDeviceTip);
    }
    // getResourceName gives the package-qualified entry name, so the message identifies the ID by
    // name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
