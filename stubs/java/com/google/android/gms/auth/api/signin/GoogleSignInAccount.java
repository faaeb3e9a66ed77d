// Stand-in for a Google sign-in account: id, display name and e-mail, with no photo.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String id, name, email;

    public GoogleSignInAccount(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public String getId() { return id; }

    public String getDisplayName() { return name; }

    public String getEmail() { return email; }

    public Uri getPhotoUrl() { return null; }
}
