// Stand-in for Google Sign-In's GoogleSignInOptions: just the scopes asked for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;

public class GoogleSignInOptions {

  /** The user's id and basic profile. */
  public static final GoogleSignInOptions DEFAULT_SIGN_IN =
      new GoogleSignInOptions(new ArrayList<>(Arrays.asList(Scopes.OPEN_ID, Scopes.PROFILE)));

  final ArrayList<String> scopes;

  private GoogleSignInOptions(ArrayList<String> scopes) {
    this.scopes = scopes;
  }

  public static final class Builder {

    /**
     * Scopes are kept in a list here, so a scope asked for twice is kept twice. Google Sign-In
     * keeps them in a set, which drops duplicates.
     */
    private final ArrayList<String> scopes;

    public Builder(GoogleSignInOptions options) {
      scopes = new ArrayList<>(options.scopes);
    }

    public Builder requestEmail() {
      return requestScopes(new Scope(Scopes.EMAIL));
    }

    public Builder requestScopes(Scope scope, Scope... scopes) {
      this.scopes.add(scope.getScopeUri());
      for (Scope s : scopes) {
        this.scopes.add(s.getScopeUri());
      }
      return this;
    }

    public GoogleSignInOptions build() {
      return new GoogleSignInOptions(new ArrayList<>(scopes));
    }
  }
}
