package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in's options (sign-in is a Google service, not rebuilt here); signing out
 * reads none of them.
 */
public class GoogleSignInOptions
{
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder
    {
        public Builder(GoogleSignInOptions options)
        {
        }

        public Builder requestIdToken(String serverClientId)
        {
            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions();
        }
    }
}
