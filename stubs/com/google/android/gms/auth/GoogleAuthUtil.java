// Stand-in for Google Play services' sign-in (a service, not rebuilt): only what google-api-client-android's
// GoogleAccountCredential calls. An account of type com.google that AccountManager holds gets a token; any other
// name needs the user, who is asked to add the account.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;

public final class GoogleAuthUtil {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                // Unlike Play services, which fetches an OAuth token from Google's servers, this
                // stub only returns the Base64 of the account name and scope.
                return Base64.encodeToString((accountName + " " + scope).getBytes(), Base64.NO_WRAP);
            }
        }
        var intent = new Intent(Settings.ACTION_ADD_ACCOUNT)
                .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{GOOGLE_ACCOUNT_TYPE});
        throw new UserRecoverableAuthException("NeedPermission", intent);
    }

    /**
     * Tokens are made anew on each call, so there is nothing to clear.
     */
    public static void clearToken(Context context, String token) {
    }
}
