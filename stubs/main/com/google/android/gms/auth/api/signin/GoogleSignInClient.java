// Stand-in for Play services' sign-in client: it hands out the Intent that asks for an account.
// See GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
  private final GoogleSignInOptions options;

  GoogleSignInClient(GoogleSignInOptions options) { this.options = options; }

  public Intent getSignInIntent() {
    return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
        .putExtra("serverClientId", options.serverClientId)
        .putExtra("requestEmail", options.requestEmail);
  }
}
