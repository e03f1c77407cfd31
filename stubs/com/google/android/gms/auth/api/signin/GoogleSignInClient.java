// Stand-in for Google Sign-In's GoogleSignInClient: starts SignInHubActivity; sign-out forgets the account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

  private final Context context;
  private final GoogleSignInOptions options;

  GoogleSignInClient(Context context, GoogleSignInOptions options) {
    this.context = context;
    this.options = options;
  }

  public Intent getSignInIntent() {
    return new Intent(context, SignInHubActivity.class).putStringArrayListExtra("scopes", options.scopes);
  }

  public Task<Void> signOut() {
    GoogleSignIn.store(context).edit().clear().apply();
    return Tasks.forResult(null);
  }
}
