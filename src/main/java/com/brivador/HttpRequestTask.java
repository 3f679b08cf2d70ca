/*
 * Runnable HTTP request that callers configure through getWithParams, postBody, postWithParams or
 * setRequest; setRequest stores the settings and hands the task to RequestQueue, which runs it on
 * its own thread. run calls execute up to three times with growing pauses and may rewrite the URL
 * once to a backup host. It reports to the Handler with -103 and the response bytes, -105 and the
 * file name for a finished download, -104 for download progress, or -102 and a JSON error.
 * responseType 3 appends a resumable download to file, and any other type buffers the body and
 * passes it through CommonUtils.decryptResponse.
 */
package com.brivador;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestTask implements Runnable {
    private static final String LOG_TAG = HttpRequestTask.class.getSimpleName();
    private String url;
    /**
     * 0 sends GET; any other value sends POST.
     */
    private int method;
    /**
     * Form fields for a POST, also echoed into error reports by buildJsonParams.
     */
    private List<NameValuePair> params;
    /**
     * Raw POST body, used only when params is null.
     */
    private byte[] body;
    /**
     * 3 selects the resumable file download path in both execute and run.
     */
    private int responseType;
    /**
     * Applied through NetworkUtils.applyNetworkMode before every attempt.
     */
    private int networkMode;
    /**
     * Once it is 1, run no longer rewrites the URL to a backup host; the four-argument constructor
     * can preset it.
     */
    private int usedFallback = 0;
    private Context context;
    Proxy proxy = null;
    private Handler handler;
    /**
     * Download target, which must be non-null when responseType is 3 because execute reads its
     * length first.
     */
    private File file;

    public HttpRequestTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public HttpRequestTask(Context context, Handler handler, File file, int usedFallback) {
        this.context = context;
        this.handler = handler;
        this.file = file;
        this.usedFallback = usedFallback;
    }

    /**
     * Gives null when there are no params, and a pair whose put throws is skipped rather than
     * failing the whole object.
     */
    private JSONObject buildJsonParams() {
        if (params == null)
            return null;

        JSONObject paramJson = new JSONObject();
        for (NameValuePair o : params) {
            try {
                paramJson.put(o.getName(), o.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return paramJson;
    }

    /**
     * Encodes params as UTF-8 form data, e.g. name "a b" with value "1&2" becomes "a+b=1%262"; it
     * returns null when params is null or encoding throws.
     */
    private byte[] buildFormBody() {
        if (params == null)
            return null;

        try {
            StringBuffer buffer = new StringBuffer();
            boolean first = true;
            for (NameValuePair o : params) {
                if (first) {
                    first = false;
                } else {
                    buffer.append("&");
                }
                buffer.append(URLEncoder.encode(o.getName(), "utf-8"));
                buffer.append("=");
                buffer.append(URLEncoder.encode(o.getValue(), "utf-8"));
            }
            return buffer.toString().getBytes("utf-8");
        } catch (Exception e) {
        }

        return null;
    }

    // Returns the decoded response bytes, 1 for a finished download,
    // 2 for a download that got partly written before failing, or null
    public Object execute(int retrySeq) {
        int curNetworkType = NetworkUtils.getNetworkType(context);

        // The first two attempts get a 15 s connect and read timeout; every other retrySeq,
        // including the third, gets 35 s.
        int timeOut = retrySeq == 1 || retrySeq == 2 ? 15 * 1000 : 35 * 1000;

        // Remembered so the catch below can tell whether this attempt appended any bytes.
        long fileOldSize = 0;
        if (responseType == 3)
            fileOldSize = file.length();

        HttpClient httpClient = null;
        try
        {
            Logger.d(LOG_TAG, "conProcess");


            httpClient = new DefaultHttpClient();

            try {
                final HttpParams httpParameters = httpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
                HttpConnectionParams.setSoTimeout(httpParameters, timeOut);
                // Redirects are not followed, so a 3xx status reaches the default case and counts
                // as a failure.
                httpClient.getParams().setParameter(
                        "http.protocol.handle-redirects", false);
            } catch (Exception e) {
            }

            URL urlObj = new URL(this.url);

            String pathQueryAndStr;

            String host = urlObj.getHost();
            int port = urlObj.getPort();
            String portStr = port == -1 ? "" : ":" + String.valueOf(port);
            String path = urlObj.getPath();
            String query = urlObj.getQuery();
            String queryStr = query != null ? "?" + query : "";

            if (curNetworkType == 1) {
                // Route through the carrier's WAP gateway; the real host goes in X-Online-Host
                String mobileHost = Config.getInstance(context).useTestServer ? "10.0.0.200:80" : "10.0.0.172:80";
                pathQueryAndStr = "http://" + mobileHost + path + queryStr;
            } else {
                // The URL is rebuilt from its parts, which drops any fragment, and the port is
                // written only when the URL gave one.
                pathQueryAndStr = urlObj.getProtocol() + "://" + host + portStr + path + queryStr;
            }

            Logger.d(LOG_TAG, "con_type=" + curNetworkType + ";url=" + pathQueryAndStr);

            HttpRequestBase httpRequest;
            if (this.method == 0) {
                httpRequest = new HttpGet(pathQueryAndStr);
            } else {
                HttpPost httpPost = new HttpPost(pathQueryAndStr);
                httpRequest = httpPost;

                // Form params take priority over a raw body, and a POST with neither is sent with
                // no entity.
                if (params != null) {
                    byte[] formBody = buildFormBody();
                    if (formBody != null) {
                        ByteArrayEntity byteArrayEntity = new ByteArrayEntity(formBody);
                        byteArrayEntity.setContentType("application/x-www-form-urlencoded; text/html; charset=utf-8");
                        httpPost.setEntity(byteArrayEntity);
                    }
                } else {
                    if (body != null) {
                        ByteArrayEntity byteArrayEntity = new ByteArrayEntity(body);
                        byteArrayEntity.setContentType("application/octet-stream");
                        httpPost.setEntity(byteArrayEntity);
                    }
                }
            }

            // Shared headers are applied first, so setHeader below replaces any C_C_TP or
            // X-Online-Host value they carried.
            Map<String, String> headers = CommonUtils.getHeaders();
            for (Map.Entry<String, String> entry: headers.entrySet()) {
                httpRequest.setHeader(entry.getKey(), entry.getValue());
            }

            httpRequest.setHeader("C_C_TP", String.valueOf(curNetworkType));
            if (curNetworkType == 1) {
                httpRequest.setHeader("X-Online-Host", host + portStr);
            }

            if (this.responseType == 3) {
                // Resume the download after the bytes already in the file
                long initPos = this.file.length();
                // A file already holding 4096 bytes sends "bytes=4096-".
                httpRequest.setHeader("Range", String.format("bytes=%d-", initPos));

                HttpResponse response = httpClient.execute(httpRequest);

                int statusCode = response.getStatusLine().getStatusCode();
                Logger.d(LOG_TAG, "status_code=" + statusCode);
                switch (statusCode) {
                    // A server that ignores Range sends the whole body: it replaces the file.
                    case HttpStatus.SC_OK:
                        initPos = 0;
                    case HttpStatus.SC_PARTIAL_CONTENT:
                        break;
                    // 416 means the server has nothing past the current length; the file is
                    // deleted and the case falls through to return null, so the next attempt asks
                    // from byte 0.
                    case HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE:
                        try {
                            this.file.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    default:
                        return null;
                }

                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                // Opened in append mode on a 206, so the new bytes follow those already in the file.
                try (FileOutputStream out = new FileOutputStream(this.file, initPos > 0)) {
                    byte[] buf = new byte[8192];
                    long writeSize = 0;
                    long curBodySize = entity.getContentLength();
                    while(true) {
                        int length = inputStream.read(buf);
                        if (length <= 0)
                            break;

                        out.write(buf, 0, length);
                        writeSize += length;
                        // Progress is sent as "written,total" with both counts offset by initPos, e.g.
                        // 1000 bytes already stored and 500 of a 2000-byte body written gives
                        // "1500,3000".
                        this.handler.sendMessage(Message.obtain(this.handler,
                                -104, String.valueOf(writeSize + initPos)
                                        + "," + String.valueOf(curBodySize + initPos)));
                    }
                }

                // Integer 1 tells run the download finished.
                return 1;
            } else {
                HttpResponse response = httpClient.execute(httpRequest);

                int statusCode = response.getStatusLine().getStatusCode();
                Logger.d(LOG_TAG, "status_code=" + statusCode);
                switch (statusCode) {
                    case HttpStatus.SC_OK:
                    case HttpStatus.SC_PARTIAL_CONTENT:
                        break;
                    default:
                        return null;
                }

                InputStream inputStream = response.getEntity().getContent();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte [] buf = new byte[1024 * 40];
                while (true) {
                    int length = inputStream.read(buf);

                    if (length <= 0) {
                        break;
                    }

                    outputStream.write(buf, 0, length);
                }

                byte[] bufBytes = outputStream.toByteArray();

                // The whole body is held in memory before decryptResponse, and its result is what
                // run passes on with -103.
                return CommonUtils.decryptResponse(bufBytes, "YOUR_RESPONSE_KEY");
            }
        }
        catch (Exception e)
        {
            Logger.e(LOG_TAG, e);

            // A download that grew before failing returns 2 so run resets its retry count; one
            // that gained nothing returns null and uses up an attempt.
            if (this.responseType == 3 && this.file.length() != fileOldSize)
                return 2;

            return null;
        }
        finally
        {
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * All fields must be passed in this one call, because the task is enqueued at once and
     * RequestQueue may start run on another thread before this returns.
     */
    public void setRequest(int methodIndex, String url, List<NameValuePair> params, byte[] body, int responseType, int networkMode) {
        Logger.d(LOG_TAG, "method:" + methodIndex + " ,url:" + url + " ,data:" + params  + "rspType:" + responseType);

        this.method = methodIndex;
        this.url = url;
        this.params = params;
        this.body = body;
        this.responseType = responseType;
        this.networkMode = networkMode;

        RequestQueue.getInstance().enqueue(this);
    }

    public void getWithParams(String url, List<NameValuePair> params, int responseType, int networkMode) {
        StringBuffer fullUrl = new StringBuffer(url);
        if (params != null) {
            if (fullUrl.indexOf("?") >= 0) {
                fullUrl.append("&");
            } else {
                fullUrl.append("?");
            }

            for (int idx = 0; idx < params.size(); idx++) {
                NameValuePair o = params.get(idx);
                fullUrl.append(URLEncoder.encode(o.getName()) + "=" + URLEncoder.encode(o.getValue()));
                if (idx != params.size() - 1) {
                    fullUrl.append("&");
                }
            }
        }

        setRequest(0, fullUrl.toString(), null, null, responseType, networkMode);
    }

    public void postBody(String url, byte[] body, int responseType, int networkMode) {
        setRequest(1, url, null, body, responseType, networkMode);
    }

    public void postWithParams(String url, List<NameValuePair> params, int responseType, int networkMode) {
        setRequest(1, url, params, null, responseType, networkMode);
    }

	@Override
	public void run() {
		Logger.d(LOG_TAG, "run");
		
        Object retBytes = null;
		int retry = 0;
		int totalCount = 0;
		
		try {
			
			
			// Attempts wait 0, 2 and 4 seconds before running, and setting retry back to 0 starts
			// that schedule again.
			while(retry < 3)
			{
				retry++;

				CommonUtils.sleep((retry - 1) * 2000);

				totalCount++;
                NetworkUtils.applyNetworkMode(context, networkMode);
				Logger.d(LOG_TAG, "while retry=" + retry + ";total_cnt=" + totalCount);
				
				retBytes = execute(retry);

                // After the last failed attempt, switch once to the backup host and start over
                boolean fallbacked = false;
                if (retBytes == null && retry == 3 && usedFallback == 0) {
                    usedFallback = 1;

                    // The primary prefix is checked first; otherwise the first backup prefix that
                    // matches, in array order, is replaced by the host at the same index, and if
                    // none match the failure stands.
                    if (url.startsWith(HostMappings.primaryPrefix)) {
                        url = HostMappings.primaryHost + url.substring(HostMappings.primaryPrefix.length());
                        fallbacked = true;
                    } else {
                        for (int i = 0; i < HostMappings.backupPrefixes.length; i++) {
                           if (url.startsWith(HostMappings.backupPrefixes[i])) {
                               url = HostMappings.backupHosts[i] + url.substring(HostMappings.backupPrefixes[i].length());
                               fallbacked = true;
                               break;
                           }
                        }
                    }

                    // A rewrite gives three fresh attempts against the new host, and because
                    // usedFallback is now 1 it happens at most once per task.
                    if (fallbacked) {
                        retry = 0;
                        continue;
                    }
                }

				if(null != retBytes) {
                    // A partly written download starts the retries over
                    if (retBytes instanceof Integer && (Integer) retBytes == 2) {
                        // There is no cap on these restarts; each only needs the failed attempt to
                        // have grown the file.
                        retry = 0;
                        continue;
                    }

                    // With no handler the result is dropped, but the task still returns and
                    // completes.
                    if (handler != null) {
                        Logger.d(LOG_TAG, "http ok rspType=" + responseType);
                        if (responseType == 3) {
                            this.handler.sendMessage(Message.obtain(this.handler,
                                    -105, this.file.getName()));
                        } else {
                            byte[] bytes = (byte[]) retBytes;
                            this.handler.sendMessage(Message.obtain(this.handler,
                                    -103, bytes));
                        }
                    }

                    return;
                }
			}
			
			// This always holds here, because the loop only exits once retry reaches 3.
			if( retry==3 )
			{
				JSONObject err = new JSONObject();
				try {
                    err.put("httpError", "retry timeout");
                    err.put("cmdParamter", buildJsonParams());
				} catch (JSONException e) {
					e.printStackTrace();
				}

                if(null != handler) {
                    handler.sendMessage(Message.obtain(handler, -102, err));
                }
			}
		} catch (Exception e) {
			// An unexpected exception blocks this task's thread for 10 seconds before -102 is sent
			// with the exception text, and the queue slot is freed only afterwards in finally.
			e.printStackTrace();

			try {
				Thread.sleep(10000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			JSONObject err = new JSONObject();
			try {
				err.put("httpError", e.toString());
                err.put("cmdParamter", buildJsonParams());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

            if(null != handler) {
                handler.sendMessage(Message.obtain(handler, -102, err));
            }
		}
		finally {
            // Runs on every exit, including the early returns, so this task always leaves the
            // running list and the next pending one can start.
            RequestQueue.getInstance().onComplete(this);
		}
	}
}
