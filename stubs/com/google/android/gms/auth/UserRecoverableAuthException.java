// Stand-in for Google Play services' sign-in (a service, not rebuilt): only what google-api-client-android's
// GoogleAccountCredential calls.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Sign-in needs the user: the intent is what the user is asked to do.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
