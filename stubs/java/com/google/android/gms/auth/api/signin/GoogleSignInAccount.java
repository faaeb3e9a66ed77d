// Stand-in for a Google sign-in account, under the shrunk member names the app calls: z() id,
// v() display name, w() e-mail, B() photo.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String id, name, email;

    public GoogleSignInAccount(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public String z() { return id; }

    public String v() { return name; }

    public String w() { return email; }

    public Uri B() { return null; }
}
