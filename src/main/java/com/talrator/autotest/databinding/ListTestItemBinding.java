/*
 * Binds the list_test_item layout, a LinearLayout root holding a single TextView. inflate creates
 * the row and calls bind. bind returns the holder when test_item_id is found and throws
 * NullPointerException naming that ID when it is not.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;

public final class ListTestItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView testItemId;

  private ListTestItemBinding(@NonNull LinearLayout rootView, @NonNull TextView testItemId) {
    this.rootView = rootView;
    this.testItemId = testItemId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListTestItemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is returned detached and its layout attributes are not resolved
    // against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListTestItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_test_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListTestItemBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block exits early when the view is missing, leaving id set for the error
    // message below. With only one lookup, the message can only name test_item_id.
    missingId: {
      id = R.id.test_item_id;
      TextView testItemId = rootView.findViewById(id);
      if (testItemId == null) {
        break missingId;
      }

      // The root cast to LinearLayout runs only after the lookup succeeds.
      return new ListTestItemBinding((LinearLayout) rootView, testItemId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
