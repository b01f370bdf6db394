/*
 * Holds typed references to the views of the phone's main activity layout, found once in bind so
 * callers skip findViewById. inflate creates the layout and hands it to bind. bind checks the
 * required ids in order and reports the first one that is missing.
 */
package com.privobex.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.privobex.tv.R;

/**
 * Binding for activity_main_mobile: the root (main_content), the navigation host, the banner
 * container and the bottom navigation. bind throws when a child is missing.
 */
public final class ActivityMainMobileBinding implements ViewBinding {
  /**
   * The inflated root, which getRoot returns for setContentView or for adding to a parent.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout bannerContainer;

  @NonNull
  public final BottomNavigationView bnvMain;

  @NonNull
  public final ConstraintLayout mainContent;

  @NonNull
  public final FragmentContainerView navMainFragment;

  private ActivityMainMobileBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout bannerContainer, @NonNull BottomNavigationView bnvMain,
      @NonNull ConstraintLayout mainContent, @NonNull FragmentContainerView navMainFragment) {
    this.rootView = rootView;
    this.bannerContainer = bannerContainer;
    this.bnvMain = bnvMain;
    this.mainContent = mainContent;
    this.navMainFragment = navMainFragment;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainMobileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainMobileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but attachToRoot false still gives the root layout params from
    // that parent. The root is added to the parent only when asked.
    View root = inflater.inflate(R.layout.activity_main_mobile, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainMobileBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so after a break the message can name the view that was
    // missing.
    int id;
    // A labelled block: any break jumps past the return to the throw below.
    missingId: {
      id = R.id.banner_container;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.bnv_main;
      BottomNavigationView bnvMain = ViewBindings.findChildViewById(rootView, id);
      if (bnvMain == null) {
        break missingId;
      }

      // main_content is the root itself.
      ConstraintLayout mainContent = (ConstraintLayout) rootView;

      id = R.id.nav_main_fragment;
      FragmentContainerView navMainFragment = ViewBindings.findChildViewById(rootView, id);
      if (navMainFragment == null) {
        break missingId;
      }

      // rootView is passed twice, as the root and as mainContent, because both fields refer to the
      // same view.
      return new ActivityMainMobileBinding((ConstraintLayout) rootView, bannerContainer, bnvMain,
          mainContent, navMainFragment);
    }
    // getResourceName gives the full name in the form package:id/name, so the message points
    // straight at the layout id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
