/*
 * Binds the fragment_login layout, whose root is a LinearLayout rather than a ConstraintLayout,
 * into typed fields for two EditTexts, a Button, an error TextView and a ProgressBar. inflate
 * creates the tree and passes its root to bind. bind looks up the five ids and returns a holder,
 * or throws a NullPointerException naming the first id it does not find.
 */
package com.privobex.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privobex.tv.R;

public final class FragmentLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText emailEditText;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final EditText passwordEditText;

  @NonNull
  public final ProgressBar progressBar;

  private FragmentLoginBinding(@NonNull LinearLayout rootView, @NonNull EditText emailEditText,
      @NonNull TextView errorText, @NonNull Button loginButton,
      @NonNull EditText passwordEditText, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.emailEditText = emailEditText;
    this.errorText = errorText;
    this.loginButton = loginButton;
    this.passwordEditText = passwordEditText;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation, so the returned view is the LinearLayout root itself; if
    // attachToParent is true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by name.
    int id;
    missingId: {
      // Lookups run in field order, so email_edit_text is the one reported when it is missing,
      // even if others are missing too.
      id = R.id.email_edit_text;
      EditText emailEditText = ViewBindings.findChildViewById(rootView, id);
      if (emailEditText == null) {
        break missingId;
      }

      id = R.id.error_text;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.login_button;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.password_edit_text;
      EditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordEditText == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // If the layout's root were not a LinearLayout, this cast would throw a ClassCastException
      // rather than the missing-view error.
      return new FragmentLoginBinding((LinearLayout) rootView, emailEditText, errorText, loginButton,
          passwordEditText, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
