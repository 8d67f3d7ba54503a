/*
 * Gives typed access to the list view and three text views of the fragment_train_detail layout.
 * Both inflate overloads end in bind, which looks up the four views in field order and throws
 * naming the first one it cannot find. Otherwise it passes them with the CoordinatorLayout root to
 * the private constructor.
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

public final class FragmentTrainDetailBinding implements ViewBinding {
  /**
   * The root must be a CoordinatorLayout, since bind casts the given view to this type after all
   * lookups succeed.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView delayReasons;

  @NonNull
  public final TextView havariaInfos;

  @NonNull
  public final ListView trainDetailListView;

  @NonNull
  public final TextView trainDetailTitle;

  private FragmentTrainDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView delayReasons, @NonNull TextView havariaInfos,
      @NonNull ListView trainDetailListView, @NonNull TextView trainDetailTitle) {
    this.rootView = rootView;
    this.delayReasons = delayReasons;
    this.havariaInfos = havariaInfos;
    this.trainDetailListView = trainDetailListView;
    this.trainDetailTitle = trainDetailTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTrainDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is told not to attach, and the tree is added to parent here only when
   * attachToParent is true. That path needs a non-null parent.
   */
  @NonNull
  public static FragmentTrainDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_train_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTrainDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Order is delayReasons, havariaInfos, trainDetailListView, trainDetailTitle. With
    // delayReasons and havariaInfos present but trainDetailListView absent, id ends as
    // R.id.trainDetailListView and the error names it.
    missingId: {
      id = R.id.delayReasons;
      TextView delayReasons = ViewBindings.findChildViewById(rootView, id);
      if (delayReasons == null) {
        break missingId;
      }

      id = R.id.havariaInfos;
      TextView havariaInfos = ViewBindings.findChildViewById(rootView, id);
      if (havariaInfos == null) {
        break missingId;
      }

      id = R.id.trainDetailListView;
      ListView trainDetailListView = ViewBindings.findChildViewById(rootView, id);
      if (trainDetailListView == null) {
        break missingId;
      }

      id = R.id.trainDetailTitle;
      TextView trainDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (trainDetailTitle == null) {
        break missingId;
      }

      return new FragmentTrainDetailBinding((CoordinatorLayout) rootView, delayReasons,
          havariaInfos, trainDetailListView, trainDetailTitle);
    }
    // Only a break reaches this point, so the message always names a view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
