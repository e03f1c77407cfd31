// Stand-in for Google Sign-In's GoogleSignInAccount: a device account and the scopes granted to it.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {

  private final Account account;
  private final Set<Scope> grantedScopes = new HashSet<>();

  GoogleSignInAccount(String name, Collection<String> scopes) {
    account = new Account(name, SignInHubActivity.ACCOUNT_TYPE);
    for (String scope : scopes) {
      grantedScopes.add(new Scope(scope));
    }
  }

  public Account getAccount() {
    return account;
  }

  /** The device account holds no profile, so there is no display name. */
  public String getDisplayName() {
    return null;
  }

  public String getEmail() {
    return account.name;
  }

  public Set<Scope> getGrantedScopes() {
    return grantedScopes;
  }
}
