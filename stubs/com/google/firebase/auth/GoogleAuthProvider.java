// Stand-in for com.google.firebase.auth.GoogleAuthProvider of firebase-auth, which is not served here.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    /** A credential carrying the Google ID token (and access token, unused here). */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, idToken, accessToken);
    }
}
