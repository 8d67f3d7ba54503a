/*
 * Binds the train_detail_delay_row layout, a LinearLayout with three text views whose ids are
 * td_minutes, td_reason and td_station. These become the camel-case fields tdMinutes, tdReason and
 * tdStation. bind resolves the three ids in that order and fails on the first one absent; both
 * inflate overloads go through it.
 */
package com.obvilio.vonatdroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obvilio.vonatdroid.R;

public final class TrainDetailDelayRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Filled from the view with id td_minutes; the field name is the id with its underscore removed
   * and the next letter capitalised.
   */
  @NonNull
  public final TextView tdMinutes;

  @NonNull
  public final TextView tdReason;

  @NonNull
  public final TextView tdStation;

  private TrainDetailDelayRowBinding(@NonNull LinearLayout rootView, @NonNull TextView tdMinutes,
      @NonNull TextView tdReason, @NonNull TextView tdStation) {
    this.rootView = rootView;
    this.tdMinutes = tdMinutes;
    this.tdReason = tdReason;
    this.tdStation = tdStation;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrainDetailDelayRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TrainDetailDelayRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that bind receives the row root; attaching to a non-null
    // parent is done afterwards.
    View root = inflater.inflate(R.layout.train_detail_delay_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrainDetailDelayRowBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // If td_reason alone is missing, the block is left after the second lookup with id equal to
    // R.id.td_reason, and td_station is never looked up.
    missingId: {
      id = R.id.td_minutes;
      TextView tdMinutes = ViewBindings.findChildViewById(rootView, id);
      if (tdMinutes == null) {
        break missingId;
      }

      id = R.id.td_reason;
      TextView tdReason = ViewBindings.findChildViewById(rootView, id);
      if (tdReason == null) {
        break missingId;
      }

      id = R.id.td_station;
      TextView tdStation = ViewBindings.findChildViewById(rootView, id);
      if (tdStation == null) {
        break missingId;
      }

      return new TrainDetailDelayRowBinding((LinearLayout) rootView, tdMinutes, tdReason,
          tdStation);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
