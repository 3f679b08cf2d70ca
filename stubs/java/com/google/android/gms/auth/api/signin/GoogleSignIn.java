/*
 * Stand-in for Google Sign-In: GoogleSignIn reads the sign-in screen's result and keeps the last
 * signed-in account (static) until GoogleSignInClient.signOut clears it. There is no account
 * until a sign-in result arrives.
 *
 * The sign-in screen's result Intent (tests build one) carries the account as String extras:
 *   "id"      the account id (required: without it the sign-in failed),
 *   "idToken" the ID token,
 *   "email"   the email address.
 * A null Intent or one without "id" gives a Task whose getResult throws ApiException 12501.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    /** Status code of a sign-in that returned no account. */
    private static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("id"),
                data.getStringExtra("idToken"), data.getStringExtra("email"));
        lastAccount = account;
        return new Task<>(account, null);
    }
}
