/*
 * Gives typed access to the two text views and the image button of the map_search_result_row
 * layout, under a LinearLayout root. Both inflate overloads lead to bind, which checks the three
 * views in a fixed order and throws naming the first one absent. Otherwise it passes them with the
 * root to the private constructor.
 */
package com.obvilio.vonatdroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obvilio.vonatdroid.R;

public final class MapSearchResultRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mapResultRowBottomtext;

  @NonNull
  public final ImageButton mapResultRowLocButton;

  @NonNull
  public final TextView mapResultRowToptext;

  private MapSearchResultRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mapResultRowBottomtext, @NonNull ImageButton mapResultRowLocButton,
      @NonNull TextView mapResultRowToptext) {
    this.rootView = rootView;
    this.mapResultRowBottomtext = mapResultRowBottomtext;
    this.mapResultRowLocButton = mapResultRowLocButton;
    this.mapResultRowToptext = mapResultRowToptext;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapSearchResultRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent lets the inflater set the root's layout params from it without attaching.
   * Attachment happens here only when attachToParent is true, and then parent must not be null.
   */
  @NonNull
  public static MapSearchResultRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.map_search_result_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MapSearchResultRowBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookup order is map_result_row_bottomtext, map_result_row_loc_button,
    // map_result_row_toptext. If the button is missing, the error names it and the top text is
    // never checked. The root must be a LinearLayout for the cast.
    missingId: {
      id = R.id.map_result_row_bottomtext;
      TextView mapResultRowBottomtext = ViewBindings.findChildViewById(rootView, id);
      if (mapResultRowBottomtext == null) {
        break missingId;
      }

      id = R.id.map_result_row_loc_button;
      ImageButton mapResultRowLocButton = ViewBindings.findChildViewById(rootView, id);
      if (mapResultRowLocButton == null) {
        break missingId;
      }

      id = R.id.map_result_row_toptext;
      TextView mapResultRowToptext = ViewBindings.findChildViewById(rootView, id);
      if (mapResultRowToptext == null) {
        break missingId;
      }

      return new MapSearchResultRowBinding((LinearLayout) rootView, mapResultRowBottomtext,
          mapResultRowLocButton, mapResultRowToptext);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
