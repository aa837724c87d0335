/*
 * Binds the activity_download_music layout, giving typed access to its two buttons and its list.
 * inflate produces the root and passes it to bind, which finds the three views by id and either
 * builds the binding or throws, naming the first id it could not find.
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

public final class ActivityDownloadMusicBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button deleteMusicAll;

  @NonNull
  public final Button downloadMusicAll;

  @NonNull
  public final ListView listServiceMusicId;

  /**
   * Private; reached only from bind once all three views are non-null.
   */
  private ActivityDownloadMusicBinding(@NonNull LinearLayout rootView,
      @NonNull Button deleteMusicAll, @NonNull Button downloadMusicAll,
      @NonNull ListView listServiceMusicId) {
    this.rootView = rootView;
    this.deleteMusicAll = deleteMusicAll;
    this.downloadMusicAll = downloadMusicAll;
    this.listServiceMusicId = listServiceMusicId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDownloadMusicBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDownloadMusicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is returned detached so bind receives the layout root rather than the parent.
    View root = inflater.inflate(R.layout.activity_download_music, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent makes this call throw NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDownloadMusicBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // If delete_music_all is absent, no further lookups run and the error names it alone,
      // whatever the state of the other two views.
      id = R.id.delete_music_all;
      Button deleteMusicAll = rootView.findViewById(id);
      if (deleteMusicAll == null) {
        break missingId;
      }

      id = R.id.download_music_all;
      Button downloadMusicAll = rootView.findViewById(id);
      if (downloadMusicAll == null) {
        break missingId;
      }

      id = R.id.list_service_music_id;
      ListView listServiceMusicId = rootView.findViewById(id);
      if (listServiceMusicId == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new ActivityDownloadMusicBinding((LinearLayout) rootView, deleteMusicAll,
          downloadMusicAll, listServiceMusicId);
    }
    // Converts the failing id to its package:id/entry name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
