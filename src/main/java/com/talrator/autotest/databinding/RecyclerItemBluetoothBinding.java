/*
 * Holds typed references to the views of one recycler_item_bluetooth row. Either inflate overload
 * creates the row from the layout resource and hands its root to bind. bind looks up the signal
 * image and two text views by ID and reuses the root itself as the layout field. It returns a
 * binding whose fields never change afterwards.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;

public final class RecyclerItemBluetoothBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView imgSignal;

  /**
   * This refers to the same FrameLayout object as the root, because bind assigns the root to it
   * instead of looking it up by ID.
   */
  @NonNull
  public final FrameLayout layout;

  @NonNull
  public final TextView txtLinkTips;

  @NonNull
  public final TextView txtWifiName;

  private RecyclerItemBluetoothBinding(@NonNull FrameLayout rootView, @NonNull ImageView imgSignal,
      @NonNull FrameLayout layout, @NonNull TextView txtLinkTips, @NonNull TextView txtWifiName) {
    this.rootView = rootView;
    this.imgSignal = imgSignal;
    this.layout = layout;
    this.txtLinkTips = txtLinkTips;
    this.txtWifiName = txtWifiName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerItemBluetoothBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerItemBluetoothBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.recycler_item_bluetooth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerItemBluetoothBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in order. The first one that returns null breaks out here with id holding
    // that view's ID, and the later lookups are skipped.
    missingId: {
      id = R.id.img_signal;
      ImageView imgSignal = rootView.findViewById(id);
      if (imgSignal == null) {
        break missingId;
      }

      FrameLayout layout = (FrameLayout) rootView;

      id = R.id.txt_link_tips;
      TextView txtLinkTips = rootView.findViewById(id);
      if (txtLinkTips == null) {
        break missingId;
      }

      id = R.id.txt_wifi_name;
      TextView txtWifiName = rootView.findViewById(id);
      if (txtWifiName == null) {
        break missingId;
      }

      return new RecyclerItemBluetoothBinding((FrameLayout) rootView, imgSignal, layout,
          txtLinkTips, txtWifiName);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
