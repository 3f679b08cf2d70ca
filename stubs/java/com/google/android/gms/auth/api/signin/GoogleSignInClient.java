/*
 * Stand-in for Google Sign-In: GoogleSignInClient gives the Intent that opens the sign-in screen
 * (action SIGN_IN_ACTION) and signs the kept account out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private static final String SIGN_IN_ACTION = "stub.google.signin.SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(SIGN_IN_ACTION);
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return new Task<>(null, null);
    }
}
