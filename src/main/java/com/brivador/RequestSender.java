/*
 * Sends one request of the SDK: the ParamHolder's http_data is posted to its http_url through
 * HttpRequestTask. With a file given the reply is downloaded into it instead. The task's result
 * reaches the caller's handler as -2 with the same obj when it succeeded (-103, or -105 for a
 * download), and as it came otherwise (-104 progress, -102 error).
 */
package com.brivador;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.Map;

public class RequestSender {
    private final Context context;

    public RequestSender(Context context) {
        this.context = context;
    }

    /**
     * usedFallback true presets the task as already moved to the backup host.
     */
    public void load(final Handler handler, ParamHolder holder, File file, boolean usedFallback) {
        Map<String, String> params = holder.getParams();
        Handler relay = new Handler(handler.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int what = (msg.what == -103 || msg.what == -105) ? -2 : msg.what;
                handler.sendMessage(Message.obtain(handler, what, msg.obj));
            }
        };
        HttpRequestTask task = new HttpRequestTask(context, relay, file, usedFallback ? 1 : 0);
        byte[] body = CommonUtils.transform(params.get("http_data")).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        task.postBody(params.get("http_url"), body, file != null ? 3 : 0, 0);
    }
}
