/*
 * Gives typed access to the seven text views and one plain view of the fragment_track_work_detail
 * layout, below a CoordinatorLayout root. Both inflate overloads end in bind, which looks up all
 * eight views in field order and throws naming the first id it cannot find. Otherwise it hands
 * them with the root to the private constructor. The fields are final and set once.
 */
package com.obvilio.vonatdroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obvilio.vonatdroid.R;

public final class FragmentTrackWorkDetailBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView headerWorkLines;

  @NonNull
  public final TextView headerWorkStations;

  @NonNull
  public final TextView reason;

  @NonNull
  public final TextView remarks;

  /**
   * Typed as a plain View, so any widget with this id satisfies bind. For the other fields, an
   * element with the right id that is not a TextView makes the assignment throw
   * ClassCastException.
   */
  @NonNull
  public final View trackWorkDetailFill;

  @NonNull
  public final TextView validity;

  @NonNull
  public final TextView workLines;

  @NonNull
  public final TextView workStations;

  private FragmentTrackWorkDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView headerWorkLines, @NonNull TextView headerWorkStations,
      @NonNull TextView reason, @NonNull TextView remarks, @NonNull View trackWorkDetailFill,
      @NonNull TextView validity, @NonNull TextView workLines, @NonNull TextView workStations) {
    this.rootView = rootView;
    this.headerWorkLines = headerWorkLines;
    this.headerWorkStations = headerWorkStations;
    this.reason = reason;
    this.remarks = remarks;
    this.trackWorkDetailFill = trackWorkDetailFill;
    this.validity = validity;
    this.workLines = workLines;
    this.workStations = workStations;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTrackWorkDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches; attachment is done here only when attachToParent is true, and then
   * parent must be non-null. A parent given without attaching still supplies layout params for the
   * root.
   */
  @NonNull
  public static FragmentTrackWorkDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_track_work_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTrackWorkDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups follow the order header_work_lines, header_work_stations, reason, remarks,
    // trackWorkDetailFill, validity, work_lines, work_stations. A missing reason, for example,
    // stops the scan there, and the error names reason even if later views are missing too.
    missingId: {
      id = R.id.header_work_lines;
      TextView headerWorkLines = ViewBindings.findChildViewById(rootView, id);
      if (headerWorkLines == null) {
        break missingId;
      }

      id = R.id.header_work_stations;
      TextView headerWorkStations = ViewBindings.findChildViewById(rootView, id);
      if (headerWorkStations == null) {
        break missingId;
      }

      id = R.id.reason;
      TextView reason = ViewBindings.findChildViewById(rootView, id);
      if (reason == null) {
        break missingId;
      }

      id = R.id.remarks;
      TextView remarks = ViewBindings.findChildViewById(rootView, id);
      if (remarks == null) {
        break missingId;
      }

      id = R.id.trackWorkDetailFill;
      View trackWorkDetailFill = ViewBindings.findChildViewById(rootView, id);
      if (trackWorkDetailFill == null) {
        break missingId;
      }

      id = R.id.validity;
      TextView validity = ViewBindings.findChildViewById(rootView, id);
      if (validity == null) {
        break missingId;
      }

      id = R.id.work_lines;
      TextView workLines = ViewBindings.findChildViewById(rootView, id);
      if (workLines == null) {
        break missingId;
      }

      id = R.id.work_stations;
      TextView workStations = ViewBindings.findChildViewById(rootView, id);
      if (workStations == null) {
        break missingId;
      }

      return new FragmentTrackWorkDetailBinding((CoordinatorLayout) rootView, headerWorkLines,
          headerWorkStations, reason, remarks, trackWorkDetailFill, validity, workLines,
          workStations);
    }
    // Only a break reaches here, so id holds the last id assigned, which is the one whose lookup
    // returned null. getResourceName turns it into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
