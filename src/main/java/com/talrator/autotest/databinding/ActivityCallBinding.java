/*
 * Binds the activity_call layout to an object exposing a number entry field, an operation-log
 * field and a press button. inflate builds the LinearLayout tree and hands the root to bind, which
 * finds the three children by ID and throws a NullPointerException naming the first one it cannot
 * find.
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

public final class ActivityCallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText callNumberEt;

  @NonNull
  public final EditText callOperationLogId;

  @NonNull
  public final Button pressBtn;

  /**
   * Only bind calls this, after every lookup has succeeded, so no field is ever null.
   */
  private ActivityCallBinding(@NonNull LinearLayout rootView, @NonNull EditText callNumberEt,
      @NonNull EditText callOperationLogId, @NonNull Button pressBtn) {
    this.rootView = rootView;
    this.callNumberEt = callNumberEt;
    this.callOperationLogId = callOperationLogId;
    this.pressBtn = pressBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is added to parent only when attachToParent is true, which then requires parent to
    // be non-null.
    View root = inflater.inflate(R.layout.activity_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With press_btn missing, the first two lookups succeed, id is left at press_btn, and the
    // message names it.
    missingId: {
      id = R.id.call_number_et;
      EditText callNumberEt = rootView.findViewById(id);
      if (callNumberEt == null) {
        break missingId;
      }

      id = R.id.call_operation_log_id;
      EditText callOperationLogId = rootView.findViewById(id);
      if (callOperationLogId == null) {
        break missingId;
      }

      id = R.id.press_btn;
      Button pressBtn = rootView.findViewById(id);
      if (pressBtn == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException.
      return new ActivityCallBinding((LinearLayout) rootView, callNumberEt, callOperationLogId,
          pressBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
