/*
 * Gives typed access to the views of the activity_main layout. A caller gets an instance from
 * inflate, which builds the view tree, or from bind, which takes an existing tree; both end in
 * bind. bind looks up each child by id, fails on the first one that is missing, and otherwise
 * passes the found views to the private constructor. The fields are final and set once, so an
 * instance keeps pointing at the same views for its whole life.
 */
package com.obvilio.vonatdroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obvilio.vonatdroid.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Top of the tree handed to bind. It is the same object as constraintContainer, so either field
   * reaches the root ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bottomSheet;

  @NonNull
  public final TextView bottomSheetDivider;

  @NonNull
  public final ListView bottomSheetSearchResultListView;

  /**
   * Not found by id: bind casts the root itself into this field, because the child lookup searches
   * only beneath the root.
   */
  @NonNull
  public final ConstraintLayout constraintContainer;

  @NonNull
  public final CoordinatorLayout container;

  @NonNull
  public final ProgressBar globalProgressBar;

  @NonNull
  public final BottomNavigationView navView;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomSheet, @NonNull TextView bottomSheetDivider,
      @NonNull ListView bottomSheetSearchResultListView,
      @NonNull ConstraintLayout constraintContainer, @NonNull CoordinatorLayout container,
      @NonNull ProgressBar globalProgressBar, @NonNull BottomNavigationView navView) {
    this.rootView = rootView;
    this.bottomSheet = bottomSheet;
    this.bottomSheetDivider = bottomSheetDivider;
    this.bottomSheetSearchResultListView = bottomSheetSearchResultListView;
    this.constraintContainer = constraintContainer;
    this.container = container;
    this.globalProgressBar = globalProgressBar;
    this.navView = navView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation always passes false for attaching, so the tree is added to parent only here, when
   * attachToParent is true; parent still shapes the root's layout params. With attachToParent true
   * and a null parent, addView is called on null and throws.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the views in field order and stops at the first one absent. For example, if bottomSheet
   * is found but bottomSheetDivider is not, id then holds R.id.bottomSheetDivider and that name
   * goes into the error. The root must be a ConstraintLayout or the casts throw
   * ClassCastException.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.bottomSheet;
      ConstraintLayout bottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheet == null) {
        break missingId;
      }

      id = R.id.bottomSheetDivider;
      TextView bottomSheetDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetDivider == null) {
        break missingId;
      }

      id = R.id.bottomSheetSearchResultListView;
      ListView bottomSheetSearchResultListView = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetSearchResultListView == null) {
        break missingId;
      }

      ConstraintLayout constraintContainer = (ConstraintLayout) rootView;

      id = R.id.container;
      CoordinatorLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.globalProgressBar;
      ProgressBar globalProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (globalProgressBar == null) {
        break missingId;
      }

      id = R.id.nav_view;
      BottomNavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, bottomSheet, bottomSheetDivider,
          bottomSheetSearchResultListView, constraintContainer, container, globalProgressBar,
          navView);
    }
    // Reached only through a break, with id naming the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
