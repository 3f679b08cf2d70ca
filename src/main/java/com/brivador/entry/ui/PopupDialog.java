/*
 * A small question dialog: a title, a message and a confirm button; type 2 adds a cancel button.
 * The buttons tell the PopupCallback.
 */
package com.brivador.entry.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Not cancelable by back or an outside touch, so the dialog closes only through a button.
 */
public class PopupDialog extends AlertDialog {
    public interface PopupCallback {
        void onConfirm();

        void onCancel();
    }

    /**
     * 2 adds the cancel button; any other value shows confirm only.
     */
    private int type;
    private PopupCallback callback;

    public PopupDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPopupCallback(PopupCallback callback) {
        this.callback = callback;
    }

    /**
     * The buttons are set here, so setType and setPopupCallback must be called before show; the
     * click listeners call the callback directly, so it must not be null.
     */
    @Override
    public void show() {
        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onConfirm();
            }
        });
        if (type == 2) {
            setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    callback.onCancel();
                }
            });
        }
        super.show();
    }
}
