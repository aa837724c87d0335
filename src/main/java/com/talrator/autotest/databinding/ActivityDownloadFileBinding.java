/*
 * Binds the activity_download_file layout, giving typed access to its six buttons and its list of
 * files. Creation goes inflate, then bind, then the private constructor: bind resolves seven ids
 * in a fixed order, and any absent view aborts with an exception naming that id. Because the
 * fields are final and checked before construction, code holding this object can use every view
 * without null checks.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;

public final class ActivityDownloadFileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button boombox2Id;

  @NonNull
  public final Button charge5Id;

  @NonNull
  public final Button flip5Id;

  @NonNull
  public final Button flip6Id;

  @NonNull
  public final ListView listFileId;

  @NonNull
  public final Button pulse4Id;

  @NonNull
  public final Button xtreme3Id;

  /**
   * Takes views that bind has already found and checked; the root is kept privately and reached
   * through getRoot.
   */
  private ActivityDownloadFileBinding(@NonNull LinearLayout rootView, @NonNull Button boombox2Id,
      @NonNull Button charge5Id, @NonNull Button flip5Id, @NonNull Button flip6Id,
      @NonNull ListView listFileId, @NonNull Button pulse4Id, @NonNull Button xtreme3Id) {
    this.rootView = rootView;
    this.boombox2Id = boombox2Id;
    this.charge5Id = charge5Id;
    this.flip5Id = flip5Id;
    this.flip6Id = flip6Id;
    this.listFileId = listFileId;
    this.pulse4Id = pulse4Id;
    this.xtreme3Id = xtreme3Id;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDownloadFileBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDownloadFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout root itself, which is what bind expects
    // to receive.
    View root = inflater.inflate(R.layout.activity_download_file, parent, false);
    if (attachToParent) {
      // Attaching here means a true flag needs a non-null parent, or this line throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDownloadFileBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // The order below decides which id is reported: if both flip6_id and pulse4_id were missing,
      // flip6_id is checked first, so it alone appears in the message.
      id = R.id.boombox2_id;
      Button boombox2Id = rootView.findViewById(id);
      if (boombox2Id == null) {
        break missingId;
      }

      id = R.id.charge5_id;
      Button charge5Id = rootView.findViewById(id);
      if (charge5Id == null) {
        break missingId;
      }

      id = R.id.flip5_id;
      Button flip5Id = rootView.findViewById(id);
      if (flip5Id == null) {
        break missingId;
      }

      id = R.id.flip6_id;
      Button flip6Id = rootView.findViewById(id);
      if (flip6Id == null) {
        break missingId;
      }

      id = R.id.list_file_id;
      // The list view is checked like the buttons; findViewById searches the whole subtree under
      // rootView, not only its direct children.
      ListView listFileId = rootView.findViewById(id);
      if (listFileId == null) {
        break missingId;
      }

      id = R.id.pulse4_id;
      Button pulse4Id = rootView.findViewById(id);
      if (pulse4Id == null) {
        break missingId;
      }

      id = R.id.xtreme3_id;
      Button xtreme3Id = rootView.findViewById(id);
      if (xtreme3Id == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException, even after
      // every child was found.
      return new ActivityDownloadFileBinding((LinearLayout) rootView, boombox2Id, charge5Id,
          flip5Id, flip6Id, listFileId, pulse4Id, xtreme3Id);
    }
    // id still holds the last value tried, which is exactly the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
