// Stand-in for Google Play services' sign-in (a service, not rebuilt): only what google-api-client-android's
// GoogleAccountCredential calls.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
