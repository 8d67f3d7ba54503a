/*
 * Gives typed access to the list view and two text views of the fragment_station_detail layout.
 * Both inflate overloads lead to bind, which looks up the three views in a fixed order and throws
 * naming the first one absent. Otherwise it passes them with the root to the private constructor,
 * and each field is final and set once.
 */
package com.obvilio.vonatdroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obvilio.vonatdroid.R;

public final class FragmentStationDetailBinding implements ViewBinding {
  /**
   * Root of the bound tree. bind casts the given view to this type, so the layout's top element
   * must be a CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ListView stationDetailListView;

  @NonNull
  public final TextView stationDetailMode;

  @NonNull
  public final TextView stationName;

  private FragmentStationDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ListView stationDetailListView, @NonNull TextView stationDetailMode,
      @NonNull TextView stationName) {
    this.rootView = rootView;
    this.stationDetailListView = stationDetailListView;
    this.stationDetailMode = stationDetailMode;
    this.stationName = stationName;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStationDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent without attaching still lets the inflater derive the root's layout params from
   * it. Attachment happens here when attachToParent is true, and then parent must not be null.
   */
  @NonNull
  public static FragmentStationDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_station_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStationDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Order is stationDetailListView, stationDetailMode, stationName. If the list is present but
    // stationDetailMode is not, the error names stationDetailMode and stationName is never
    // checked.
    missingId: {
      id = R.id.stationDetailListView;
      ListView stationDetailListView = ViewBindings.findChildViewById(rootView, id);
      if (stationDetailListView == null) {
        break missingId;
      }

      id = R.id.stationDetailMode;
      TextView stationDetailMode = ViewBindings.findChildViewById(rootView, id);
      if (stationDetailMode == null) {
        break missingId;
      }

      id = R.id.stationName;
      TextView stationName = ViewBindings.findChildViewById(rootView, id);
      if (stationName == null) {
        break missingId;
      }

      return new FragmentStationDetailBinding((CoordinatorLayout) rootView, stationDetailListView,
          stationDetailMode, stationName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
