/*
 * Binds the news_row layout, a LinearLayout with a top and a bottom text view, to typed fields.
 * Inflating and binding both end in bind, which looks up the two children by id and throws, naming
 * the first one it cannot find.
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

public final class NewsRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView newsBottomText;

  @NonNull
  public final TextView newsTopText;

  private NewsRowBinding(@NonNull LinearLayout rootView, @NonNull TextView newsBottomText,
      @NonNull TextView newsTopText) {
    this.rootView = rootView;
    this.newsBottomText = newsBottomText;
    this.newsTopText = newsTopText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NewsRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_* attributes have no container to produce
    // layout params and are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewsRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.news_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewsRowBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // newsBottomText is checked before newsTopText, so when both are missing the bottom one is
    // named in the exception.
    missingId: {
      id = R.id.newsBottomText;
      TextView newsBottomText = ViewBindings.findChildViewById(rootView, id);
      if (newsBottomText == null) {
        break missingId;
      }

      id = R.id.newsTopText;
      TextView newsTopText = ViewBindings.findChildViewById(rootView, id);
      if (newsTopText == null) {
        break missingId;
      }

      return new NewsRowBinding((LinearLayout) rootView, newsBottomText, newsTopText);
    }
    // Reached only by a break, with id set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
