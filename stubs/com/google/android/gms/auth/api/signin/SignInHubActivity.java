// Stand-in for Google Sign-In's sign-in activity: signs in with the device's first Google account, cancels when there is none.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;

public class SignInHubActivity extends Activity {

  static final String ACCOUNT_TYPE = "com.google";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
    if (accounts.length == 0) {
      setResult(RESULT_CANCELED);
    } else {
      // Every scope asked for is granted.
      ArrayList<String> scopes = getIntent().getStringArrayListExtra("scopes");
      GoogleSignIn.store(this).edit()
          .putString("account", accounts[0].name)
          .putStringSet("scopes", new HashSet<>(scopes))
          .apply();
      setResult(RESULT_OK, new Intent().putExtra("account", accounts[0].name).putStringArrayListExtra("scopes", scopes));
    }
    finish();
  }
}
