/*
 * Gives typed access to the activity_bt_test_connect layout: address, status and MAC-address text
 * fields, connect and disconnect buttons, and two RecyclerViews each with a tip label. Callers get
 * an instance through inflate, which creates the tree and forwards its root, or through bind on an
 * existing root. bind walks nine IDs in a fixed order, stops at the first that findViewById cannot
 * resolve, and builds the object only when all nine are present.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;

/**
 * Fields are final and set only in the constructor, so each instance refers to one inflated tree
 * for its whole life.
 */
public final class ActivityBtTestConnectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText btAddressId;

  @NonNull
  public final Button btConnId;

  @NonNull
  public final Button btDisconnId;

  @NonNull
  public final EditText btStatusId;

  @NonNull
  public final EditText macAddrTv;

  @NonNull
  public final RecyclerView recyclerViewPaired;

  @NonNull
  public final RecyclerView recyclerViewUse;

  @NonNull
  public final TextView tvPairedDeviceTip;

  @NonNull
  public final TextView tvUseDeviceTip;

  private ActivityBtTestConnectBinding(@NonNull LinearLayout rootView,
      @NonNull EditText btAddressId, @NonNull Button btConnId, @NonNull Button btDisconnId,
      @NonNull EditText btStatusId, @NonNull EditText macAddrTv,
      @NonNull RecyclerView recyclerViewPaired, @NonNull RecyclerView recyclerViewUse,
      @NonNull TextView tvPairedDeviceTip, @NonNull TextView tvUseDeviceTip) {
    this.rootView = rootView;
    this.btAddressId = btAddressId;
    this.btConnId = btConnId;
    this.btDisconnId = btDisconnId;
    this.btStatusId = btStatusId;
    this.macAddrTv = macAddrTv;
    this.recyclerViewPaired = recyclerViewPaired;
    this.recyclerViewUse = recyclerViewUse;
    this.tvPairedDeviceTip = tvPairedDeviceTip;
    this.tvUseDeviceTip = tvUseDeviceTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBtTestConnectBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater creates no layout params from the root's layout attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBtTestConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed to the inflater and attachment is applied by addView below; requesting
    // attachment with a null parent fails there with NullPointerException.
    View root = inflater.inflate(R.layout.activity_bt_test_connect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBtTestConnectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before each lookup so that, on a break, it names the missing view; with
    // recycler_view_use absent, for instance, the first six lookups succeed and the seventh
    // breaks.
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
      // The RecyclerViews are only located here; this class sets no adapter or layout manager on
      // them.
      RecyclerView recyclerViewPaired = rootView.findViewById(id);
      if (recyclerViewPaired == null) {
        break missingId;
      }

      id = R.id.recycler_view_use;
      RecyclerView recyclerViewUse = rootView.findViewById(id);
      if (recyclerViewUse == null) {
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

      // Arguments follow the constructor's parameter order, which matches the lookup order above.
      return new ActivityBtTestConnectBinding((LinearLayout) rootView, btAddressId, btConnId,
          btDisconnId, btStatusId, macAddrTv, recyclerViewPaired, recyclerViewUse,
          tvPairedDeviceTip, tvUseDeviceTip);
    }
    // Reached only through a break, since the block itself ends in a return.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
