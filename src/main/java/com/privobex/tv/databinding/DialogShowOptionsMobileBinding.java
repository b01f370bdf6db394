/*
 * Binds the mobile show-options layout as final fields: a handlebar image, a poster, a title and
 * subtitle, and six text views used as option entries. inflate creates the view tree and passes it
 * to bind. bind checks each id in turn and either returns a complete instance or throws, naming
 * the first missing id. The binding holds only these references plus the root returned by getRoot.
 */
package com.privobex.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privobex.tv.R;

/**
 * Compared with DialogShowOptionsTvBinding, this class adds icHandlebar and otherwise carries the
 * same ids, so code that reads only the shared fields can work with either binding.
 */
public final class DialogShowOptionsMobileBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnOptionCancel;

  @NonNull
  public final TextView btnOptionEpisodeMarkAllPreviousWatched;

  @NonNull
  public final TextView btnOptionEpisodeOpenTvShow;

  @NonNull
  public final TextView btnOptionProgramClear;

  @NonNull
  public final TextView btnOptionShowFavorite;

  @NonNull
  public final TextView btnOptionShowWatched;

  @NonNull
  public final ImageView icHandlebar;

  @NonNull
  public final ImageView ivOptionsShowPoster;

  @NonNull
  public final TextView tvOptionsShowTitle;

  @NonNull
  public final TextView tvShowSubtitle;

  /**
   * Reached only from bind, after every lookup has returned a non-null view.
   */
  private DialogShowOptionsMobileBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnOptionCancel,
      @NonNull TextView btnOptionEpisodeMarkAllPreviousWatched,
      @NonNull TextView btnOptionEpisodeOpenTvShow, @NonNull TextView btnOptionProgramClear,
      @NonNull TextView btnOptionShowFavorite, @NonNull TextView btnOptionShowWatched,
      @NonNull ImageView icHandlebar, @NonNull ImageView ivOptionsShowPoster,
      @NonNull TextView tvOptionsShowTitle, @NonNull TextView tvShowSubtitle) {
    this.rootView = rootView;
    this.btnOptionCancel = btnOptionCancel;
    this.btnOptionEpisodeMarkAllPreviousWatched = btnOptionEpisodeMarkAllPreviousWatched;
    this.btnOptionEpisodeOpenTvShow = btnOptionEpisodeOpenTvShow;
    this.btnOptionProgramClear = btnOptionProgramClear;
    this.btnOptionShowFavorite = btnOptionShowFavorite;
    this.btnOptionShowWatched = btnOptionShowWatched;
    this.icHandlebar = icHandlebar;
    this.ivOptionsShowPoster = ivOptionsShowPoster;
    this.tvOptionsShowTitle = tvOptionsShowTitle;
    this.tvShowSubtitle = tvShowSubtitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShowOptionsMobileBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root element's layout_ attributes produce no LayoutParams
    // until it is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShowOptionsMobileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand after inflate so the returned view is the layout's own root,
    // which is what bind expects; passing parent still yields LayoutParams of the parent's type.
    View root = inflater.inflate(R.layout.dialog_show_options_mobile, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShowOptionsMobileBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still in "id".
    int id;
    missingId: {
      id = R.id.btn_option_cancel;
      // Returns null both for an absent id and when rootView is not a ViewGroup with children to
      // search; either way the code ends in the exception below.
      TextView btnOptionCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnOptionCancel == null) {
        break missingId;
      }

      // findChildViewById is generic, so the cast to TextView happens on assignment: a view with
      // this id but another class fails with ClassCastException rather than the missing-view
      // error.
      id = R.id.btn_option_episode_mark_all_previous_watched;
      TextView btnOptionEpisodeMarkAllPreviousWatched = ViewBindings.findChildViewById(rootView, id);
      if (btnOptionEpisodeMarkAllPreviousWatched == null) {
        break missingId;
      }

      id = R.id.btn_option_episode_open_tv_show;
      TextView btnOptionEpisodeOpenTvShow = ViewBindings.findChildViewById(rootView, id);
      if (btnOptionEpisodeOpenTvShow == null) {
        break missingId;
      }

      id = R.id.btn_option_program_clear;
      TextView btnOptionProgramClear = ViewBindings.findChildViewById(rootView, id);
      if (btnOptionProgramClear == null) {
        break missingId;
      }

      id = R.id.btn_option_show_favorite;
      TextView btnOptionShowFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnOptionShowFavorite == null) {
        break missingId;
      }

      id = R.id.btn_option_show_watched;
      TextView btnOptionShowWatched = ViewBindings.findChildViewById(rootView, id);
      if (btnOptionShowWatched == null) {
        break missingId;
      }

      id = R.id.ic_handlebar;
      ImageView icHandlebar = ViewBindings.findChildViewById(rootView, id);
      if (icHandlebar == null) {
        break missingId;
      }

      id = R.id.iv_options_show_poster;
      ImageView ivOptionsShowPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivOptionsShowPoster == null) {
        break missingId;
      }

      id = R.id.tv_options_show_title;
      TextView tvOptionsShowTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOptionsShowTitle == null) {
        break missingId;
      }

      id = R.id.tv_show_subtitle;
      TextView tvShowSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvShowSubtitle == null) {
        break missingId;
      }

      // Only reached after all ten child lookups pass; rootView's type is not checked earlier, so
      // a non-ConstraintLayout root fails at this cast.
      return new DialogShowOptionsMobileBinding((ConstraintLayout) rootView, btnOptionCancel,
          btnOptionEpisodeMarkAllPreviousWatched, btnOptionEpisodeOpenTvShow, btnOptionProgramClear,
          btnOptionShowFavorite, btnOptionShowWatched, icHandlebar, ivOptionsShowPoster,
          tvOptionsShowTitle, tvShowSubtitle);
    }
    // Reports the id by resource name, for example "com.privobex.tv:id/ic_handlebar", not
    // the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing on the first gap means ids after it are never checked, so fixing one missing view
    // can reveal the next.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
