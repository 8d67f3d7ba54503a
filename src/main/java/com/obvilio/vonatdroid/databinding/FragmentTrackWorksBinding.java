/*
 * Gives typed access to the single list view of the fragment_track_works layout. inflate builds
 * the tree and passes it to bind, which finds trackWorkListView under the CoordinatorLayout root
 * and throws with its resource name when it is absent.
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

public final class FragmentTrackWorksBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ListView trackWorkListView;

  private FragmentTrackWorksBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ListView trackWorkListView) {
    this.rootView = rootView;
    this.trackWorkListView = trackWorkListView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTrackWorksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent.addView is called here after inflation, so a null parent is
   * allowed only with false.
   */
  @NonNull
  public static FragmentTrackWorksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_track_works, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTrackWorksBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A single lookup decides the outcome. Success returns the binding from inside the block;
    // failure breaks out to the throw with id still set to R.id.trackWorkListView.
    missingId: {
      id = R.id.trackWorkListView;
      ListView trackWorkListView = ViewBindings.findChildViewById(rootView, id);
      if (trackWorkListView == null) {
        break missingId;
      }

      return new FragmentTrackWorksBinding((CoordinatorLayout) rootView, trackWorkListView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
