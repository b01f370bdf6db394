/*
 * Wraps the root of the phone loading overlay layout. inflate creates it, and bind checks the root
 * and casts it.
 */
package com.privobex.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.privobex.tv.R;

/**
 * Binding for layout_is_loading_mobile: the loading overlay that screens include as is_loading. It has
 * no child view with an id, so bind only keeps the root.
 */
public final class LayoutIsLoadingMobileBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private LayoutIsLoadingMobileBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutIsLoadingMobileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutIsLoadingMobileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. The addView below attaches the root when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_is_loading_mobile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutIsLoadingMobileBinding bind(@NonNull View rootView) {
    // The check stays despite @NonNull because Java callers can still pass null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The cast throws ClassCastException when the root is not a FrameLayout.
    return new LayoutIsLoadingMobileBinding((FrameLayout) rootView);
  }
}
