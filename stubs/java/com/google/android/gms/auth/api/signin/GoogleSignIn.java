// Stand-in for Google sign-in: nobody is signed in until a sign-in result carries an account
// (extras "id", "name", "email" of the result intent); that account stays signed in until
// signOut.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) { return lastAccount; }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data.getStringExtra("id");
        if (id == null) return new Task<>(null, new ApiException(8));
        lastAccount = new GoogleSignInAccount(id, data.getStringExtra("name"), data.getStringExtra("email"));
        return new Task<>(lastAccount, null);
    }
}
