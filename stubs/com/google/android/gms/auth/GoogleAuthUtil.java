// Stand-in for Play services' GoogleAuthUtil: issues each account a token of its own (a fixed prefix plus the account name) and forgets it on clearToken.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final String TOKEN_PREFIX = "token-";
    /** Tokens issued, by account name. */
    private static final Map<String, String> sTokens = new HashMap<>();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        synchronized (sTokens) {
            String token = sTokens.get(account.name);
            if (token == null) {
                token = TOKEN_PREFIX + account.name;
                sTokens.put(account.name, token);
            }
            return token;
        }
    }

    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
        synchronized (sTokens) {
            sTokens.values().remove(token);
        }
    }
}
