/*
 * Runs a Facebook sign-in inside a full-screen, non-cancelable dialog, then logs the user into the
 * game server and reports the outcome through a LoginCallback. Control passes through handler
 * messages. startLogin obtains a Facebook access token, either cached, retrieved, or from a new
 * public_profile login. loginWithToken stores it, requestFbUserInfo checks it with the server via
 * loginHandler, and completeLogin either finishes a pay login or calls requestServerLogin, whose
 * reply arrives on uiHandler as HTTP_RESPONSE. FBEntry's static user id and token, the
 * role-to-user map and the dialog are shared state; every failure path ends in handleLoginFailure,
 * which clears them and calls onFail.
 */
package com.brivador;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.android.inf.ref.facebook.FBEntry;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.LoginStatusCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.brivador.entry.ui.PopupDialog;
import com.brivador.inf.LoginCallback;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FbLogin {
	/**
	 * Shared instance returned by getInstance; the constructor is public, so other instances can
	 * still be created directly.
	 */
	private static FbLogin instance = null;
	public Activity activity;
	public AlertDialog dialog = null;
	public LoginCallback callback;
	public String userId;
	/**
	 * Id from the fbuser reply's id field, sent back as 3rd_id by requestServerLogin; it is
	 * overwritten by every reply, even one whose code is not 0.
	 */
	private String thirdId;
	public String token;
	public String email;
	/**
	 * Bind payload copied from FBEntry.mBindInfo by startLogin for LOGIN_TYPE_BND logins,
	 * otherwise the empty object {}; it is only sent with bind logins.
	 */
	private String bindInfo;
	public long lastActionTime = 0;
	/**
	 * Screen size last applied to the dialog; the LAYOUT_CHANGE poll compares the current metrics
	 * against these to decide whether to rebuild.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	private Button closeButton = null;
	/**
	 * Maps a server user id (the u field of HTTP_RESPONSE) or a role id to the Facebook user id it
	 * was logged in with; reportRoleInfo only continues when the looked-up entry equals
	 * FBEntry.mUserid.
	 */
	private Map roleUserMap = new HashMap();

	/**
	 * The Facebook SDK delivers login results to fbCallback only through this manager's
	 * onActivityResult, so the hosting activity has to forward its results to it.
	 */
	CallbackManager callbackManager;

	/**
	 * Set to false on every successful server login that returns a user id.
	 */
	private boolean pendingRoleBind = false;

	/**
	 * Creates the instance lazily with the first activity passed; later calls return that same
	 * instance and ignore their argument.
	 */
	public static FbLogin getInstance(Activity activity) {
		if (instance == null) {
			instance = new FbLogin(activity);
		}
		return instance;
	}

	/**
	 * Registration failures are only printed, which can leave callbackManager null and fbCallback
	 * unregistered.
	 */
	public FbLogin(Activity activity) {
		Logger.trace();
		this.activity = activity;
		try {
			callbackManager = CallbackManager.Factory.create();

			LoginManager.getInstance().registerCallback(
					callbackManager, fbCallback);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Receives the result of loginWithPublicProfile; a null result, a cancel and an error all post
	 * LOGIN_FAILED to uiHandler instead of failing inline, and a success can still fail later in
	 * loginWithToken if the token is expired.
	 */
	FacebookCallback<LoginResult> fbCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			Logger.log("LoginUIFB", "FacebookCallback onSuccess");

			if (loginResult == null) {
				scheduleLoginFailure();
				return;
			}

			AccessToken token = loginResult.getAccessToken();
			loginWithToken(token);
		}

		@Override
		public void onCancel() {
			Logger.log("LoginUIFB", "FacebookCallback onCancel");
			scheduleLoginFailure();
		}

		@Override
		public void onError(FacebookException exception) {
			Logger.log("LoginUIFB", "FacebookCallback onError");
			Logger.log("LoginUIFB", exception);

			// The error text is queued before the failure message, so the toast appears before the
			// dialog closes.
			sendToast(exception.getMessage());

			scheduleLoginFailure();
		}
	};

	/**
	 * Toasts go through uiHandler, which is bound to the thread that constructed this object, so
	 * SDK and network callbacks never touch the UI directly.
	 */
	private void sendToast(String content) {
		Message msg = this.uiHandler.obtainMessage(TOAST_MESSAGE_ID, content);
		this.uiHandler.sendMessage(msg);
	}

	/**
	 * Sizes the dialog to the full screen, installs the common login layout and wires the close
	 * button, which starts hidden. It records the screen size it used so that LAYOUT_CHANGE can
	 * detect a size change. Without a dialog it does nothing.
	 */
	private void setupLoginLayout() {
		if (this.dialog == null)
			return;
		try {

			DisplayMetrics dm = this.activity.getResources().getDisplayMetrics();

			this.screenHeight = dm.heightPixels;

			this.screenWidth = dm.widthPixels;

			Window dialogWindow = this.dialog.getWindow();

			dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.width = this.screenWidth;
			lp.height = this.screenHeight;
			this.dialog.getWindow().setAttributes(lp);

			int layoutId = ResUtil.getLayoutId(this.activity, "gmo_sdk_login_cmn_layout");

			this.dialog.setContentView(layoutId);

			final int mBtnCloseID = ResUtil.getId(this.dialog.getContext(), "btnclose");

			View.OnClickListener listenClick = new View.OnClickListener() {
				public void onClick(View v) {
					// Closing reports onClose rather than onFail and does not sign out of
					// Facebook.
					if (v.getId() == mBtnCloseID) {
						FbLogin.this.dialog.dismiss();
						FbLogin.this.callback.onClose();
					}
				}
			};
			this.closeButton = this.dialog.findViewById(mBtnCloseID);

			this.closeButton.setOnClickListener(listenClick);

			// The 4-second SHOW_CLOSE message queued by showLoginDialog later reveals the button.
			this.closeButton.setVisibility(View.INVISIBLE);

			logState(this.loginUiState);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Removing the pending SHOW_CLOSE stops the timer from repeating a direct call. The button is
	 * looked up again because setupLoginLayout may have replaced the content view.
	 */
	public void showCloseButton() {
		Logger.trace();
		this.uiHandler.removeMessages(SHOW_CLOSE);
		try {
			if (this.dialog == null) {
				return;
			}
			int mBtnCloseID = ResUtil.getId(this.dialog.getContext(), "btnclose");
			this.closeButton = this.dialog.findViewById(mBtnCloseID);
			if (this.closeButton != null)
				this.closeButton.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
	}

	public void logState(int state) {
		Logger.log("state=" + state);
	}

	/**
	 * A null or expired token fails the login. Otherwise the user id and token are kept and the
	 * server check is queued on uiHandler instead of running inline.
	 */
	public void loginWithToken(AccessToken token) {
		Logger.log("LoginUIFB", "loginGetInfo");

		if ((token == null) || (token.isExpired())) {
			scheduleLoginFailure();
			return;
		}

		this.userId = token.getUserId();
		this.token = token.getToken();
		Logger.log("LoginUIFB", "loginGetInfo", this.userId);

		scheduleFbUserInfo();
	}

	public void setCallback(LoginCallback callback) {
		this.callback = callback;
	}

	/**
	 * Message codes for uiHandler. loginHandler also parses HTTP_RESPONSE as its only result.
	 */
	private static final int SHOW_LOGIN_UI_STATE = 101;
	private static final int TOAST_MESSAGE_ID = 100;
	private static final int HTTP_RESPONSE = -2;
	private static final int LOGIN_ACTION_START = 201;
	private static final int FB_USER_INFO = 204;
	private static final int LAYOUT_CHANGE = 10001;
	private static final int LOGIN_FAILED = 102;
	private static final int COMPLETE_LOGIN = 103;
	private static final int SHOW_CLOSE = 10005;
	/**
	 * Reset to 1 by handleLoginFailure and otherwise set by SHOW_LOGIN_UI_STATE messages; the
	 * shown code only logs it.
	 */
	private int loginUiState = 1;

	/**
	 * Parses a JSON role report into RoleInfo's static fields, using defaults such as level 0 and
	 * server name s0 for missing keys; it stops at once when no Facebook user is logged in.
	 */
	public void reportRoleInfo(String jsonStr) {
		Logger.trace();
		Logger.log(jsonStr);
		if (CommonUtils.isEmpty(FBEntry.mUserid)) {
			Logger.log("====warning: userid empty");
			return;
		}
		try {
			JSONObject obj = new JSONObject(jsonStr);
			String actionType = obj.has("actionType") ? obj
					.getString("actionType") : "";
			RoleInfo.roleId = (obj.has("roleId") ? obj
					.getString("roleId") : "");
			RoleInfo.roleName = (obj.has("roleName") ? obj
					.getString("roleName") : "");
			RoleInfo.roleLevel = (obj.has("roleLevel") ? obj
					.getString("roleLevel") : "0");
			RoleInfo.roleVip = (obj.has("roleVip") ? obj
					.getString("roleVip") : "0");
			RoleInfo.roleServerId = (obj.has("roleServId") ? obj
					.getString("roleServId") : "0");
			RoleInfo.roleServerName = (obj.has("roleServName") ? obj
					.getString("roleServName") : "s0");
			RoleInfo.roleSex = (obj.has("roleSex") ? obj
					.getString("roleSex") : "0");
			RoleInfo.roleBalance = (obj.has("roleBalance1") ? obj
					.getString("roleBalance1") : "10");

			// The first role reported after a server login is bound to the current Facebook user
			if (this.pendingRoleBind) {
				this.pendingRoleBind = false;
				this.roleUserMap.put(RoleInfo.roleId, FBEntry.mUserid);
			}

			// The owner is looked up by accountId first, then by roleId. For example, with the map
			// {u7: fb1}, accountId u7 and FBEntry.mUserid fb1, the report continues; a missing or
			// different owner stops it.
			String accountId = obj.optString("accountId");
			String userid = "";
			if (!CommonUtils.isEmpty(accountId)) {
				userid = (String) roleUserMap.get(accountId);
			}
			if (CommonUtils.isEmpty(userid)) {
				userid = (String) roleUserMap.get(RoleInfo.roleId);
			}

			if (CommonUtils.isEmpty(userid) || !userid.equals(FBEntry.mUserid)) {
				Logger.log(userid, FBEntry.mUserid, RoleInfo.roleId,
						"-----not match, can't be reported");
				return;
			}

			if ("create".equals(actionType) || "login".equals(actionType)
					|| "levelUp".equals(actionType))
				;
			else if ("exitServer".equals(actionType))
				;
			String pointValue = obj.has("pointValue") ? obj
					.getString("pointValue") : "";
			String cTimeStamp = obj.has("cTimeStamp") ? obj
					.getString("cTimeStamp") : "";
			// Both pointValue and cTimeStamp must be present; a non-numeric value makes parseLong
			// throw, and that exception is caught and printed here.
			if ((CommonUtils.isEmpty(pointValue)) || (CommonUtils.isEmpty(cTimeStamp))) {
				return;
			}
			try {
				Map map = new HashMap();
				map.put("pointValue",
						Long.parseLong(pointValue));
				map.put("cTimeStamp",
						Long.parseLong(cTimeStamp));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns View.VISIBLE only when the close button exists and is visible. It returns
	 * View.INVISIBLE in every other case, including when there is no dialog or the lookup throws.
	 */
	public int getCloseButtonVisibility() {
		int ret = View.INVISIBLE;
		Logger.trace();
		try {
			if (this.dialog == null) {
				return View.INVISIBLE;
			}
			int mBtnCloseID = ResUtil.getId(this.dialog.getContext(), "btnclose");
			this.closeButton = this.dialog.findViewById(mBtnCloseID);
			if ((this.closeButton != null)
					&& (this.closeButton.getVisibility() == View.VISIBLE))
				ret = View.VISIBLE;
		} catch (Exception e) {
		}

		return ret;
	}

	public void setLoginUiState(int state) {
		Logger.log("setLoginUIStateMain", "" + state);

		this.loginUiState = state;
	}

	/**
	 * Replaces any earlier dialog, and its pending timers, with a new modal one. It then queues
	 * two messages: SHOW_CLOSE after 4 s reveals the close button, and LAYOUT_CHANGE after 500 ms
	 * starts polling for screen-size changes.
	 */
	public void showLoginDialog() {
		Logger.trace();
		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

			dismissDialog();

			this.dialog = builder.create();

			// The dialog is shown before setupLoginLayout, so the layout and size are applied to a
			// dialog that is already built. Back and outside-touch cancel are disabled, leaving
			// the close button and closeLogin as the only ways out.
			this.dialog.show();
			this.dialog.setCanceledOnTouchOutside(false);
			this.dialog.setCancelable(false);

			setupLoginLayout();

			this.uiHandler.sendEmptyMessageDelayed(SHOW_CLOSE, 4000L);

			this.uiHandler.sendEmptyMessageDelayed(LAYOUT_CHANGE, 500L);

			logState(2);

			startLogin();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts an interactive Facebook login that asks only for public_profile; its result comes
	 * back through callbackManager to fbCallback.
	 */
	public void loginWithPublicProfile() {
		Logger.log("LoginUIFB", "loginWithNewCall");
		try {
			LoginManager.getInstance().logInWithReadPermissions(this.activity,
					Arrays.asList(new String[] { "public_profile" }));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Continues only when InitManager reports a status other than 0, -1 or 1. Status 1 only shows
	 * an in-progress toast, and 0 or -1 starts init; neither path retries the login afterwards.
	 */
	public void startLogin() {
		Logger.trace();

		logState(2);

		this.bindInfo = (FBEntry.mLoginType == FBEntry.LOGIN_TYPE_BND ? FBEntry.mBindInfo
				: "{}");
		try {
			InitManager initManager = InitManager.getInstance(this.activity);
			Logger.log("ins.m_initStatus=" + initManager.initStatus);
			if (initManager.initStatus == 1) {
				sendToast(this.activity.getString(ResUtil.getStringId(this.activity,
						"sdk_login_initing")));
				return;
			}

			if ((initManager.initStatus == 0) || (initManager.initStatus == -1)) {
				initManager.init(this.activity);
				return;
			}

			Logger.log("LoginUIFB", "login===info", "user start login");
			try {
				// A valid cached token goes straight to loginWithToken. Otherwise
				// retrieveLoginStatus tries to reuse an earlier login, and any miss, failure or
				// error falls back to an interactive public_profile login.
				AccessToken token = AccessToken.getCurrentAccessToken();
				if ((token == null) || (token.isExpired())) {
					LoginManager.getInstance().retrieveLoginStatus(
							this.activity,
							new LoginStatusCallback() {
								public void onCompleted(AccessToken token) {
									Logger.log("LoginUIFB",
											"retrieveLoginStatus onCompleted");
									if ((token == null) || (token.isExpired())) {
										loginWithPublicProfile();
										return;
									}

									FbLogin.this.loginWithToken(token);
								}

								public void onFailure() {
									Logger.log("LoginUIFB",
											"retrieveLoginStatus onFailure");
									FbLogin.this.loginWithPublicProfile();
								}

								public void onError(Exception exception) {
									Logger.log("LoginUIFB",
											"retrieveLoginStatus onError");
									Logger.log("LoginUIFB", exception);

									FbLogin.this.loginWithPublicProfile();
								}
							});
					return;
				}

				Logger.log("LoginUIFB",
						"AccessToken.getCurrentAccessToken ok");

				loginWithToken(token);

				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only when reading the token throws. Failure is reported first, which clears
			// state, closes the dialog and calls onFail, and then a new login is started anyway.
			handleLoginFailure();
			loginWithPublicProfile();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void scheduleFbUserInfo() {
		this.uiHandler.sendEmptyMessage(FB_USER_INFO);
	}

	/**
	 * Builds a form-style body from the non-null common parameters, each appended unencoded as
	 * key=value&, then adds the URL-encoded Facebook id and token. For example, common {a: 1},
	 * user 42 and token "x y" give a=1&3rd_cpid=facebook&3rd_userid=42&3rd_token=x+y&. A null id
	 * or token makes encode throw, which ends in handleLoginFailure. The reply goes to
	 * loginHandler.
	 */
	public void requestFbUserInfo() {
		Logger.trace();
		try {
			ParamHolder reqParamHolder = new ParamHolder();

			Map rpmap = reqParamHolder.getParams();

			rpmap.put("cmdType", String.valueOf(208));

			rpmap.put("http_url", HostMappings.sdkHost + "/g/sdkv2/fbuser.jsp");

			rpmap.put("http_type", "3");

			StringBuilder httpData = new StringBuilder();

			Map commonParams = Config.getInstance(this.activity).commonParams;

			Object[] keys = commonParams.keySet().toArray();
			for (Object key : keys) {
				if (commonParams.get(key) != null) {
					httpData.append(key
							+ "="
							+ commonParams.get(key.toString())
							+ "&");
				}
			}

			httpData.append("3rd_cpid=facebook&");

			httpData.append("3rd_userid="
					+ URLEncoder.encode(this.userId, "utf-8") + "&");

			httpData.append("3rd_token="
					+ URLEncoder.encode(this.token, "utf-8") + "&");

			rpmap.put("http_data", httpData.toString());

			RequestSender reqSender = new RequestSender(this.activity);

			reqSender.load(this.loginHandler, reqParamHolder, null,
					false);
		} catch (Exception ex) {
			ex.printStackTrace();

			handleLoginFailure();
		}
	}

	/**
	 * Checks the fbuser reply. Any what other than HTTP_RESPONSE counts as a transport failure. A code other
	 * than "0" toasts the server's data text, or TOKEN_EXPIRED when that text is empty or {}, and
	 * then fails. Only when the code is "0" are the id, token and email copied into FBEntry and
	 * completion queued.
	 */
	public Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {
			Logger.trace();

			Logger.log("my msg.what:" + msg.what);

			if (msg.what != HTTP_RESPONSE) {
				FbLogin.this.sendToast(FbLogin.this.activity
						.getString(ResUtil.getStringId(FbLogin.this.activity,
								"sdk_login_fail"))
						+ "HTTP_VAL_ERR");
			} else {
				try {
					byte[] rspBytes = CommonUtils
							.decodeResponse((byte[]) msg.obj);
					String rspData = new String(rspBytes, "utf-8");
					Logger.log(rspData);

					JSONObject obj = new JSONObject(rspData);
					String code = obj.has("code") ? obj.getString("code") : "";

					String id = obj.has("id") ? obj.getString("id") : "";

					FbLogin.this.thirdId = id;
					if ((CommonUtils.isEmpty(code)) || (!"0".equals(code))) {
						String data = obj.optString("data");
						if ((CommonUtils.isEmpty(data)) || ("{}".equals(data)))
							data = "TOKEN_EXPIRED";

						FbLogin.this.sendToast(FbLogin.this.activity
								.getString(ResUtil.getStringId(FbLogin.this.activity,
										"sdk_login_fail"))
								+ data);

						FbLogin.this.handleLoginFailure();
						return;
					}

					FBEntry.mUserid = FbLogin.this.userId;
					FBEntry.mToken = FbLogin.this.token;
					FBEntry.mEmail = FbLogin.this.email;

					FbLogin.this.scheduleCompleteLogin();

					return;
				} catch (Exception ex) {
					FbLogin.this.sendToast(FbLogin.this.activity
							.getString(ResUtil.getStringId(FbLogin.this.activity,
									"sdk_login_fail"))
							+ "HTTP_VAL_RSP_ERR");
					ex.printStackTrace();
				}
			}
			// Reached for a non HTTP_RESPONSE result or a parse error; the path where the code is
			// not 0 has already failed and returned.
			FbLogin.this.handleLoginFailure();
		}
	};

	public void scheduleCompleteLogin() {
		Logger.trace();
		this.uiHandler.sendEmptyMessage(COMPLETE_LOGIN);
	}

	/**
	 * Publishes the user id, then splits on login type. A pay login succeeds at once with the
	 * Facebook id and closes; every other type continues to requestServerLogin. An empty user id
	 * or a thrown exception ends in handleLoginFailure.
	 */
	public void completeLogin() {
		Logger.trace();

		FBEntry.setSdkUid(this.activity, FBEntry.mUserid);

		logState(2);
		try {
			if (!CommonUtils.isEmpty(FBEntry.mUserid)) {
				if (FBEntry.mLoginType == FBEntry.LOGIN_TYPE_PAY) {
					this.callback
							.onSuccess(
									"auth",
									new JSONObject()
											.put("logintype",
													FBEntry.mLoginType + "")
											.put("cpid", "facebook")
											.put("cpuid", FBEntry.mUserid)
											.toString(), "");

					closeLogin();
				} else {
					requestServerLogin();
				}
				return;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		handleLoginFailure();
	}

	public void scheduleLoginFailure() {
		Logger.trace();
		this.uiHandler.sendEmptyMessage(LOGIN_FAILED);
	}

	/**
	 * Common end of every failed path. It signs out of Facebook so the next startLogin finds no
	 * cached token, clears FBEntry's id and token, closes the dialog and reports onFail.
	 * setCallback must have been called first, because a null callback throws here.
	 */
	public void handleLoginFailure() {
		Logger.trace();

		logOutFb();

		FBEntry.mUserid = "";
		FBEntry.mToken = "";
		FBEntry.setSdkUid(this.activity, FBEntry.mUserid);

		this.loginUiState = 1;
		logState(1);

		closeLogin();
		try {
			this.callback.onFail("", new JSONObject().put("logintype",
					FBEntry.mLoginType + "").put("cpid", "facebook").toString(),
					"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void logOutFb() {
		Logger.trace();
		try {
			LoginManager.getInstance().logOut();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Removes the LAYOUT_CHANGE poll and the SHOW_CLOSE timer before dropping the dialog, so no
	 * later message acts on a closed dialog.
	 */
	public void dismissDialog() {
		if (this.uiHandler != null) {
			this.uiHandler.removeMessages(LAYOUT_CHANGE);
			this.uiHandler.removeMessages(SHOW_CLOSE);
		}

		if ((this.dialog != null) && (this.dialog.isShowing())) {
			this.dialog.dismiss();
		}

		this.dialog = null;
	}

	public void closeLogin() {
		Logger.trace();
		dismissDialog();
	}

	/**
	 * Every step runs on the thread that created this object, dispatched by message code. Handled
	 * cases return, and a break falls through to the retry popup.
	 */
	public Handler uiHandler = new Handler() {
		public void handleMessage(Message message) {

			switch (message.what) {
			case TOAST_MESSAGE_ID:
				String strMsg = (String) message.obj;
				Toast.makeText(FbLogin.this.activity, strMsg, Toast.LENGTH_SHORT).show();
				return;
			case SHOW_LOGIN_UI_STATE:
				int showOrHide = ((Integer) message.obj).intValue();

				FbLogin.this.setLoginUiState(showOrHide);

				return;
			case LAYOUT_CHANGE:
				if ((FbLogin.this.dialog == null) || !FbLogin.this.dialog.isShowing())
					return;

				// Rebuild the dialog layout when the screen size changes, keeping the close button state
				DisplayMetrics dm = FbLogin.this.activity.getResources()
						.getDisplayMetrics();
				int h = dm.heightPixels;
				int w = dm.widthPixels;
				// The poll reschedules itself every 500 ms while the dialog is showing. A change
				// from the recorded size rebuilds the layout and shows the close button again if
				// it was visible before, since rebuilding calls setContentView, which hides it.
				if ((w != FbLogin.this.screenWidth)
						|| (h != FbLogin.this.screenHeight)) {
					int visibleState = FbLogin.this.getCloseButtonVisibility();
					FbLogin.this.setupLoginLayout();
					if (visibleState == View.VISIBLE)
						showCloseButton();
				}
				FbLogin.this.uiHandler.removeMessages(LAYOUT_CHANGE);
				FbLogin.this.uiHandler.sendEmptyMessageDelayed(LAYOUT_CHANGE,
						500L);
				return;
			case LOGIN_FAILED:
				FbLogin.this.handleLoginFailure();
				return;
			case COMPLETE_LOGIN:
				FbLogin.this.completeLogin();
				return;
			case SHOW_CLOSE:
				FbLogin.this.showCloseButton();
				return;
			case LOGIN_ACTION_START:
				FbLogin.this.startLogin();
				return;
			case FB_USER_INFO:
				FbLogin.this.requestFbUserInfo();
				return;
			// Server login reply. A negative retcode toasts and offers a retry, 0 succeeds with
			// the gec value, above 1 toasts and closes without any callback, and 1 continues to
			// the bind or user-id handling below. For example, retcode -3 shows the popup, while 2
			// only closes.
			case HTTP_RESPONSE:
				byte[] rspBytes;
				try {
					rspBytes = CommonUtils.decodeResponse((byte[]) message.obj);

					String rspData = new String(rspBytes, "utf-8");
					JSONObject obj = new JSONObject(rspData);

					String status = obj.optString("retcode");
					String msg = obj.optString("retmsg");
					if (CommonUtils.toInt(status) < 0) {
						sendToast("CODE:" + status + ";MSG:"
								+ msg);

						FbLogin.this.showLoginFailPopup();
						return;
					}
					if (CommonUtils.toInt(status) == 0) {
						sendToast("CODE:" + status + ";MSG:"
								+ msg);
						String gec = obj.optString("gec");

						FbLogin.this.callback
								.onSuccess(
										"auth",
										new JSONObject()
												.put("logintype",
														FBEntry.mLoginType + "")
												.put("gec", gec).toString(), "");

						FbLogin.this.closeLogin();
						return;
					}
					if (CommonUtils.toInt(status) > 1) {
						sendToast("CODE:" + status + ";MSG:"
								+ msg);

						FbLogin.this.closeLogin();
						return;
					}

					// A bind login reports the Facebook id as its result and does not read
					// nickname, u or p.
					if (FBEntry.mLoginType == FBEntry.LOGIN_TYPE_BND) {
						FbLogin.this.callback
								.onSuccess(
										"auth",
										new JSONObject()
												.put("logintype",
														FBEntry.mLoginType + "")
												.put("cpid", "facebook")
												.put("cpuid", FBEntry.mUserid)
												.toString(), "");

						FbLogin.this.closeLogin();
						return;
					}

					String nickname = obj.optString("nickname");

					String userid = obj.optString("u");

					String token = obj.optString("p");

					// An empty server user id breaks out to the retry popup instead of reporting
					// success.
					if ((userid == null) || ("".equals(userid))) {
						break;
					}
					FbLogin.this.pendingRoleBind = false;

					// Records that server user id as belonging to the current Facebook user;
					// reportRoleInfo later checks accountId against this entry.
					FbLogin.this.roleUserMap.put(userid,
							FBEntry.mUserid);

					FbLogin.this.callback
							.onSuccess(
									"auth",
									new JSONObject()
											.put("logintype",
													FBEntry.mLoginType + "")
											.put("nickname", nickname)
											.put("userid", userid)
											.put("token", token)
											.put("cpid", "facebook")
											.put("cpuid", FBEntry.mUserid)
											.toString(), "");

					FbLogin.this.closeLogin();

					return;
				} catch (Exception ex) {
				}
				break;
			default:
				break;
			}
			// Any message not handled above ends in the retry popup
			FbLogin.this.showLoginFailPopup();
		}

	};
	/**
	 * Confirm resends requestServerLogin with the stored FBEntry id; cancel fails the whole login.
	 */
	public void showLoginFailPopup() {
		PopupDialog pDialog = new PopupDialog(this.activity);
		pDialog.setType(2);
		pDialog.setTitle(this.activity.getString(ResUtil.getStringId(this.activity,
				"sdk_pop_title")));
		pDialog.setMessage(this.activity.getString(ResUtil.getStringId(this.activity,
				"sdk_pop_fail_body")));

		pDialog.setPopupCallback(new PopupDialog.PopupCallback() {
			public void onCancel() {
				pDialog.dismiss();
				FbLogin.this.handleLoginFailure();
			}

			public void onConfirm() {
				pDialog.dismiss();
				FbLogin.this.requestServerLogin();
			}
		});
		pDialog.show();
	}

	/**
	 * Needs FBEntry.mUserid, which loginHandler sets after the fbuser check; without it the login
	 * fails at once. The body carries the common parameters, the unencoded Facebook id, the
	 * encoded email, the bind payload (bind logins only) and thirdId. The reply is handled as
	 * HTTP_RESPONSE on uiHandler.
	 */
	public void requestServerLogin() {
		Logger.trace();

		String userid = FBEntry.mUserid;
		String token = FBEntry.mToken;
		String email = FBEntry.mEmail;

		if (CommonUtils.isEmpty(userid)) {
			handleLoginFailure();
			return;
		}

		logState(2);
		try {
			ParamHolder reqParamHolder = new ParamHolder();

			Map rpmap = reqParamHolder.getParams();

			rpmap.put("cmdType", String.valueOf(208));

			rpmap.put("http_url", HostMappings.slgHosts[0] + "/g/slg/cslg.jsp");

			rpmap.put("http_type", "3");

			StringBuilder httpData = new StringBuilder();

			Map commonParams = Config.getInstance(this.activity).commonParams;
			Object[] keys = commonParams.keySet().toArray();

			for (Object key : keys) {
				if (commonParams.get(key) != null) {
					httpData.append(key
							+ "="
							+ commonParams.get(key.toString())
							+ "&");
				}
			}

			httpData.append("3rd_cpid=facebook&");

			httpData.append("3rd_uid=" + userid + "&");

			httpData.append("3rd_email="
					+ URLEncoder.encode(CommonUtils.transform(email), "utf-8")
					+ "&");

			if (FBEntry.mLoginType == FBEntry.LOGIN_TYPE_BND) {
				httpData.append("3rd_bindInfo="
						+ URLEncoder.encode(CommonUtils.transform(this.bindInfo),
								"utf-8") + "&");
			}

			httpData.append("3rd_id=" + this.thirdId + "&");

			rpmap.put("http_data", httpData.toString());

			Logger.log("LoginUI getUserInfo2 mHandler", this.uiHandler + "");

			RequestSender reqSender = new RequestSender(this.activity);

			reqSender.load(this.uiHandler, reqParamHolder, null, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
