/*
 * Stand-in for the Facebook SDK: CallbackManager turns the login screen's result, forwarded by
 * the hosting activity, into a call on the FacebookCallback registered through LoginManager.
 * The callback is called directly inside onActivityResult.
 *
 * For request code LoginManager.REQUEST_CODE the login screen's result (tests build one) is read
 * as:
 *   RESULT_OK with String extras "user_id" and "token": that becomes the current AccessToken and
 *     onSuccess(LoginResult) is called;
 *   RESULT_CANCELED: onCancel();
 *   any other result, or RESULT_OK without "user_id": onError, with the String extra "error" as
 *     the message when there is one.
 * Other request codes are not handled (false).
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
    private FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private CallbackManager() {
    }

    /** Used by LoginManager.registerCallback. */
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        this.loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            loginCallback.onCancel();
            return true;
        }
        String userId = data == null ? null : data.getStringExtra("user_id");
        if (resultCode == Activity.RESULT_OK && userId != null) {
            AccessToken token = new AccessToken(data.getStringExtra("token"), userId);
            AccessToken.setCurrentAccessToken(token);
            loginCallback.onSuccess(new LoginResult(token));
        } else {
            String error = data == null ? null : data.getStringExtra("error");
            loginCallback.onError(new FacebookException(error != null ? error : "Login failed"));
        }
        return true;
    }
}
