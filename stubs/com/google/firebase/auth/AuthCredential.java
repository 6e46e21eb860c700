// Stand-in for com.google.firebase.auth.AuthCredential of firebase-auth, which is not served here:
// the credential handed to FirebaseAuth.signInWithCredential (a Google ID token).
package com.google.firebase.auth;

public class AuthCredential {
    private final String provider;
    private final String idToken;
    private final String accessToken;

    AuthCredential(String provider, String idToken, String accessToken) {
        this.provider = provider;
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    public String getProvider() {
        return provider;
    }

    String getIdToken() {
        return idToken;
    }

    String getAccessToken() {
        return accessToken;
    }
}
