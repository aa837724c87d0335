/*
 * Wraps the activity_opreation_log layout: a LinearLayout root with thirteen buttons, a ListView
 * and a TextView. Both inflate overloads create the tree and call bind. bind checks the fifteen
 * children one by one and throws on the first id it cannot find. The resulting fields are final,
 * so one binding always refers to the same views.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;

public final class ActivityOpreationLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button allLogId;

  @NonNull
  public final Button batteryLogId;

  @NonNull
  public final Button btConnectLogId;

  @NonNull
  public final Button btDisconnectLogId;

  @NonNull
  public final Button clearLogId;

  @NonNull
  public final Button devnameLogId;

  @NonNull
  public final Button eqLogId;

  @NonNull
  public final Button gattLogId;

  @NonNull
  public final ListView listLogId;

  @NonNull
  public final Button musicLogId;

  @NonNull
  public final Button otaLogId;

  @NonNull
  public final Button stereoLogId;

  @NonNull
  public final TextView tipViewId;

  @NonNull
  public final Button toneLogId;

  @NonNull
  public final Button versionLogId;

  /**
   * This constructor is private, so the fifteen view fields are set only by bind after each lookup
   * has returned a non-null view.
   */
  private ActivityOpreationLogBinding(@NonNull LinearLayout rootView, @NonNull Button allLogId,
      @NonNull Button batteryLogId, @NonNull Button btConnectLogId,
      @NonNull Button btDisconnectLogId, @NonNull Button clearLogId, @NonNull Button devnameLogId,
      @NonNull Button eqLogId, @NonNull Button gattLogId, @NonNull ListView listLogId,
      @NonNull Button musicLogId, @NonNull Button otaLogId, @NonNull Button stereoLogId,
      @NonNull TextView tipViewId, @NonNull Button toneLogId, @NonNull Button versionLogId) {
    this.rootView = rootView;
    this.allLogId = allLogId;
    this.batteryLogId = batteryLogId;
    this.btConnectLogId = btConnectLogId;
    this.btDisconnectLogId = btDisconnectLogId;
    this.clearLogId = clearLogId;
    this.devnameLogId = devnameLogId;
    this.eqLogId = eqLogId;
    this.gattLogId = gattLogId;
    this.listLogId = listLogId;
    this.musicLogId = musicLogId;
    this.otaLogId = otaLogId;
    this.stereoLogId = stereoLogId;
    this.tipViewId = tipViewId;
    this.toneLogId = toneLogId;
    this.versionLogId = versionLogId;
  }

  /**
   * getRoot returns the LinearLayout itself, so callers can use LinearLayout methods without a
   * cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOpreationLogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given here, so the root is neither attached nor given container LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOpreationLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout parameters; attaching happens in the addView
    // below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_opreation_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOpreationLogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump straight to the throw. Because id is declared
    // outside the block, it keeps the value of that failed lookup.
    missingId: {
      id = R.id.all_log_id;
      // The assignment casts the found view, so a view with this id that is not a Button throws
      // ClassCastException instead of giving null.
      Button allLogId = rootView.findViewById(id);
      if (allLogId == null) {
        break missingId;
      }

      id = R.id.battery_log_id;
      Button batteryLogId = rootView.findViewById(id);
      if (batteryLogId == null) {
        break missingId;
      }

      id = R.id.bt_connect_log_id;
      Button btConnectLogId = rootView.findViewById(id);
      if (btConnectLogId == null) {
        break missingId;
      }

      id = R.id.bt_disconnect_log_id;
      Button btDisconnectLogId = rootView.findViewById(id);
      if (btDisconnectLogId == null) {
        break missingId;
      }

      id = R.id.clear_log_id;
      Button clearLogId = rootView.findViewById(id);
      if (clearLogId == null) {
        break missingId;
      }

      id = R.id.devname_log_id;
      Button devnameLogId = rootView.findViewById(id);
      if (devnameLogId == null) {
        break missingId;
      }

      id = R.id.eq_log_id;
      Button eqLogId = rootView.findViewById(id);
      if (eqLogId == null) {
        break missingId;
      }

      id = R.id.gatt_log_id;
      Button gattLogId = rootView.findViewById(id);
      if (gattLogId == null) {
        break missingId;
      }

      id = R.id.list_log_id;
      ListView listLogId = rootView.findViewById(id);
      if (listLogId == null) {
        break missingId;
      }

      id = R.id.music_log_id;
      Button musicLogId = rootView.findViewById(id);
      if (musicLogId == null) {
        break missingId;
      }

      id = R.id.ota_log_id;
      Button otaLogId = rootView.findViewById(id);
      if (otaLogId == null) {
        break missingId;
      }

      id = R.id.stereo_log_id;
      Button stereoLogId = rootView.findViewById(id);
      if (stereoLogId == null) {
        break missingId;
      }

      // ActivityHciBinding also looks up tip_view_id, but each binding searches only its own root,
      // so the shared id does not clash between the two layouts.
      id = R.id.tip_view_id;
      TextView tipViewId = rootView.findViewById(id);
      if (tipViewId == null) {
        break missingId;
      }

      id = R.id.tone_log_id;
      Button toneLogId = rootView.findViewById(id);
      if (toneLogId == null) {
        break missingId;
      }

      id = R.id.version_log_id;
      Button versionLogId = rootView.findViewById(id);
      if (versionLogId == null) {
        break missingId;
      }

      // The arguments must follow the constructor's parameter order. Thirteen are Buttons, so a
      // swap would compile but wire the wrong button to a field. The cast needs a LinearLayout
      // root.
      return new ActivityOpreationLogBinding((LinearLayout) rootView, allLogId, batteryLogId,
          btConnectLogId, btDisconnectLogId, clearLogId, devnameLogId, eqLogId, gattLogId,
          listLogId, musicLogId, otaLogId, stereoLogId, tipViewId, toneLogId, versionLogId);
    }
    // For example a missing clear_log_id gives "Missing required view with ID:
    // com.talrator.autotest:id/clear_log_id".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
