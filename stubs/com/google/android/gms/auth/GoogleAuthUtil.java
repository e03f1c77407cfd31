// Stand-in for Play services' GoogleAuthUtil: only the token calls GoogleAccountCredential makes; the token is local.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {

  private GoogleAuthUtil() {
  }

  /**
   * No token service here: the token only names the account. The Drive stand-in server does not
   * check it.
   */
  public static String getToken(Context context, String accountName, String scope) {
    return "local-" + accountName;
  }

  public static void clearToken(Context context, String token) {
  }
}
