/*
 * Binds the stations_nearby_row layout, a LinearLayout with a single text view, so callers use a
 * typed field instead of looking the view up themselves. Both inflate overloads end in bind, which
 * either returns a filled instance or throws, naming the missing id.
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

public final class StationsNearbyRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView stationsNearbyRowText;

  private StationsNearbyRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView stationsNearbyRowText) {
    this.rootView = rootView;
    this.stationsNearbyRowText = stationsNearbyRowText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StationsNearbyRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StationsNearbyRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets its layout params apply to the row even when the row is not
    // attached; with attachToParent true the parent must be non-null.
    View root = inflater.inflate(R.layout.stations_nearby_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StationsNearbyRowBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // With one required view the labeled block has a single exit, so any failure reports
    // stationsNearbyRowText.
    missingId: {
      id = R.id.stationsNearbyRowText;
      TextView stationsNearbyRowText = ViewBindings.findChildViewById(rootView, id);
      if (stationsNearbyRowText == null) {
        break missingId;
      }

      return new StationsNearbyRowBinding((LinearLayout) rootView, stationsNearbyRowText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown even though no null was dereferenced here; it signals that
    // the layout lacks a view this binding requires.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
