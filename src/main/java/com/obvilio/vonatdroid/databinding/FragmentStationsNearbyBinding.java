/*
 * Gives typed access to the single list view of the fragment_stations_nearby layout. inflate
 * builds the view tree and passes it to bind, which finds stationsNearbyListView below the root
 * and throws with its resource name when the lookup returns null.
 */
package com.obvilio.vonatdroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obvilio.vonatdroid.R;

public final class FragmentStationsNearbyBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ListView stationsNearbyListView;

  private FragmentStationsNearbyBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ListView stationsNearbyListView) {
    this.rootView = rootView;
    this.stationsNearbyListView = stationsNearbyListView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStationsNearbyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The tree is inflated unattached and added to parent only when attachToParent is true. That
   * case needs a non-null parent, while false accepts null.
   */
  @NonNull
  public static FragmentStationsNearbyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_stations_nearby, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStationsNearbyBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The labelled block is left either by returning the binding or by break, so the code after it
    // runs only for a failed lookup. The root must be a CoordinatorLayout.
    missingId: {
      id = R.id.stationsNearbyListView;
      ListView stationsNearbyListView = ViewBindings.findChildViewById(rootView, id);
      if (stationsNearbyListView == null) {
        break missingId;
      }

      return new FragmentStationsNearbyBinding((CoordinatorLayout) rootView,
          stationsNearbyListView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
