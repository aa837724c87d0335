/*
 * Binds the remote_notification_view layout, a LinearLayout that holds a progress bar and a title
 * text view. inflate builds the tree from the resource and hands the root to bind. bind finds both
 * child views by ID. It then returns a binding that holds them, or throws a NullPointerException
 * naming the first ID that was not found.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;

public final class RemoteNotificationViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar pb;

  @NonNull
  public final TextView tvTitle;

  private RemoteNotificationViewBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar pb,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.pb = pb;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RemoteNotificationViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RemoteNotificationViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.remote_notification_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RemoteNotificationViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.pb;
      // The progress bar is looked up first, so if both views are absent the message names this
      // ID.
      ProgressBar pb = rootView.findViewById(id);
      if (pb == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a LinearLayout. Any other view type fails
      // here with a ClassCastException.
      return new RemoteNotificationViewBinding((LinearLayout) rootView, pb, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
