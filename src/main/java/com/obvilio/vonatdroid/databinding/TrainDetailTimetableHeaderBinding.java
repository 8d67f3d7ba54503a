/*
 * Binds the train_detail_timetable_header layout: a LinearLayout root with seven text views. They
 * are named for station, plan and rec headings, and the plan and rec headings each have arrival
 * and departure variants. bind looks up the seven ids in a fixed order and throws on the first one
 * missing; the inflate overloads create the tree and defer to it. The root is available both
 * through getRoot and as trHeader.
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

public final class TrainDetailTimetableHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView trHeadPlan;

  @NonNull
  public final TextView trHeadPlanArrival;

  @NonNull
  public final TextView trHeadPlanDeparture;

  @NonNull
  public final TextView trHeadRec;

  @NonNull
  public final TextView trHeadRecArrival;

  @NonNull
  public final TextView trHeadRecDeparture;

  @NonNull
  public final TextView trHeadStation;

  /**
   * Refers to the same LinearLayout as rootView; bind assigns it by casting the root, after all
   * seven text lookups have passed.
   */
  @NonNull
  public final LinearLayout trHeader;

  /**
   * Private; the arguments arrive already null-checked, so every public field holds a view for the
   * life of the instance.
   */
  private TrainDetailTimetableHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView trHeadPlan, @NonNull TextView trHeadPlanArrival,
      @NonNull TextView trHeadPlanDeparture, @NonNull TextView trHeadRec,
      @NonNull TextView trHeadRecArrival, @NonNull TextView trHeadRecDeparture,
      @NonNull TextView trHeadStation, @NonNull LinearLayout trHeader) {
    this.rootView = rootView;
    this.trHeadPlan = trHeadPlan;
    this.trHeadPlanArrival = trHeadPlanArrival;
    this.trHeadPlanDeparture = trHeadPlanDeparture;
    this.trHeadRec = trHeadRec;
    this.trHeadRecArrival = trHeadRecArrival;
    this.trHeadRecDeparture = trHeadRecDeparture;
    this.trHeadStation = trHeadStation;
    this.trHeader = trHeader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrainDetailTimetableHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached header whose root layout_* attributes are not applied, because no parent
    // is given.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TrainDetailTimetableHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.train_detail_timetable_header, parent, false);
    // Attaching is kept out of the inflate call so the returned root is the header, not the
    // parent; a true flag with a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrainDetailTimetableHeaderBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The seven lookups run in the order below; with tr_head_plan_departure and tr_head_station
    // both missing, the block breaks at the third check and only tr_head_plan_departure is
    // reported.
    missingId: {
      id = R.id.tr_head_plan;
      TextView trHeadPlan = ViewBindings.findChildViewById(rootView, id);
      if (trHeadPlan == null) {
        break missingId;
      }

      id = R.id.tr_head_plan_arrival;
      TextView trHeadPlanArrival = ViewBindings.findChildViewById(rootView, id);
      if (trHeadPlanArrival == null) {
        break missingId;
      }

      id = R.id.tr_head_plan_departure;
      TextView trHeadPlanDeparture = ViewBindings.findChildViewById(rootView, id);
      if (trHeadPlanDeparture == null) {
        break missingId;
      }

      id = R.id.tr_head_rec;
      TextView trHeadRec = ViewBindings.findChildViewById(rootView, id);
      if (trHeadRec == null) {
        break missingId;
      }

      id = R.id.tr_head_rec_arrival;
      TextView trHeadRecArrival = ViewBindings.findChildViewById(rootView, id);
      if (trHeadRecArrival == null) {
        break missingId;
      }

      id = R.id.tr_head_rec_departure;
      TextView trHeadRecDeparture = ViewBindings.findChildViewById(rootView, id);
      if (trHeadRecDeparture == null) {
        break missingId;
      }

      id = R.id.tr_head_station;
      TextView trHeadStation = ViewBindings.findChildViewById(rootView, id);
      if (trHeadStation == null) {
        break missingId;
      }

      // Taken from the root by cast rather than by lookup, after the text views, so a missing text
      // view is reported before a wrong root type would throw ClassCastException.
      LinearLayout trHeader = (LinearLayout) rootView;

      return new TrainDetailTimetableHeaderBinding((LinearLayout) rootView, trHeadPlan,
          trHeadPlanArrival, trHeadPlanDeparture, trHeadRec, trHeadRecArrival, trHeadRecDeparture,
          trHeadStation, trHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
