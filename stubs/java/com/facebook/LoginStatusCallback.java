/*
 * Stand-in for the Facebook SDK: LoginStatusCallback hears whether an earlier login can be reused.
 */
package com.facebook;

public interface LoginStatusCallback {
    void onCompleted(AccessToken accessToken);

    void onFailure();

    void onError(Exception exception);
}
