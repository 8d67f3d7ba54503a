/*
 * Binds the train_detail_timetable_row layout: a LinearLayout root with five text views for the
 * station and for plan and rec arrival and departure. Both inflate overloads create the row and
 * pass it to bind. bind finds the five views by id, in the order they are declared, and throws,
 * naming the first one absent. Only bind calls the private constructor, so every field of any
 * instance is non-null.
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

public final class TrainDetailTimetableRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Field names drop the ids' underscores: tr_plan_arrival becomes trPlanArrival.
   */
  @NonNull
  public final TextView trPlanArrival;

  @NonNull
  public final TextView trPlanDeparture;

  @NonNull
  public final TextView trRecArrival;

  @NonNull
  public final TextView trRecDeparture;

  @NonNull
  public final TextView trStation;

  private TrainDetailTimetableRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView trPlanArrival, @NonNull TextView trPlanDeparture,
      @NonNull TextView trRecArrival, @NonNull TextView trRecDeparture,
      @NonNull TextView trStation) {
    // The fields are final and public; the constructor only stores the views it is given and does
    // not change them.
    this.rootView = rootView;
    this.trPlanArrival = trPlanArrival;
    this.trPlanDeparture = trPlanDeparture;
    this.trRecArrival = trRecArrival;
    this.trRecDeparture = trRecDeparture;
    this.trStation = trStation;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrainDetailTimetableRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TrainDetailTimetableRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching means only its layout params are used; the
    // addView below is the single point where the row joins parent.
    View root = inflater.inflate(R.layout.train_detail_timetable_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrainDetailTimetableRowBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // If only tr_station is missing, all four earlier lookups pass and id is R.id.tr_station when
    // the block breaks.
    missingId: {
      id = R.id.tr_plan_arrival;
      TextView trPlanArrival = ViewBindings.findChildViewById(rootView, id);
      if (trPlanArrival == null) {
        break missingId;
      }

      id = R.id.tr_plan_departure;
      TextView trPlanDeparture = ViewBindings.findChildViewById(rootView, id);
      if (trPlanDeparture == null) {
        break missingId;
      }

      id = R.id.tr_rec_arrival;
      TextView trRecArrival = ViewBindings.findChildViewById(rootView, id);
      if (trRecArrival == null) {
        break missingId;
      }

      id = R.id.tr_rec_departure;
      TextView trRecDeparture = ViewBindings.findChildViewById(rootView, id);
      if (trRecDeparture == null) {
        break missingId;
      }

      id = R.id.tr_station;
      TextView trStation = ViewBindings.findChildViewById(rootView, id);
      if (trStation == null) {
        break missingId;
      }

      return new TrainDetailTimetableRowBinding((LinearLayout) rootView, trPlanArrival,
          trPlanDeparture, trRecArrival, trRecDeparture, trStation);
    }
    // Resolves the id kept from the failed lookup into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
