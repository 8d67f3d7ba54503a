/*
 * Gives typed access to the views of the map_train_detail layout: a LinearLayout root holding a
 * close button and five text views. Both inflate overloads build the view tree and then hand it to
 * bind. bind finds each required child by id and stops at the first one missing; otherwise it
 * stores all of them in a new instance. Callers read the views through the public final fields and
 * the root through getRoot.
 */
package com.obvilio.vonatdroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obvilio.vonatdroid.R;

public final class MapTrainDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button trainDetailCloseButton;

  @NonNull
  public final TextView trainDetailDelay;

  @NonNull
  public final TextView trainDetailRoute;

  @NonNull
  public final TextView trainDetailTrainCat;

  @NonNull
  public final TextView trainDetailTrainNumber;

  @NonNull
  public final TextView trainDetailUpdateTime;

  /**
   * Private, so bind is the only way to build an instance, and bind passes only views it has
   * already checked for null.
   */
  private MapTrainDetailBinding(@NonNull LinearLayout rootView,
      @NonNull Button trainDetailCloseButton, @NonNull TextView trainDetailDelay,
      @NonNull TextView trainDetailRoute, @NonNull TextView trainDetailTrainCat,
      @NonNull TextView trainDetailTrainNumber, @NonNull TextView trainDetailUpdateTime) {
    this.rootView = rootView;
    this.trainDetailCloseButton = trainDetailCloseButton;
    this.trainDetailDelay = trainDetailDelay;
    this.trainDetailRoute = trainDetailRoute;
    this.trainDetailTrainCat = trainDetailTrainCat;
    this.trainDetailTrainNumber = trainDetailTrainNumber;
    this.trainDetailUpdateTime = trainDetailUpdateTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapTrainDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MapTrainDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here and attaching happens below, so attachToParent
    // true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.map_train_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MapTrainDetailBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Checks follow the order below, so if trainDetailDelay and trainDetailUpdateTime are both
    // absent, id still holds trainDetailDelay when the block is left and that name is reported.
    missingId: {
      id = R.id.trainDetailCloseButton;
      Button trainDetailCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (trainDetailCloseButton == null) {
        break missingId;
      }

      id = R.id.trainDetailDelay;
      TextView trainDetailDelay = ViewBindings.findChildViewById(rootView, id);
      if (trainDetailDelay == null) {
        break missingId;
      }

      id = R.id.trainDetailRoute;
      TextView trainDetailRoute = ViewBindings.findChildViewById(rootView, id);
      if (trainDetailRoute == null) {
        break missingId;
      }

      id = R.id.trainDetailTrainCat;
      TextView trainDetailTrainCat = ViewBindings.findChildViewById(rootView, id);
      if (trainDetailTrainCat == null) {
        break missingId;
      }

      id = R.id.trainDetailTrainNumber;
      TextView trainDetailTrainNumber = ViewBindings.findChildViewById(rootView, id);
      if (trainDetailTrainNumber == null) {
        break missingId;
      }

      id = R.id.trainDetailUpdateTime;
      TextView trainDetailUpdateTime = ViewBindings.findChildViewById(rootView, id);
      if (trainDetailUpdateTime == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout and throws ClassCastException otherwise; the
      // lookups above never check the root's own type.
      return new MapTrainDetailBinding((LinearLayout) rootView, trainDetailCloseButton,
          trainDetailDelay, trainDetailRoute, trainDetailTrainCat, trainDetailTrainNumber,
          trainDetailUpdateTime);
    }
    // getResourceName returns the package:type/name form, giving a message such as Missing
    // required view with ID: com.obvilio.vonatdroid:id/trainDetailRoute.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
