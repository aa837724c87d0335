/*
 * Gives typed access to the activity_music layout: a LinearLayout root holding two EditTexts, a
 * ListView, eight buttons, two RadioButtons and a RadioGroup. inflate creates the view tree and
 * passes its root to bind. bind resolves the fourteen children in a fixed order and throws on the
 * first absent one. After that, the fields and the root stay fixed.
 */
package com.talrator.autotest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrator.autotest.R;

public final class ActivityMusicBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText audioOperationLogId;

  @NonNull
  public final ListView listMusicId;

  @NonNull
  public final Button nextId;

  @NonNull
  public final Button pageBtn1;

  @NonNull
  public final Button pageBtn2;

  @NonNull
  public final Button pageBtn3;

  @NonNull
  public final Button pageBtn4;

  @NonNull
  public final Button pageBtn5;

  @NonNull
  public final EditText playStatusId;

  @NonNull
  public final RadioButton radioButtonOrder;

  @NonNull
  public final RadioButton radioButtonSigle;

  @NonNull
  public final RadioGroup radioGroupGender;

  @NonNull
  public final Button volumeDownId;

  @NonNull
  public final Button volumeUpId;

  /**
   * Only bind calls this constructor, after all fourteen lookups succeed, so no field is ever
   * null.
   */
  private ActivityMusicBinding(@NonNull LinearLayout rootView,
      @NonNull EditText audioOperationLogId, @NonNull ListView listMusicId, @NonNull Button nextId,
      @NonNull Button pageBtn1, @NonNull Button pageBtn2, @NonNull Button pageBtn3,
      @NonNull Button pageBtn4, @NonNull Button pageBtn5, @NonNull EditText playStatusId,
      @NonNull RadioButton radioButtonOrder, @NonNull RadioButton radioButtonSigle,
      @NonNull RadioGroup radioGroupGender, @NonNull Button volumeDownId,
      @NonNull Button volumeUpId) {
    this.rootView = rootView;
    this.audioOperationLogId = audioOperationLogId;
    this.listMusicId = listMusicId;
    this.nextId = nextId;
    this.pageBtn1 = pageBtn1;
    this.pageBtn2 = pageBtn2;
    this.pageBtn3 = pageBtn3;
    this.pageBtn4 = pageBtn4;
    this.pageBtn5 = pageBtn5;
    this.playStatusId = playStatusId;
    this.radioButtonOrder = radioButtonOrder;
    this.radioButtonSigle = radioButtonSigle;
    this.radioGroupGender = radioGroupGender;
    this.volumeDownId = volumeDownId;
    this.volumeUpId = volumeUpId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMusicBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no container LayoutParams and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMusicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and adding the root by hand keeps the parent's layout
    // parameters; attachToParent true with a null parent fails at addView with
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_music, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMusicBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break leaves this block and goes to the throw after it, with id still set to the lookup
    // that returned null.
    missingId: {
      id = R.id.audio_operation_log_id;
      EditText audioOperationLogId = rootView.findViewById(id);
      if (audioOperationLogId == null) {
        break missingId;
      }

      id = R.id.list_music_id;
      ListView listMusicId = rootView.findViewById(id);
      if (listMusicId == null) {
        break missingId;
      }

      id = R.id.next_id;
      Button nextId = rootView.findViewById(id);
      if (nextId == null) {
        break missingId;
      }

      // page_btn1 to page_btn5 are five separate required lookups; a layout with only four of them
      // makes bind throw, naming page_btn5.
      id = R.id.page_btn1;
      Button pageBtn1 = rootView.findViewById(id);
      if (pageBtn1 == null) {
        break missingId;
      }

      id = R.id.page_btn2;
      Button pageBtn2 = rootView.findViewById(id);
      if (pageBtn2 == null) {
        break missingId;
      }

      id = R.id.page_btn3;
      Button pageBtn3 = rootView.findViewById(id);
      if (pageBtn3 == null) {
        break missingId;
      }

      id = R.id.page_btn4;
      Button pageBtn4 = rootView.findViewById(id);
      if (pageBtn4 == null) {
        break missingId;
      }

      id = R.id.page_btn5;
      Button pageBtn5 = rootView.findViewById(id);
      if (pageBtn5 == null) {
        break missingId;
      }

      id = R.id.play_status_id;
      EditText playStatusId = rootView.findViewById(id);
      if (playStatusId == null) {
        break missingId;
      }

      // Both RadioButtons are found by searching from the root, so the lookup succeeds whether or
      // not they sit inside radioGroup_gender. The binding keeps each one as its own field.
      id = R.id.radioButton_order;
      RadioButton radioButtonOrder = rootView.findViewById(id);
      if (radioButtonOrder == null) {
        break missingId;
      }

      id = R.id.radioButton_sigle;
      RadioButton radioButtonSigle = rootView.findViewById(id);
      if (radioButtonSigle == null) {
        break missingId;
      }

      id = R.id.radioGroup_gender;
      RadioGroup radioGroupGender = rootView.findViewById(id);
      if (radioGroupGender == null) {
        break missingId;
      }

      id = R.id.volume_down_id;
      Button volumeDownId = rootView.findViewById(id);
      if (volumeDownId == null) {
        break missingId;
      }

      id = R.id.volume_up_id;
      Button volumeUpId = rootView.findViewById(id);
      if (volumeUpId == null) {
        break missingId;
      }

      // The argument order must match the constructor; several neighbours are Buttons, so a swap
      // compiles but misassigns fields. The cast requires a LinearLayout root.
      return new ActivityMusicBinding((LinearLayout) rootView, audioOperationLogId, listMusicId,
          nextId, pageBtn1, pageBtn2, pageBtn3, pageBtn4, pageBtn5, playStatusId, radioButtonOrder,
          radioButtonSigle, radioGroupGender, volumeDownId, volumeUpId);
    }
    // The message reads like "Missing required view with ID: com.talrator.autotest:id/next_id".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
