/*
 * Runs a Google sign-in followed by two server checks and reports the outcome through a
 * LoginCallback. showLoginDialog opens a full-screen dialog and calls startLogin, which reuses the
 * last signed-in Google account or launches the sign-in activity. handleSignInAccount keeps the
 * account fields and starts the gguser request, whose reply reaches userInfoHandler. On success
 * the account moves into GOOGLEEntry's static fields, then a pay login finishes at once and other
 * logins query cslg, whose reply reaches uiHandler. Dialog, toast and request-start work goes
 * through uiHandler messages, and every failure ends in handleLoginFailure.
 */
package com.brivador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.android.inf.ref.google.GOOGLEEntry;
import com.brivador.entry.ui.PopupDialog;
import com.brivador.inf.LoginCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLoginManager {
    public Activity activity;
    public AlertDialog dialog;
    private static final String TAG = GoogleLoginManager.class.getSimpleName();
    private static GoogleLoginManager instance;
    public LoginCallback callback;
    public String userId;
    public String idToken;
    public String email;
    GoogleSignInClient signInClient;
    private Button closeButton;
    private String thirdId;
    private String bindInfo;
    public long timestamp = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Maps a server user id (the cslg "u" value) or a reported role id to the Google user id that
     * was current when it was recorded; reportRoleInfo accepts only reports whose lookup gives the
     * current GOOGLEEntry.mUserid.
     */
    private Map<String, String> userIdMap = new HashMap<>();
    /**
     * Set from outside through setPendingReport; a successful cslg login clears it, and otherwise
     * the next reportRoleInfo uses it once to bind that report's roleId to the current Google id.
     */
    private boolean pendingReport = false;//是否待上报
    /**
     * Starts at 1 and goes back to 1 on failure; message 101 sets it, and setupDialog only logs
     * it.
     */
    private int loginUiState = 1;
    /**
     * True when the current attempt reused a cached Google account; handleLoginFailure then clears
     * it and retries once with the interactive sign-in instead of ending the login.
     */
    boolean autoSignIn = false;
    /**
     * Receives the gguser reply sent by queryGgUser; only what == -2 carries a response body, and
     * any other value counts as a request failure.
     */
    public Handler userInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.log();
            Logger.log("my msg.what:" + msg.what);

            String retcode = "";
            String thirdId = "";
            switch (msg.what) {
                case -2:
                    try {
                        // The body is decoded before it is parsed as UTF-8 JSON; a decode or parse
                        // exception goes to the catch and shows HTTP_VAL_RSP_ERR.
                        byte[] responseX = CommonUtils.decodeResponse((byte[]) msg.obj);
                        String jsonStr = new String(responseX, "utf-8");
                        Logger.log(jsonStr);
                        JSONObject userInfo = new JSONObject(jsonStr);

                        if (userInfo.has("code")) {
                            retcode = userInfo.getString("code");
                        }

                        if (userInfo.has("id")) {
                            thirdId = userInfo.getString("id");
                        }
                        // The server id is kept for requestCslgUserInfo, which sends it as 3rd_id;
                        // it is stored as empty when the reply has no id.
                        setThirdId(thirdId);

                        // Only the exact string "0" counts as success, so a missing code or a code
                        // of "1" both fail.
                        if (CommonUtils.isEmpty(retcode) || !"0".equals(retcode)) {//登录失败
                            String tmpstr = userInfo.optString("data");
                            if (CommonUtils.isEmpty(tmpstr) ||
                                    "{}".equals(tmpstr)) {
                                // An empty or "{}" data field is shown as TOKEN_EXPIRED, so the
                                // toast always carries a reason.
                                tmpstr = "TOKEN_EXPIRED";
                            }
                            showMessage(activity.getString(ResUtil.getStringId(activity, "sdk_login_fail")) + tmpstr);
                            handleLoginFailure();
                        } else {
                            //登录成功
                            GOOGLEEntry.mUserid = userId;//登录成功，使用google id
                            GOOGLEEntry.mToken = idToken;
                            GOOGLEEntry.mEmail = email;
                            sendLoginSuccess();
                        }
                        // Returning skips the handleLoginFailure at the end, because both branches
                        // above have already ended the attempt.
                        return;
                    } catch (Exception e) {
                        showMessage(activity.getString(ResUtil.getStringId(activity, "sdk_login_fail")) + "HTTP_VAL_RSP_ERR");
                        e.printStackTrace();
                    }
                    break;
                default:
                    showMessage(activity.getString(ResUtil.getStringId(activity, "sdk_login_fail")) + "HTTP_VAL_ERR");
                    break;
            }
            // Reached after the catch or after a message other than -2, so every unsuccessful
            // reply ends the attempt.
            handleLoginFailure();
        }
    };
    //处理界面消息及cslg用户信息的返回，未知消息或请求失败时弹出失败提示
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -2:
                    try {
                        byte[] responseX = CommonUtils.decodeResponse((byte[]) msg.obj);
                        String jsonStr = new String(responseX, "utf-8");

                        JSONObject userInfo = new JSONObject(jsonStr);
                        // retcode picks the branch: below 0 offers a retry popup, 0 reports gec,
                        // above 1 only closes the dialog, and 1 falls into the final else as the
                        // normal login.
                        String code = userInfo.optString("retcode");
                        String message = userInfo.optString("retmsg");
                        if (CommonUtils.toInt(code) < 0) {
                            showMessage("CODE:" + code + ";MSG:" + message);
                            // The popup lets the user retry requestCslgUserInfo or give up through
                            // handleLoginFailure.
                            showFailPopup();
                        } else if (CommonUtils.toInt(code) == 0) {
                            String logintype = GOOGLEEntry.mLoginType + "";
                            showMessage("CODE:" + code + ";MSG:" + message);
                            String gec = userInfo.optString("gec");
                            String retContent = new JSONObject()
                                    .put("logintype", logintype)
                                    .put("gec", gec).toString();
                            callback.onSuccess("auth", retContent, "");

                            closeLoginUi();
                        } else if (CommonUtils.toInt(code) > 1) {
                            showMessage("CODE:" + code + ";MSG:" + message);
                            closeLoginUi();//直接关闭登录框
                        } else {
                            // Bind logins report only the Google id; the u, p and nickname fields
                            // of the reply are not read.
                            if (GOOGLEEntry.mLoginType == GOOGLEEntry.LOGIN_TYPE_BND) {
                                String logintype = GOOGLEEntry.mLoginType + "";
                                String retContent = new JSONObject()
                                        .put("logintype", logintype)
                                        .put("cpid", "google")
                                        .put("cpuid", GOOGLEEntry.mUserid)
                                        .toString();
                                callback.onSuccess("auth", retContent, "");

                                closeLoginUi();
                                break;
                            }
                            //登录成功
                            String logintype = GOOGLEEntry.mLoginType + "";
                            String nickname = userInfo.optString("nickname");
                            String u = userInfo.optString("u");
                            String p = userInfo.optString("p");
                            // A login reply without u counts as failed and offers the retry popup.
                            if (u == null || "".equals(u)) {
                                showFailPopup();
                            } else {
                                //记录ggUserid 与当前流程用googleuserid的联系
                                pendingReport = false;
                                // Lets reportRoleInfo accept later reports whose accountId equals
                                // this u.
                                userIdMap.put(u, GOOGLEEntry.mUserid);

                                String retContent = new JSONObject()
                                        .put("logintype", logintype)
                                        .put("nickname", nickname)
                                        .put("userid", u)
                                        .put("token", p)
                                        .put("cpid", "google")
                                        .put("cpuid", GOOGLEEntry.mUserid)
                                        .toString();
                                callback.onSuccess("auth", retContent, "");

                                closeLoginUi();
                            }
                        }
                        // The return skips showFailPopup below, which runs only when parsing or
                        // building the JSON threw.
                        return;
                    } catch (Exception e) {
                    }
                    // Any exception above, such as malformed JSON or a missing callback, ends here
                    // and offers a retry.
                    showFailPopup();
                    break;

                // Any what value not handled below, including a network result other than -2,
                // shows the retry popup.
                default:
                    showFailPopup();
                    break;

                case 101: {
                    // msg.obj must be an Integer; a null value or another type throws here.
                    int data = (Integer) msg.obj;
                    setLoginUiState(data);
                }
                break;

                case 201:
                    startLogin();
                    break;

                case 103:
                    handleLoginSuccess();
                    break;

                case 102:
                    handleLoginFailure();
                    break;

                case 100:
                    String toastMsg = (String) msg.obj;
                    Toast.makeText(activity, toastMsg, Toast.LENGTH_SHORT).show();
                    break;

                case 204:
                    queryGgUser();
                    break;

                // This message re-posts itself every 500 ms while the dialog is showing. The poll
                // stops once the dialog is null or hidden, or when dismissDialog removes it.
                case 10001: {
                    if (dialog == null || !dialog.isShowing()) {
                        break;
                    }
                    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                    int curScreenHeight = dm.heightPixels;
                    int curScreenWidth = dm.widthPixels;
                    // Compares against the size setupDialog last recorded, so a rotation from
                    // 1080x1920 to 1920x1080 triggers a new layout.
                    if (curScreenWidth != getScreenWidth()
                            || curScreenHeight != getScreenHeight()) {
                        //屏幕尺寸变化，重新进行布局操作
                        int visibleState = getCloseButtonVisibility();//记录修改前显示状态
                        // setupDialog resets the close button to INVISIBLE, so the visibility read
                        // just before is restored afterwards.
                        triggerSetupDialog();//重新布局
                        if (visibleState == View.VISIBLE) {
                            showCloseButton();  //恢复关闭按钮显示状态
                        }
                    }
                    // Removing first keeps at most one poll pending.
                    uiHandler.removeMessages(10001);
                    uiHandler.sendEmptyMessageDelayed(10001, 500);
                }
                break;

                case 10005: {
                    showCloseButton();
                }
                break;
            }
        }
    };

    /**
     * Only stores the activity; setCallback must be called before a login, because the handlers
     * and failure paths call the callback without a null check.
     */
    public GoogleLoginManager(Activity activity) {
        Logger.log();
        this.activity = activity;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Creates one shared instance on first use; the activity passed on later calls is ignored, so
     * the first one stays in use.
     */
    public static GoogleLoginManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new GoogleLoginManager(activity);
        }
        return instance;
    }

    /**
     * Returns the value it was given.
     */
    public String setThirdId(String thirdId) {
        this.thirdId = thirdId;
        return thirdId;
    }

    public boolean setPendingReport(boolean pendingReport) {
        this.pendingReport = pendingReport;
        return pendingReport;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Posts the text as message 100, so the toast is shown on uiHandler's thread whatever thread
     * calls this.
     */
    public void showMessage(String msg) {
        showToast(msg);
    }

    private void showToast(String text) {
        uiHandler.sendMessage(uiHandler.obtainMessage(100, text));
    }

    public void triggerSetupDialog() {
        setupDialog();
    }

    /**
     * Returns the live map rather than a copy, so changes a caller makes affect the lookups in
     * reportRoleInfo.
     */
    public Map getUserIdMap() {
        return this.userIdMap;
    }

    /**
     * Sizes the dialog to the current display and records that size for the 10001 poll. It then
     * sets the common login layout and wires the close button, which stays hidden until message
     * 10005 arrives. Does nothing without a dialog, and errors are only printed.
     */
    private void setupDialog() {
        if (dialog == null) return;

        try {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            screenHeight = dm.heightPixels;
            screenWidth = dm.widthPixels;

            Window window = dialog.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = screenWidth;
            params.height = screenHeight;
            dialog.getWindow().setAttributes(params);

            int cmnViewID = ResUtil.getLayoutId(activity, "gmo_sdk_login_cmn_layout");
            dialog.setContentView(cmnViewID);

            final int mBtnCloseID = ResUtil.getId(dialog.getContext(), "btnclose");
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int viewId = v.getId();

                    // Closing reports onClose rather than onFail; the dialog reference is kept,
                    // and the 10001 poll ends once it sees the dialog no longer showing.
                    if (viewId == mBtnCloseID) {
                        dialog.dismiss();
                        callback.onClose();
                    }
                }
            };

            //set 'close' button visibility
            closeButton = dialog.findViewById(mBtnCloseID);
            closeButton.setOnClickListener(listener);
            // Hidden at first; showLoginDialog schedules message 10005 to show it after 4 seconds.
            closeButton.setVisibility(View.INVISIBLE);//default

            logState(loginUiState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes any pending 10005 first, so the delayed show does not run again after a direct call.
     */
    public void showCloseButton() {
        Logger.log();
        uiHandler.removeMessages(10005);
        try {
            if (dialog == null) return;

            int mBtnCloseID = ResUtil.getId(dialog.getContext(), "btnclose");
            closeButton = dialog.findViewById(mBtnCloseID);
            if (closeButton != null) {
                closeButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    public void logState(int loginState) {
        Logger.log("state=" + loginState);
    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    /**
     * A null account posts a failure. Otherwise the id, ID token and email are kept in instance
     * fields (not yet in GOOGLEEntry), and the gguser check starts through uiHandler.
     */
    public void handleSignInAccount(GoogleSignInAccount account) {
        if (account == null) {
            notifyLoginFailed();
        } else {
            // Signed in, verify the account with the server.
            userId = account.getId();//google user id
            idToken = account.getIdToken();
            email = account.getEmail();
            Logger.log(userId);
            Logger.log(email);
            requestUserInfo();
        }
    }

    /**
     * 记录游戏上报的角色信息
     * jsonStr //{"actionType":"XXX", "roleId":"XXX", "roleName":"XXX", "roleLevel":"XXX", "roleVip":"XXX", "roleServId":"XXX", "roleServName":"XXX", "roleSex":"XXX", "roleBalance1":"XXX", "accountId":"XXX", "pointValue":"xxx", "cTimeStamp":"xxx"}
     */
    public void reportRoleInfo(String jsonStr) {
        Logger.log();
        Logger.log(jsonStr);
        // Reports are dropped until a login has set GOOGLEEntry.mUserid.
        if (CommonUtils.isEmpty(GOOGLEEntry.mUserid)) {
            Logger.log("====warning: userid empty");
            return;
        }

        try {
            JSONObject obj = new JSONObject(jsonStr);

            String actionType = "";
            String pointValue = "";
            String cTimeStamp = "";

            if (obj.has("actionType")) actionType = obj.getString("actionType");
            // Each field overwrites RoleInfo's static value, and missing keys take the defaults
            // shown, so a report without roleServName gives "s0".
            RoleInfo.roleId = obj.has("roleId") ? obj.getString("roleId") : "";
            RoleInfo.roleName = obj.has("roleName") ? obj.getString("roleName") : "";
            RoleInfo.roleLevel = obj.has("roleLevel") ? obj.getString("roleLevel") : "0";
            RoleInfo.roleVip = obj.has("roleVip") ? obj.getString("roleVip") : "0";
            RoleInfo.roleServerId = obj.has("roleServId") ? obj.getString("roleServId") : "0";
            RoleInfo.roleServerName = obj.has("roleServName") ? obj.getString("roleServName") : "s0";
            RoleInfo.roleSex = obj.has("roleSex") ? obj.getString("roleSex") : "0";
            RoleInfo.roleBalance = obj.has("roleBalance1") ? obj.getString("roleBalance1") : "10";

            // When a report is pending, this report's roleId is bound once to the current Google
            // id and the flag is cleared.
            if (pendingReport) {
                pendingReport = false;
                userIdMap.put(RoleInfo.roleId, GOOGLEEntry.mUserid);//本次登录标记上报id
            }
            String accountId = obj.optString("accountId");//游戏如果上报
            // Looks up accountId first, then roleId. With the map {"u1":"g1"} and mUserid "g1", a
            // report with accountId "u1" matches; one with only an unknown roleId gives null and
            // is rejected.
            String userId = CommonUtils.isEmpty(accountId) ? "" : userIdMap.get(accountId);
            if (CommonUtils.isEmpty(userId)) userId = userIdMap.get(RoleInfo.roleId);

            // Rejects reports linked to another Google account, such as a role recorded during an
            // earlier login.
            if (CommonUtils.isEmpty(userId) || !userId.equals(GOOGLEEntry.mUserid)) {
                Logger.log(userId, GOOGLEEntry.mUserid, RoleInfo.roleId, "-----not match, can't be reported");
                return;
            }

            if ("create".equals(actionType)) {
            } else if ("login".equals(actionType)) {
            } else if ("levelUp".equals(actionType)) {
            } else if ("exitServer".equals(actionType)) {
            }

            if (obj.has("pointValue")) pointValue = obj.getString("pointValue");
            if (obj.has("cTimeStamp")) cTimeStamp = obj.getString("cTimeStamp");
            if (!CommonUtils.isEmpty(pointValue) && !CommonUtils.isEmpty(cTimeStamp)) {
                try {
                    Map<String, Long> map = new HashMap<String, Long>();
                    map.put("pointValue", Long.parseLong(pointValue));
                    map.put("cTimeStamp", Long.parseLong(cTimeStamp));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the close button's current visibility and stores the button in closeButton again. Any
     * state other than VISIBLE, a missing dialog or a lookup error gives INVISIBLE.
     */
    public int getCloseButtonVisibility() {
        Logger.log();
        int bvisibility = View.INVISIBLE;//default
        try {
            if (dialog == null) return bvisibility;

            int mBtnCloseID = ResUtil.getId(dialog.getContext(), "btnclose");
            closeButton = dialog.findViewById(mBtnCloseID);

            if (closeButton != null && closeButton.getVisibility() == View.VISIBLE) {
                bvisibility = View.VISIBLE;
            }
        } catch (Exception e) {
        }

        return bvisibility;
    }

    public void setLoginUiState(int state) {
        Logger.log("setLoginUIStateMain", state + "");

        loginUiState = state;
    }

    /**
     * Replaces any existing dialog with a new one that cannot be cancelled, lays it out and
     * schedules the close button for 4 s and the size poll for 500 ms. It then starts the sign-in.
     */
    public void showLoginDialog() {
        Logger.log();
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Dismissing first also cancels the old dialog's pending 10001 and 10005 messages.
            dismissDialog();
            dialog = builder.create();
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            setupDialog();

            uiHandler.sendEmptyMessageDelayed(10005, 4000);//4 seconds
            uiHandler.sendEmptyMessageDelayed(10001, 500);

            logState(2);
            startLogin();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses by the pay manager's initState. A value of 1 only shows an initializing toast,
     * and 0 or -1 calls initSdk instead of signing in. Any other value runs the Google sign-in.
     * Message 201 also calls this.
     */
    public void startLogin() {
        Logger.log();
        logState(2);

        // bindInfo is captured now and sent later by requestCslgUserInfo; logins that are not bind
        // logins store "{}".
        bindInfo = GOOGLEEntry.mLoginType == GOOGLEEntry.LOGIN_TYPE_BND ? GOOGLEEntry.mBindInfo : "{}";//如果是绑定，有绑定信息
        try {
            GooglePayManager ins = GooglePayManager.getInstance(activity);
            Logger.log("ins.m_initStatus=" + ins.initState);
            if (ins.initState == 1) {
                //正在初始化
                showToast(activity.getString(ResUtil.getStringId(activity, "sdk_login_initing")));
            } else if (ins.initState == 0 || ins.initState == -1) {
                //未初始化或初始化失败
                ins.initSdk(activity, false);
            } else {
                Logger.log("login===info", "user start login");
                try {
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestIdToken(activity.getString(ResUtil.getStringId(activity, "server_client_id")))
                            .build();
                    signInClient = GoogleSignIn.getClient(activity, gso);
                    // A cached account skips the sign-in screen; autoSignIn records this so that a
                    // server rejection retries with the interactive sign-in.
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
                    if (account != null) {
                        Logger.log("GoogleSignIn.getLastSignedInAccount", account.getId());
                        autoSignIn = true;
                        handleSignInAccount(account);
                    } else {
                        autoSignIn = false;
                        Intent signInIntent = signInClient.getSignInIntent();
                        // The result is delivered to the activity's onActivityResult with request
                        // code 6689.
                        activity.startActivityForResult(signInIntent, 6689);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while signing in ends the attempt; the outer catch only prints.
                    handleLoginFailure();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always opens the interactive sign-in and clears autoSignIn, so a second failure goes to
     * onFail instead of retrying again.
     */
    public void startNewLogin() {
        Logger.log(TAG, "loginNew");
        autoSignIn = false;
        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(activity.getString(ResUtil.getStringId(activity, "server_client_id")))
                    .build();
            signInClient = GoogleSignIn.getClient(activity, gso);
            Intent signInIntent = signInClient.getSignInIntent();
            activity.startActivityForResult(signInIntent, 6689);
        } catch (Exception ex) {
            ex.printStackTrace();
            notifyLoginFailed();
        }
    }

    /**
     * Posts 204 so queryGgUser runs on uiHandler's thread rather than the caller's.
     */
    public void requestUserInfo() {
        uiHandler.sendEmptyMessage(204);
    }

    /**
     * Builds a form body from Config.commonParams plus the Google id, ID token and email, and sends it
     * to gguser.jsp; the reply goes to userInfoHandler. handleSignInAccount must have set these
     * fields, because URLEncoder.encode throws on null, which ends in handleLoginFailure.
     */
    public void queryGgUser() {
        Logger.log();
        try {
            ParamHolder ph = new ParamHolder();
            Map params = ph.getParams();

            params.put("cmdType", String.valueOf(208));
            params.put("http_url", HostMappings.sdkHost + "/g/sdkv2/gguser.jsp");
            params.put("http_type", "3");

            StringBuilder httpData = new StringBuilder();

            Config cfg = Config.getInstance(activity);
            Map addinfo = cfg.commonParams;
            Object[] keys = addinfo.keySet().toArray();
            for (Object key : keys) {
                if (addinfo.get(key) != null) {
                    // Each entry with a non-null value becomes key=value&, so {ch=5} gives
                    // "ch=5&".
                    httpData.append(key + "=" + addinfo.get(key.toString()) + "&");
                }
            }

            httpData.append("3rd_cpid=google&");
            httpData.append("3rd_userid=" + URLEncoder.encode(userId, "utf-8") + "&");
            httpData.append("3rd_token=" + URLEncoder.encode(idToken, "utf-8") + "&");
            httpData.append("3rd_email=" + URLEncoder.encode(email, "utf-8") + "&");

            params.put("http_data", httpData.toString());
            RequestSender sender = new RequestSender(activity);
            sender.load(userInfoHandler, ph, null, false);
        } catch (Exception e) {
            e.printStackTrace();
            handleLoginFailure();
        }
    }

    public void sendLoginSuccess() {
        Logger.log();
        uiHandler.sendEmptyMessage(103);
    }

    /**
     * Runs on message 103 after gguser accepted the account. Pay logins report success with the
     * Google id, close the dialog and go straight on to pay(). Other types query cslg. An empty
     * mUserid or an exception ends in handleLoginFailure.
     */
    public void handleLoginSuccess() {
        Logger.log();
        // The SDK uid is stored before the check, even when the id is empty.
        GOOGLEEntry.setSdkUid(activity, GOOGLEEntry.mUserid);
        logState(2);
        try {
            if (!CommonUtils.isEmpty(GOOGLEEntry.mUserid)) {
                if (GOOGLEEntry.mLoginType == GOOGLEEntry.LOGIN_TYPE_PAY) {
                    String logintype = GOOGLEEntry.mLoginType + "";
                    String retContent = new JSONObject()
                            .put("logintype", logintype)
                            .put("cpid", "google")
                            .put("cpuid", GOOGLEEntry.mUserid)
                            .toString();
                    callback.onSuccess("auth", retContent, "");
                    closeLoginUi();

                    GooglePayManager.getInstance(activity).pay();
                } else {
                    requestCslgUserInfo();
                }

                return;//正常返回
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        handleLoginFailure();//登录失败
    }

    /**
     * Posts 102 so the failure path runs on uiHandler.
     */
    public void notifyLoginFailed() {
        Logger.log();
        uiHandler.sendEmptyMessage(102);//通知登录失败
    }

    /**
     * Signs out, clears the SDK id and token (mEmail is kept) and closes the dialog. After a
     * cached-account attempt it retries once through startNewLogin; otherwise it reports onFail
     * with the login type.
     */
    public void handleLoginFailure() {
        Logger.log();
        signOutGoogle();//退出Google账号

        GOOGLEEntry.mUserid = "";
        GOOGLEEntry.mToken = "";

        GOOGLEEntry.setSdkUid(activity, GOOGLEEntry.mUserid);
        loginUiState = 1;
        logState(1);
        closeLoginUi();
        if (autoSignIn) {
            autoSignIn = false;
            startNewLogin();
        } else {
            try {
                String logintype = GOOGLEEntry.mLoginType + "";
                String retContent = new JSONObject()
                        .put("logintype", logintype)
                        .put("cpid", "google")
                        .toString();
                callback.onFail("", retContent, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a client with the same options as the sign-in before calling signOut; errors are only
     * printed.
     */
    public void signOutGoogle() {
        Logger.log();
        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(activity.getString(ResUtil.getStringId(activity, "server_client_id")))
                    .build();
            signInClient = GoogleSignIn.getClient(activity, gso);
            signInClient.signOut();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels both pending dialog messages before dismissing, and always drops the reference so
     * later calls see no dialog.
     */
    public void dismissDialog() {
        if (uiHandler != null) {
            uiHandler.removeMessages(10001);
            uiHandler.removeMessages(10005);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void closeLoginUi() {
        Logger.log();
        dismissDialog();
    }

    /**
     * 登录成功后请求cslg用户信息
     */
    public void requestCslgUserInfo() {
        Logger.log();
        final String sid = GOOGLEEntry.mUserid;
        final String token = GOOGLEEntry.mToken;
        String email = GOOGLEEntry.mEmail;

        // Without a Google id there is nothing to query, so the attempt ends.
        if (CommonUtils.isEmpty(sid)) {
            handleLoginFailure();//用户ID为空，失败
            return;
        }
        logState(2);
        try {
            ParamHolder ph = new ParamHolder();
            Map params = ph.getParams();

            params.put("cmdType", String.valueOf(208));
            params.put("http_url", HostMappings.slgHosts[0] + "/g/slg/cslg.jsp");
            params.put("http_type", "3");

            StringBuilder httpData = new StringBuilder();

            Config cfg = Config.getInstance(activity);
            Map addinfo = cfg.commonParams;
            Object[] keys = addinfo.keySet().toArray();

            for (Object key : keys) {
                if (addinfo.get(key) != null) {
                    httpData.append(key + "=" + addinfo.get(key.toString()) + "&");
                }
            }

            httpData.append("3rd_cpid=google&");
            // sid and thirdId are appended as they are, while email and bindInfo go through
            // URLEncoder with null turned into an empty string.
            httpData.append("3rd_uid=" + sid + "&");

            httpData.append("3rd_email=" + URLEncoder.encode(CommonUtils.transform(email), "utf-8") + "&");
            // Bind info is sent only for bind logins.
            if (GOOGLEEntry.mLoginType == GOOGLEEntry.LOGIN_TYPE_BND) {
                httpData.append("3rd_bindInfo=" + URLEncoder.encode(CommonUtils.transform(bindInfo), "utf-8") + "&");
            }
            httpData.append("3rd_id=" + thirdId + "&");

            params.put("http_data", httpData.toString());

            Logger.log("LoginUI getUserInfo2 mHandler", String.valueOf(uiHandler));
            RequestSender sender = new RequestSender(activity);
            // The reply goes to uiHandler, whose -2 branch chooses by retcode.
            sender.load(uiHandler, ph, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers retry or cancel. Confirm runs requestCslgUserInfo again with the same GOOGLEEntry
     * values; cancel ends the attempt through handleLoginFailure.
     */
    public void showFailPopup() {
        final PopupDialog pDialog = new PopupDialog(activity);
        pDialog.setType(2);
        pDialog.setTitle(activity.getString(ResUtil.getStringId(activity, "sdk_pop_title")));
        pDialog.setMessage(activity.getString(ResUtil.getStringId(activity, "sdk_pop_fail_body")));

        PopupDialog.PopupCallback cb = new PopupDialog.PopupCallback() {
            @Override
            public void onCancel() {
                pDialog.dismiss();
                handleLoginFailure();//点击关闭,登录失败
            }

            @Override
            public void onConfirm() {
                pDialog.dismiss();
                requestCslgUserInfo();
            }
        };

        pDialog.setPopupCallback(cb);
        pDialog.show();
    }
}
