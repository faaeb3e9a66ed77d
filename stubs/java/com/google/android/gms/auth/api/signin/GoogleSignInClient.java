// Stand-in for the Google sign-in client: the sign-in intent names the stand-in's sign-in screen,
// which does not exist here, so a sign-in result only comes from whoever answers that intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "signin.standin.SIGN_IN";

    public Intent getSignInIntent() { return new Intent(ACTION_SIGN_IN); }

    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return new Task<>(null, null);
    }
}
