// Stand-in for Play services' GoogleAuthException (caught by GoogleAccountCredential).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

  public GoogleAuthException(String message) {
    super(message);
  }
}
