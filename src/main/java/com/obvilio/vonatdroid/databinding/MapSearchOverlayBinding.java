/*
 * Gives typed access to the result list of the map_search_overlay layout, whose root is a
 * FrameLayout. inflate builds the tree and passes it to bind, which finds mapSearchResultListView
 * below the root and throws naming its id if it is absent.
 */
package com.obvilio.vonatdroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obvilio.vonatdroid.R;

public final class MapSearchOverlayBinding implements ViewBinding {
  /**
   * Returned by getRoot as a FrameLayout; it is the same object that was given to bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ListView mapSearchResultListView;

  private MapSearchOverlayBinding(@NonNull FrameLayout rootView,
      @NonNull ListView mapSearchResultListView) {
    this.rootView = rootView;
    this.mapSearchResultListView = mapSearchResultListView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapSearchOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The tree is inflated unattached and added to parent here only when attachToParent is true,
   * which then requires a non-null parent.
   */
  @NonNull
  public static MapSearchOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.map_search_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a FrameLayout for the cast in the return. With one lookup, the error can only
   * name mapSearchResultListView.
   */
  @NonNull
  public static MapSearchOverlayBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.mapSearchResultListView;
      ListView mapSearchResultListView = ViewBindings.findChildViewById(rootView, id);
      if (mapSearchResultListView == null) {
        break missingId;
      }

      return new MapSearchOverlayBinding((FrameLayout) rootView, mapSearchResultListView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
