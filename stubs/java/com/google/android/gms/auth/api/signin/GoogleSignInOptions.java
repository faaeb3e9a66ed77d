// Stand-in for Google sign-in options: DEFAULT_SIGN_IN is the default sign-in; the builder's shrunk
// calls (c, e: request profile and e-mail; d: account name; b: request id token) are recorded only,
// as no Google server is reached here.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

    public final String accountName;

    private GoogleSignInOptions(String accountName) { this.accountName = accountName; }

    public static class Builder {
        private String accountName;

        public Builder(GoogleSignInOptions base) { accountName = base.accountName; }

        public Builder c() { return this; }

        public Builder e() { return this; }

        public Builder d(String name) { accountName = name; return this; }

        public Builder b() { return this; }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(accountName); }
    }
}
