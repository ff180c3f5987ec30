// Stand-in for Google sign-in (Play services), which no registry here serves as a jar. It signs
// nobody in: the sign-in Intent is answered by whoever receives it, and the result Intent carries
// the account as the extras "email", "displayName" and "idToken". No result, or one without an
// email, is a failed or cancelled sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
  private GoogleSignIn() {}

  public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
    return new GoogleSignInClient(options);
  }

  public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
    final String email = data == null ? null : data.getStringExtra("email");
    final GoogleSignInAccount account = email == null ? null
        : new GoogleSignInAccount(email, data.getStringExtra("displayName"), data.getStringExtra("idToken"));
    return new Task<GoogleSignInAccount>() {
      @Override public <X extends Throwable> GoogleSignInAccount getResult(Class<X> type) throws X {
        if (account != null) return account;
        ApiException e = new ApiException("sign-in cancelled or failed");
        if (type.isInstance(e)) throw type.cast(e);
        // A failure of any other type is wrapped in IllegalStateException here, whereas Play
        // services' Task throws RuntimeExecutionException.
        throw new IllegalStateException(e);
      }
    };
  }
}
