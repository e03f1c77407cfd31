// Stand-in for Google Sign-In's GoogleSignIn: the signed-in account is kept in this app's own preferences.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public final class GoogleSignIn {

  private GoogleSignIn() {
  }

  /** Holds "account" (the account name) and "scopes" (the granted scope URIs). */
  static SharedPreferences store(Context context) {
    return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
  }

  public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
    return new GoogleSignInClient(activity, options);
  }

  public static GoogleSignInAccount getLastSignedInAccount(Context context) {
    SharedPreferences prefs = store(context);
    String name = prefs.getString("account", null);
    return name == null ? null
        : new GoogleSignInAccount(name, prefs.getStringSet("scopes", Collections.emptySet()));
  }

  /** Reads the result of SignInHubActivity; without an account in it the task fails. */
  public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
    String name = data == null ? null : data.getStringExtra("account");
    if (name == null) {
      return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
    }
    return Tasks.forResult(new GoogleSignInAccount(name, data.getStringArrayListExtra("scopes")));
  }
}
