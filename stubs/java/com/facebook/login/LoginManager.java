/*
 * Stand-in for the Facebook SDK: LoginManager opens the login screen with
 * activity.startActivityForResult(intent, REQUEST_CODE); the intent has action LOGIN_ACTION and
 * the asked permissions as the String list extra "permissions". The screen's result comes back
 * through the hosting activity to CallbackManager.onActivityResult (see CallbackManager for the
 * result extras). retrieveLoginStatus answers from the current AccessToken, posted to the main
 * looper; logOut clears that token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LoginStatusCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    /** Request code of the login screen. */
    public static final int REQUEST_CODE = 7010;

    private static final String LOGIN_ACTION = "stub.facebook.LOGIN";
    private static LoginManager instance;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void retrieveLoginStatus(Context context, final LoginStatusCallback callback) {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token != null && !token.isExpired()) {
                callback.onCompleted(token);
            } else {
                callback.onFailure();
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
