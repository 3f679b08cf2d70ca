/*
 * Stand-in for the Play services common API: ApiException carries the status code of a failed
 * call (for example 12501 when the sign-in screen returned no account).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super(statusCode + ": ");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
