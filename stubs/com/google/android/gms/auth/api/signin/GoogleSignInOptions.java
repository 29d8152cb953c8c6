package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in's options (sign-in is a Google service, not rebuilt here).
 */
public class GoogleSignInOptions
{
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null);

    final String mServerClientId;

    GoogleSignInOptions(String serverClientId)
    {
        mServerClientId = serverClientId;
    }

    public static final class Builder
    {
        private String mServerClientId;

        public Builder(GoogleSignInOptions options)
        {
            mServerClientId = options.mServerClientId;
        }

        public Builder requestIdToken(String serverClientId)
        {
            mServerClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions(mServerClientId);
        }
    }
}
