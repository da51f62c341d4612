/*
 * Binds the login screen layout to typed fields. The inflate overloads build
 * R.layout.activity_login and pass the tree to bind, which looks up the two buttons and two text
 * fields by ID and gives them, with the LinearLayout root, to the private constructor. Callers
 * then use the public final fields, and getRoot as the content view.
 */
package com.alrorix.tinhtien.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.tinhtien.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnGoogleSignIn;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final EditText editEmail;

  @NonNull
  public final EditText editPassword;

  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull Button btnGoogleSignIn,
      @NonNull Button btnLogin, @NonNull EditText editEmail, @NonNull EditText editPassword) {
    this.rootView = rootView;
    this.btnGoogleSignIn = btnGoogleSignIn;
    this.btnLogin = btnLogin;
    this.editEmail = editEmail;
    this.editPassword = editPassword;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes the call return the layout root itself, which bind
    // needs. Passing true with a null parent would throw a NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a break leaves it holding the first missing view's ID. Only
    // a full set of four views reaches the return inside the block.
    missingId: {
      id = R.id.btnGoogleSignIn;
      Button btnGoogleSignIn = ViewBindings.findChildViewById(rootView, id);
      if (btnGoogleSignIn == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.editEmail;
      EditText editEmail = ViewBindings.findChildViewById(rootView, id);
      if (editEmail == null) {
        break missingId;
      }

      id = R.id.editPassword;
      EditText editPassword = ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      // rootView must be a LinearLayout; any other root type throws a ClassCastException here.
      return new ActivityLoginBinding((LinearLayout) rootView, btnGoogleSignIn, btnLogin, editEmail,
          editPassword);
    }
    // getResourceName turns the numeric ID into its package:type/entry name so the exception
    // message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
