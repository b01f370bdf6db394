/*
 * Binds the mobile app-update dialog, which holds a title and message, current and new version
 * values with their labels, and a scrolling release-notes area. It also holds an arrow image, a
 * loading indicator, update and cancel buttons, and a constraint barrier. inflate builds the view
 * tree and hands it to bind. bind resolves all fourteen ids in sequence and either returns a
 * complete instance or throws for the first absent one. The instance only stores these final
 * references and the root.
 */
package com.privobex.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privobex.tv.R;

/**
 * Each version value has its own TextView separate from its label TextView, so text set on
 * tvUpdateCurrentVersion or tvUpdateNewVersion leaves the label views untouched.
 */
public final class DialogUpdateAppMobileBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Barrier is a ConstraintLayout helper that extends View, which is why the id lookup can return
   * it like any child; it positions other children rather than showing content.
   */
  @NonNull
  public final Barrier barrier1;

  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final Button btnUpdateCancel;

  @NonNull
  public final ImageView ivUpdateArrow;

  @NonNull
  public final ProgressBar pbUpdateIsLoading;

  /**
   * Both the ScrollView and the release-notes TextView are bound, so scroll position and text can
   * be handled separately.
   */
  @NonNull
  public final ScrollView svReleaseNotes;

  @NonNull
  public final TextView tvUpdateCurrentVersion;

  @NonNull
  public final TextView tvUpdateCurrentVersionLabel;

  @NonNull
  public final TextView tvUpdateMessage;

  @NonNull
  public final TextView tvUpdateNewVersion;

  @NonNull
  public final TextView tvUpdateNewVersionLabel;

  @NonNull
  public final TextView tvUpdateReleaseNotes;

  @NonNull
  public final TextView tvUpdateReleaseNotesLabel;

  @NonNull
  public final TextView tvUpdateTitle;

  /**
   * Only bind calls this, with arguments in the same order as the fields: barrier first, title
   * last.
   */
  private DialogUpdateAppMobileBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrier1, @NonNull Button btnUpdate, @NonNull Button btnUpdateCancel,
      @NonNull ImageView ivUpdateArrow, @NonNull ProgressBar pbUpdateIsLoading,
      @NonNull ScrollView svReleaseNotes, @NonNull TextView tvUpdateCurrentVersion,
      @NonNull TextView tvUpdateCurrentVersionLabel, @NonNull TextView tvUpdateMessage,
      @NonNull TextView tvUpdateNewVersion, @NonNull TextView tvUpdateNewVersionLabel,
      @NonNull TextView tvUpdateReleaseNotes, @NonNull TextView tvUpdateReleaseNotesLabel,
      @NonNull TextView tvUpdateTitle) {
    this.rootView = rootView;
    this.barrier1 = barrier1;
    this.btnUpdate = btnUpdate;
    this.btnUpdateCancel = btnUpdateCancel;
    this.ivUpdateArrow = ivUpdateArrow;
    this.pbUpdateIsLoading = pbUpdateIsLoading;
    this.svReleaseNotes = svReleaseNotes;
    this.tvUpdateCurrentVersion = tvUpdateCurrentVersion;
    this.tvUpdateCurrentVersionLabel = tvUpdateCurrentVersionLabel;
    this.tvUpdateMessage = tvUpdateMessage;
    this.tvUpdateNewVersion = tvUpdateNewVersion;
    this.tvUpdateNewVersionLabel = tvUpdateNewVersionLabel;
    this.tvUpdateReleaseNotes = tvUpdateReleaseNotes;
    this.tvUpdateReleaseNotesLabel = tvUpdateReleaseNotesLabel;
    this.tvUpdateTitle = tvUpdateTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateAppMobileBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root element's layout_ attributes are not turned into LayoutParams until
    // it is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateAppMobileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag is fixed so that inflate returns the new root itself; when attachment is
    // requested, the root is added to the parent below instead.
    View root = inflater.inflate(R.layout.dialog_update_app_mobile, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, or this call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateAppMobileBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still in "id".
    int id;
    missingId: {
      id = R.id.barrier1;
      // This is the first lookup: if the barrier id is missing, no other id is checked and the
      // exception names barrier1.
      Barrier barrier1 = ViewBindings.findChildViewById(rootView, id);
      if (barrier1 == null) {
        break missingId;
      }

      id = R.id.btn_update;
      Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.btn_update_cancel;
      Button btnUpdateCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateCancel == null) {
        break missingId;
      }

      id = R.id.iv_update_arrow;
      ImageView ivUpdateArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivUpdateArrow == null) {
        break missingId;
      }

      id = R.id.pb_update_is_loading;
      ProgressBar pbUpdateIsLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbUpdateIsLoading == null) {
        break missingId;
      }

      id = R.id.sv_release_notes;
      // The generic lookup casts to the variable's type, so a view with this id that is not a
      // ScrollView throws ClassCastException instead of the missing-view error.
      ScrollView svReleaseNotes = ViewBindings.findChildViewById(rootView, id);
      if (svReleaseNotes == null) {
        break missingId;
      }

      id = R.id.tv_update_current_version;
      TextView tvUpdateCurrentVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateCurrentVersion == null) {
        break missingId;
      }

      id = R.id.tv_update_current_version_label;
      TextView tvUpdateCurrentVersionLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateCurrentVersionLabel == null) {
        break missingId;
      }

      id = R.id.tv_update_message;
      TextView tvUpdateMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateMessage == null) {
        break missingId;
      }

      id = R.id.tv_update_new_version;
      TextView tvUpdateNewVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateNewVersion == null) {
        break missingId;
      }

      id = R.id.tv_update_new_version_label;
      TextView tvUpdateNewVersionLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateNewVersionLabel == null) {
        break missingId;
      }

      id = R.id.tv_update_release_notes;
      TextView tvUpdateReleaseNotes = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateReleaseNotes == null) {
        break missingId;
      }

      id = R.id.tv_update_release_notes_label;
      TextView tvUpdateReleaseNotesLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateReleaseNotesLabel == null) {
        break missingId;
      }

      id = R.id.tv_update_title;
      TextView tvUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateTitle == null) {
        break missingId;
      }

      // Built only when all fourteen lookups succeed; a root that is not a ConstraintLayout fails
      // with ClassCastException at this cast.
      return new DialogUpdateAppMobileBinding((ConstraintLayout) rootView, barrier1, btnUpdate,
          btnUpdateCancel, ivUpdateArrow, pbUpdateIsLoading, svReleaseNotes,
          tvUpdateCurrentVersion, tvUpdateCurrentVersionLabel, tvUpdateMessage, tvUpdateNewVersion,
          tvUpdateNewVersionLabel, tvUpdateReleaseNotes, tvUpdateReleaseNotesLabel, tvUpdateTitle);
    }
    // Reports the id by resource name, for example "com.privobex.tv:id/barrier1", not the
    // raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException with the resource name appended, so the failure happens at
    // bind time rather than on later use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
