/*
 * Binds the activity_tone layout. inflate builds the tree and passes the root to bind, which finds
 * five child views by ID, one of them a Switch, and wraps them with the LinearLayout root in an
 * immutable holder. If any of the five is absent, bind throws NullPointerException naming the
 * first one in lookup order, so callers never receive a binding with a null field.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;

public final class ActivityToneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText btAddressId;

  @NonNull
  public final EditText gattStatusId;

  @NonNull
  public final Switch setToneId;

  @NonNull
  public final EditText stereoOperationLogId;

  @NonNull
  public final EditText stereoResultId;

  private ActivityToneBinding(@NonNull LinearLayout rootView, @NonNull EditText btAddressId,
      @NonNull EditText gattStatusId, @NonNull Switch setToneId,
      @NonNull EditText stereoOperationLogId, @NonNull EditText stereoResultId) {
    this.rootView = rootView;
    this.btAddressId = btAddressId;
    this.gattStatusId = gattStatusId;
    this.setToneId = setToneId;
    this.stereoOperationLogId = stereoOperationLogId;
    this.stereoResultId = stereoResultId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityToneBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment, so the caller must add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityToneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the inflated root rather than the parent.
    // Attachment is done separately, which requires a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_tone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityToneBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first view that is missing.
    int id;
    // Lookups run in a fixed order. If both set_tone_id and stereo_result_id are absent, only
    // set_tone_id is reported, because the break happens at the third check.
    missingId: {
      id = R.id.bt_address_id;
      EditText btAddressId = rootView.findViewById(id);
      if (btAddressId == null) {
        break missingId;
      }

      id = R.id.gatt_status_id;
      EditText gattStatusId = rootView.findViewById(id);
      if (gattStatusId == null) {
        break missingId;
      }

      id = R.id.set_tone_id;
      // A view found under set_tone_id that is not a Switch fails the cast on assignment with
      // ClassCastException, instead of taking the missing-view path.
      Switch setToneId = rootView.findViewById(id);
      if (setToneId == null) {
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

      return new ActivityToneBinding((LinearLayout) rootView, btAddressId, gattStatusId, setToneId,
          stereoOperationLogId, stereoResultId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
