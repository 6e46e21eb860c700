// Stand-in for com.google.firebase.auth.FirebaseAuthException of firebase-auth, which is not served
// here: the failure of a sign-in with a bad credential.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
