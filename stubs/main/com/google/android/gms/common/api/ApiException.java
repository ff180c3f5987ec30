// Stand-in for Play services' API failure, thrown by a failed or cancelled sign-in. See
// GoogleSignIn.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
  /**
   * Built from a message here, unlike Play services' ApiException, which takes a Status.
   */
  public ApiException(String message) { super(message); }
}
