/*
 * How a login ends, told to the game: onSuccess and onFail carry the kind ("auth" or ""), the
 * result JSON and an extra text; onClose means the user closed the login dialog.
 */
package com.brivador.inf;

public interface LoginCallback {
    void onSuccess(String type, String result, String extra);

    void onFail(String type, String result, String extra);

    void onClose();
}
