/*
 * Wraps the action_bar_title layout: the inflate methods build the view tree and pass its root to
 * bind, which looks up the title text and the back button by ID and returns an object holding the
 * root and both children. A missing child stops bind with a NullPointerException naming that ID,
 * so no field of an existing instance is null.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;

public final class ActionBarTitleBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView actionbarTitle;

  @NonNull
  public final ImageButton backBtn;

  private ActionBarTitleBinding(@NonNull FrameLayout rootView, @NonNull TextView actionbarTitle,
      @NonNull ImageButton backBtn) {
    this.rootView = rootView;
    this.actionbarTitle = actionbarTitle;
    this.backBtn = backBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionBarTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActionBarTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for the root, while false keeps it
    // unattached; attaching happens just below, so a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.action_bar_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionBarTitleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its ID in id before the null check, so a break leaves id holding the
    // first missing one for the error code after the block.
    missingId: {
      id = R.id.actionbar_title;
      TextView actionbarTitle = rootView.findViewById(id);
      if (actionbarTitle == null) {
        break missingId;
      }

      id = R.id.back_btn;
      ImageButton backBtn = rootView.findViewById(id);
      if (backBtn == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the root passed in is not a FrameLayout.
      return new ActionBarTitleBinding((FrameLayout) rootView, actionbarTitle, backBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
