/*
 * Runs the Google entry points against the started app. The @Before step signs out, initialises
 * GOOGLEEntry with callbacks that append to seen, and consumes the init event, so each test begins
 * with an empty list. Tests start a login mode and answer the sign-in screen with an account or a
 * cancellation; awaitEnd then waits for exactly one callback and returns its JSON. The recorded
 * server requests show gguser.jsp followed by cslg.jsp, and which modes skip cslg. Other tests
 * cover reuse of a signed-in account, a refused reused account, the retry popup, the close-button
 * delay, a pending pay, role upload and small preference calls.
 */
package com.game.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.android.inf.ref.google.GOOGLEEntry;
import com.brivador.Config;
import com.brivador.GooglePayManager;
import com.brivador.ResUtil;
import com.brivador.RoleInfo;
import com.brivador.entry.ui.PopupDialog;
import com.brivador.entry.ui.WaitingDialog;
import com.brivador.inf.LoginCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class GoogleLoginTest extends AppTestBase {
    /** What the game's callbacks got, in order: "init", "success {json}", "fail {json}", "close". */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void initSdk() {
        // Signing out first means no account is counted as already signed in when a test starts.
        GOOGLEEntry.signOut(activity);
        GOOGLEEntry.sdkInit(activity, new GOOGLEEntry.SdkInitCallback() {
            public void success() {
                seen.add("init");
            }

            public void fail() {
                seen.add("initFail");
            }
        }, new LoginCallback() {
            public void onSuccess(String type, String result, String extra) {
                seen.add("success " + result);
            }

            public void onFail(String type, String result, String extra) {
                seen.add("fail " + result);
            }

            public void onClose() {
                seen.add("close");
            }
        }, () -> seen.add("logout"));
        // The init callback has arrived once the looper is idle. Removing it here leaves seen
        // empty for awaitEnd's exactly-one check.
        idle();
        assertEquals("init", seen.remove(0));
    }

    /** Answers the sign-in screen the login opened: an account, or none (the user backed out). */
    private void answerSignIn(String id, String token) {
        // Takes the pending sign-in intent off the queue; if no screen was started this is null
        // and the test fails with an exception.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        if (id != null) {
            data.putExtra("id", id).putExtra("idToken", token).putExtra("email", id + "@mail.test");
        }
        shadowOf(activity).receiveResult(started, id != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** Waits for the game's callback and returns the result JSON, checking how the login ended. */
    private JSONObject awaitEnd(String how) throws Exception {
        // Waits up to 20 seconds for the first callback, then checks it starts with how and that
        // nothing else arrived. "close" has no space, so it returns null.
        idleUntil(() -> !seen.isEmpty(), 20000);
        String s = seen.remove(0);
        assertTrue(s, s.startsWith(how));
        assertTrue(seen.toString(), seen.isEmpty());
        return s.contains(" ") ? new JSONObject(s.substring(s.indexOf(' ') + 1)) : null;
    }

    @Test
    public void loginEndsWithTheCslgAccount() throws Exception {
        // Init already set up the pay manager: its billing client is ready and dataMgr is set.
        GooglePayManager pay = GOOGLEEntry.getInstance(activity);
        assertTrue(GooglePayManager.getBillingClient(pay).isReady());
        assertNotNull(pay.dataMgr);

        GOOGLEEntry.login(activity);
        // A dialog is showing while the sign-in screen is out; it is closed again once the login
        // ends.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answerSignIn("g1001", "tok1");
        JSONObject r = awaitEnd("success");
        assertEquals("0", r.getString("logintype"));
        assertEquals("google", r.getString("cpid"));
        assertEquals("g1001", r.getString("cpuid"));
        assertEquals("google_g1001", r.getString("nickname"));
        assertTrue(r.getString("userid").matches("\\d+"));
        assertEquals(32, r.getString("token").length());
        // The first request, to gguser, carries cpid, id and token. The second, to cslg, carries
        // the uid, the email with @ encoded as %40, and the "google_" prefixed id.
        assertTrue(server.requests.get(0).contains("&3rd_cpid=google&3rd_userid=g1001&3rd_token=tok1&"));
        assertTrue(server.requests.get(1).contains("&3rd_uid=g1001&3rd_email=g1001%40mail.test&3rd_id=google_g1001&"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The signed-in id is kept both in mUserid and in the sdkUidGg config value.
        assertEquals("g1001", GOOGLEEntry.mUserid);
        assertEquals("g1001", Config.getValue(activity, "sdkUidGg"));
    }

    @Test
    public void aCancelledSignInFails() throws Exception {
        // A backed-out sign-in in loginForGame fails with logintype 16. No request is sent, the
        // toast includes 12501, and the waiting dialog is closed.
        GOOGLEEntry.loginForGame(activity);
        answerSignIn(null, null);
        JSONObject r = awaitEnd("fail");
        assertEquals("16", r.getString("logintype"));
        assertEquals("google", r.getString("cpid"));
        assertEquals(0, server.requests.size());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("12501"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRefusedReusedAccountAsksTheSignInScreenOnceMore() throws Exception {
        // An account is already signed in on the device, but its id token is gone: gguser refuses it.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("id", "g2002").putExtra("idToken", "")
                .putExtra("email", "g2002@mail.test"));
        // With an account already present, loginCus opens no screen at first and goes to
        // gguser.jsp. After the refusal, the account is dropped and the sign-in screen is opened,
        // with no callback yet.
        GOOGLEEntry.loginCus(activity);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 20000);
        assertTrue(seen.isEmpty());
        assertEquals(1, requests("/g/sdkv2/gguser.jsp").size());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));

        // Answering with an empty token again gets a second gguser refusal, so the login fails
        // with logintype 1 and never reaches cslg.jsp. It shows the server message and opens no
        // third screen.
        answerSignIn("g2002", "");
        JSONObject r = awaitEnd("fail");
        assertEquals("1", r.getString("logintype"));
        assertEquals(2, requests("/g/sdkv2/gguser.jsp").size());
        assertEquals(0, requests("/g/slg/cslg.jsp").size());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("missing 3rd_token"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("", GOOGLEEntry.mUserid);
    }

    @Test
    public void aNegativeCslgRetcodeOffersARetry() throws Exception {
        // "server=1" is not JSON, so cslg.jsp answers with code -2 and a retry popup opens without
        // any game callback.
        GOOGLEEntry.loginForBnd(activity, "server=1");
        answerSignIn("g3003", "tok3");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof PopupDialog, 20000);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("CODE:-2;"));
        assertTrue(seen.isEmpty());

        // Retry dismisses the popup and sends cslg.jsp a second time; the next popup still leaves
        // the game uncalled.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != popup, 20000);
        assertFalse(popup.isShowing());
        assertEquals(2, requests("/g/slg/cslg.jsp").size());
        assertTrue(seen.isEmpty());

        // Cancel on the second popup ends as a fail with logintype 8. It also clears mUserid and
        // the signed-in account.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        JSONObject r = awaitEnd("fail");
        assertEquals("8", r.getString("logintype"));
        assertEquals("", GOOGLEEntry.mUserid);
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void theCloseButtonShowsAfterFourSecondsAndCloses() throws Exception {
        GOOGLEEntry.loginForFocus(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View close = dialog.findViewById(ResUtil.getId(activity, "btnclose"));
        // Still hidden at 3 seconds and shown at 4, so the delay lies between those two.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, close.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        idle();
        assertEquals("close", seen.remove(0));
        assertTrue(seen.isEmpty());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPayLoginStartsThePendingPay() throws Exception {
        // Quoted key-value order text; configure hands it to the pay manager before the login
        // starts.
        String order = "price=\"0.99\"&orderid=\"ord77\"&desc=\"60 gems\"&sku=\"gems_60\"&";
        GOOGLEEntry.getInstance(activity).configure(new Handler(Looper.getMainLooper()), activity,
                order, "s1", "u77", "ord77", "extra");
        GOOGLEEntry.loginForPay(activity);
        answerSignIn("g4004", "tok4");
        // A pay login succeeds after gguser alone, with logintype 4 and no userid. It then shows a
        // WaitingDialog for the pending pay, whose sku was parsed from the order text.
        JSONObject r = awaitEnd("success");
        assertEquals("4", r.getString("logintype"));
        assertEquals("google", r.getString("cpid"));
        assertEquals("g4004", r.getString("cpuid"));
        assertFalse(r.has("userid"));
        assertEquals(0, requests("/g/slg/cslg.jsp").size());
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof WaitingDialog);
        assertEquals("gems_60", GOOGLEEntry.getInstance(activity).orderInfo.sku);
    }

    @Test
    public void aBindLoginSendsItsBindInfo() throws Exception {
        GOOGLEEntry.loginForBnd(activity, "{\"server\":\"s1\",\"role\":\"r9\"}");
        answerSignIn("g5005", "tok5");
        JSONObject r = awaitEnd("success");
        assertEquals("8", r.getString("logintype"));
        assertEquals("google", r.getString("cpid"));
        assertEquals("g5005", r.getString("cpuid"));
        assertFalse(r.has("userid"));
        // The bind JSON goes URL-encoded into the second request, the one to cslg.jsp.
        assertTrue(server.requests.get(1).contains("&3rd_bindInfo=%7B%22server%22%3A%22s1%22%2C%22role%22%3A%22r9%22%7D&"));
    }

    @Test
    public void aSecondLoginReusesTheAccountUntilSignOut() throws Exception {
        GOOGLEEntry.login(activity);
        answerSignIn("g6006", "tok6");
        JSONObject first = awaitEnd("success");

        GOOGLEEntry.loginCus(activity);
        // The account from the first login is reused, so no screen opens and loginCus succeeds
        // with the same userid. Each login makes one gguser and one cslg request, hence 4.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        JSONObject again = awaitEnd("success");
        assertEquals("1", again.getString("logintype"));
        assertEquals(first.getString("userid"), again.getString("userid"));
        assertEquals(4, server.requests.size());

        // After signOut no account remains, so loginForGame opens the screen again and the new
        // account is reported.
        GOOGLEEntry.signOut(activity);
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        GOOGLEEntry.loginForGame(activity);
        answerSignIn("g6007", "tok7");
        assertEquals("g6007", awaitEnd("success").getString("cpuid"));
    }

    @Test
    public void theRoleIsRecordedOnlyForTheLoggedInUser() throws Exception {
        // RoleInfo is static, so it is reset before checking that a mismatched accountId "x" is
        // ignored.
        RoleInfo.roleId = "";
        String role = "{\"actionType\":\"login\",\"roleId\":\"r1\",\"roleName\":\"Ann\",\"roleLevel\":\"7\","
                + "\"roleServId\":\"9\",\"accountId\":\"%s\"}";
        GOOGLEEntry.uploadUserInfoByApp(activity, String.format(role, "x"));
        assertEquals("", RoleInfo.roleId);

        GOOGLEEntry.login(activity);
        answerSignIn("g7007", "tok7");
        String u = awaitEnd("success").getString("userid");
        // Once accountId matches the logged-in userid, the role fields are stored. roleServerName
        // comes out as "s0" although the JSON has no server name.
        GOOGLEEntry.uploadUserInfoByApp(activity, String.format(role, u));
        assertEquals("r1", RoleInfo.roleId);
        assertEquals("Ann", RoleInfo.roleName);
        assertEquals("7", RoleInfo.roleLevel);
        assertEquals("9", RoleInfo.roleServerId);
        assertEquals("s0", RoleInfo.roleServerName);
    }

    @Test
    public void smallCallsBehaveAsWritten() {
        // setAge stores "18" under sdkAge and setSdkUid stores under sdkUidGg. exitGame returns 0
        // without calling its callback or finishing the activity, and locPay returns "200008" even
        // with a null handler.
        GOOGLEEntry.setAge(activity, 18);
        assertEquals(18, GOOGLEEntry.getAge(activity));
        assertEquals("18", Config.getValue(activity, "sdkAge"));
        GOOGLEEntry.setSdkUid(activity, "g8008");
        assertEquals("g8008", Config.getValue(activity, "sdkUidGg"));
        List<String> exits = new ArrayList<>();
        assertEquals(0, GOOGLEEntry.exitGame(activity, () -> exits.add("exit")));
        assertTrue(exits.isEmpty());
        assertFalse(activity.isFinishing());
        assertEquals("200008", GOOGLEEntry.locPay(activity, null, "1", "s", "u", "o", "e"));
    }
}
