/*
 * Binds the list_service_music_item layout to a Button and a TextView. Unlike the other layouts in
 * this package, its root is a RelativeLayout. bind finds music_btn_id, then music_name_id, casts
 * the root to RelativeLayout and returns the holder. If a view is missing, it throws
 * NullPointerException with the first missing ID's name.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;

public final class ListServiceMusicItemBinding implements ViewBinding {
  /**
   * Typed as RelativeLayout, so getRoot returns it without a further cast, and bind fails with
   * ClassCastException for any other root type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button musicBtnId;

  @NonNull
  public final TextView musicNameId;

  private ListServiceMusicItemBinding(@NonNull RelativeLayout rootView, @NonNull Button musicBtnId,
      @NonNull TextView musicNameId) {
    this.rootView = rootView;
    this.musicBtnId = musicBtnId;
    this.musicNameId = musicNameId;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListServiceMusicItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListServiceMusicItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so bind receives the RelativeLayout itself. With attachToParent true,
    // the parent must be non-null.
    View root = inflater.inflate(R.layout.list_service_music_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListServiceMusicItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first view that is missing.
    int id;
    missingId: {
      id = R.id.music_btn_id;
      Button musicBtnId = rootView.findViewById(id);
      if (musicBtnId == null) {
        break missingId;
      }

      id = R.id.music_name_id;
      TextView musicNameId = rootView.findViewById(id);
      if (musicNameId == null) {
        break missingId;
      }

      // Reached only after both lookups succeed.
      return new ListServiceMusicItemBinding((RelativeLayout) rootView, musicBtnId, musicNameId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
