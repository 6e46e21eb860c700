// Stand-in for com.google.firebase.auth.FirebaseAuth of firebase-auth, which is not served here.
// Signs in the user named by a Google ID token's claims (no signature check, no server); the signed-in
// user is kept in SharedPreferences of the FirebaseApp's context, so it survives an app restart.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {
    private static final String PREFS = "com.google.firebase.auth.stub";

    private final SharedPreferences prefs;

    private FirebaseAuth(FirebaseApp app) {
        prefs = app.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Throws IllegalStateException when FirebaseApp is not initialized, as the real one does. */
    public static FirebaseAuth getInstance() {
        return new FirebaseAuth(FirebaseApp.getInstance());
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            return null;
        }
        return new FirebaseUser(uid, prefs.getString("email", null), prefs.getString("displayName", null),
                prefs.getString("providerId", null));
    }

    public void signOut() {
        prefs.edit().clear().commit();
    }

    /**
     * Succeeds for a Google ID token (JWT header.payload.signature, base64url) whose claims have a
     * "sub": the user is uid "uid-"+sub with the claims' email and name. Fails with a
     * FirebaseAuthException for a missing or malformed token.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        JsonObject claims = credential == null ? null : claims(credential.getIdToken());
        if (claims == null || claim(claims, "sub") == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed or has expired."));
        }
        final FirebaseUser user = new FirebaseUser("uid-" + claim(claims, "sub"), claim(claims, "email"),
                claim(claims, "name"), "firebase");
        prefs.edit()
                .putString("uid", user.getUid())
                .putString("email", user.getEmail())
                .putString("displayName", user.getDisplayName())
                .putString("providerId", user.getProviderId())
                .commit();
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    private static JsonObject claims(String idToken) {
        if (idToken == null) {
            return null;
        }
        String[] parts = idToken.split("\\.", -1);
        if (parts.length != 3) {
            return null;
        }
        try {
            byte[] decoded = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            String payload = new String(decoded, StandardCharsets.UTF_8);
            JsonElement claims = JsonParser.parseString(payload);
            return claims.isJsonObject() ? claims.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String claim(JsonObject claims, String name) {
        JsonElement value = claims.get(name);
        return value == null || !value.isJsonPrimitive() || value.getAsString().isEmpty() ? null : value.getAsString();
    }
}
