/*
 * Turns the activity_hci layout into one object holding its LinearLayout root, one button, one
 * list view and two text views. Both inflate overloads build the view tree and then call bind.
 * bind looks up each required child by id in a fixed order and throws on the first one it cannot
 * find. Once built, the fields never change.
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

public final class ActivityHciBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button getHciId;

  @NonNull
  public final ListView hciListView;

  @NonNull
  public final TextView hciTitleId;

  @NonNull
  public final TextView tipViewId;

  /**
   * This constructor is private, so bind is the only way to create an instance, and every field is
   * non-null because bind checked each view first.
   */
  private ActivityHciBinding(@NonNull LinearLayout rootView, @NonNull Button getHciId,
      @NonNull ListView hciListView, @NonNull TextView hciTitleId, @NonNull TextView tipViewId) {
    this.rootView = rootView;
    this.getHciId = getHciId;
    this.hciListView = hciListView;
    this.hciTitleId = hciTitleId;
    this.tipViewId = tipViewId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHciBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHciBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so the parent only supplies layout parameters and the
    // addView below does any attaching; attachToParent true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_hci, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHciBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.get_hci_id;
      Button getHciId = rootView.findViewById(id);
      if (getHciId == null) {
        break missingId;
      }

      id = R.id.hci_listView;
      ListView hciListView = rootView.findViewById(id);
      if (hciListView == null) {
        break missingId;
      }

      id = R.id.hci_title_id;
      TextView hciTitleId = rootView.findViewById(id);
      if (hciTitleId == null) {
        break missingId;
      }

      id = R.id.tip_view_id;
      TextView tipViewId = rootView.findViewById(id);
      if (tipViewId == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityHciBinding((LinearLayout) rootView, getHciId, hciListView, hciTitleId,
          tipViewId);
    }
    // Lookups stop at the first null, so id names only that one view even when several are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
