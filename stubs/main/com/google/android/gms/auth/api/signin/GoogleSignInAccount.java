// Stand-in for Play services' signed-in account: the email, display name and id token that the
// sign-in result carries. See GoogleSignIn.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
  private final String email, displayName, idToken;

  GoogleSignInAccount(String email, String displayName, String idToken) {
    this.email = email;
    this.displayName = displayName;
    this.idToken = idToken;
  }

  public String getEmail() { return email; }
  public String getDisplayName() { return displayName; }
  public String getIdToken() { return idToken; }
}
