/*
 * Binds fragment_home_mobile, a ConstraintLayout root with a FrameLayout banner container, two
 * ImageViews, a RecyclerView and an included loading layout. The inflate overloads create the tree
 * from the layout resource and hand its root to bind. bind resolves the five ids in a fixed order
 * and builds an instance holding all of them, or throws on the first one it cannot find.
 */
package com.privobex.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privobex.tv.R;

public final class FragmentHomeMobileBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The binding holds the container itself and no views inside it, so anything placed in it later
   * is not reachable through this object.
   */
  @NonNull
  public final FrameLayout bannerContainer;

  @NonNull
  public final LayoutIsLoadingMobileBinding isLoading;

  @NonNull
  public final ImageView ivHomeBackground;

  @NonNull
  public final ImageView ivProviderLogo;

  @NonNull
  public final RecyclerView rvHome;

  private FragmentHomeMobileBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout bannerContainer, @NonNull LayoutIsLoadingMobileBinding isLoading,
      @NonNull ImageView ivHomeBackground, @NonNull ImageView ivProviderLogo,
      @NonNull RecyclerView rvHome) {
    this.rootView = rootView;
    this.bannerContainer = bannerContainer;
    this.isLoading = isLoading;
    this.ivHomeBackground = ivHomeBackground;
    this.ivProviderLogo = ivProviderLogo;
    this.rvHome = rvHome;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeMobileBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root's own layout_ attributes are not turned into layout
    // params, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeMobileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_home_mobile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeMobileBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by name.
    int id;
    missingId: {
      // banner_container is checked first, so if it and later views are all absent, the error
      // names banner_container.
      id = R.id.banner_container;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.is_loading;
      View isLoading = ViewBindings.findChildViewById(rootView, id);
      if (isLoading == null) {
        break missingId;
      }
      LayoutIsLoadingMobileBinding binding_isLoading = LayoutIsLoadingMobileBinding.bind(isLoading);

      id = R.id.iv_home_background;
      ImageView ivHomeBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivHomeBackground == null) {
        break missingId;
      }

      id = R.id.iv_provider_logo;
      ImageView ivProviderLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivProviderLogo == null) {
        break missingId;
      }

      id = R.id.rv_home;
      RecyclerView rvHome = ViewBindings.findChildViewById(rootView, id);
      if (rvHome == null) {
        break missingId;
      }

      // The root cast to ConstraintLayout must match the layout file; the arguments follow the
      // constructor's parameter order exactly.
      return new FragmentHomeMobileBinding((ConstraintLayout) rootView, bannerContainer,
          binding_isLoading, ivHomeBackground, ivProviderLogo, rvHome);
    }
    // For an id with no resource entry, getResourceName throws Resources.NotFoundException
    // instead, and that exception replaces the missing-view message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
