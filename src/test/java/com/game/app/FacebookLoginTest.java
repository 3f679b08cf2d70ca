/*
 * Drives the Facebook entry points through whole login flows on the started app. Each test calls
 * an FBEntry login mode, answers the login screen it opened with a result intent, then idles the
 * main looper until the game-side callbacks arrive. The Game recorder turns init, login and logout
 * callbacks into strings, and lastResult parses the JSON behind the last one. Server traffic is
 * checked through the base class's recorded requests to fbuser.jsp and cslg.jsp, which are cleared
 * before each test. Other tests cover the retry popup after a negative server answer, the delayed
 * close button, role upload, and small preference and exit calls.
 */
package com.game.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.android.inf.ref.facebook.FBEntry;
import com.brivador.CommonUtils;
import com.brivador.RoleInfo;
import com.brivador.entry.ui.PopupDialog;
import com.brivador.inf.LoginCallback;
import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class FacebookLoginTest extends AppTestBase {
    /** What the game hears: init, login and logout callbacks in order. */
    static class Game implements FBEntry.SdkInitCallback, LoginCallback, FBEntry.LogoutCallback {
        /**
         * One string per callback, in arrival order, so tests can count events and read the last
         * one.
         */
        final List<String> events = new ArrayList<>();
        public void success() { events.add("init ok"); }
        public void fail() { events.add("init fail"); }
        public void onSuccess(String type, String result, String extra) { events.add("success " + result); }
        public void onFail(String type, String result, String extra) { events.add("fail " + result); }
        public void onClose() { events.add("close"); }
        public void onLogout() { events.add("logout"); }
        String last() { return events.isEmpty() ? "" : events.get(events.size() - 1); }
        /**
         * Drops the leading word and its space, then parses the rest, e.g. "success {...}" yields
         * the JSON object. A "close" or "init ok" event has nothing after its space that parses as
         * JSON, so calling this then throws. An empty list gives "" and also throws.
         */
        JSONObject lastResult() throws Exception { return new JSONObject(last().substring(last().indexOf(' ') + 1)); }
    }

    /**
     * A fresh recorder per test instance, so event counts start at zero in every test.
     */
    private final Game game = new Game();

    /**
     * Initialisation reports back at once, without idling, so the first event is always "init ok"
     * before any login starts.
     */
    private void init() {
        FBEntry.sdkInit(activity, game, game, game);
        assertEquals("init ok", game.last());
    }

    /** Answers the Facebook login screen the login opened, as that screen would. */
    private void answerLoginScreen(int resultCode, String userId, String token) {
        // With no user id the intent has no extras at all, which is how the cancel case is
        // answered.
        Intent data = new Intent();
        if (userId != null) {
            data.putExtra("user_id", userId).putExtra("token", token);
        }
        answerLoginScreen(resultCode, data);
    }

    private void answerLoginScreen(int resultCode, Intent data) {
        // Idles first so anything queued on the main looper has run before the started activity is
        // looked up. Both the null check and the request code 7010 fail the test if no login
        // screen is waiting.
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("login screen started", started);
        assertEquals(7010, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    /**
     * n counts every recorded event, including the init one, so after one login the wait is for 2.
     * The test fails after 20 seconds.
     */
    private void awaitEvents(int n) throws InterruptedException {
        idleUntil(() -> game.events.size() >= n, 20000);
    }

    @Test
    public void everyGameLoginModeEndsWithTheServerUser() throws Exception {
        init();
        FBEntry.login(activity);
        answerLoginScreen(Activity.RESULT_OK, "fb1001", "tok1");
        // Two events: "init ok" from init() and the login result.
        awaitEvents(2);
        JSONObject r = game.lastResult();
        assertEquals("0", r.getString("logintype"));
        assertEquals("facebook", r.getString("cpid"));
        assertEquals("fb1001", r.getString("cpuid"));
        assertEquals("facebook_fb1001", r.getString("nickname"));
        // userid is all digits and token is 32 characters; the later modes compare against this
        // userid.
        assertTrue(r.getString("userid").matches("\\d+"));
        assertEquals(32, r.getString("token").length());
        // fbuser.jsp carries the Facebook id and token. cslg.jsp carries the id both as 3rd_uid
        // and as 3rd_id with a "facebook_" prefix, the same value reported as nickname.
        assertTrue(requests("/g/sdkv2/fbuser.jsp").get(0).contains("3rd_userid=fb1001&3rd_token=tok1&"));
        assertTrue(requests("/g/slg/cslg.jsp").get(0).contains("3rd_uid=fb1001&"));
        assertTrue(requests("/g/slg/cslg.jsp").get(0).contains("3rd_id=facebook_fb1001&"));
        assertEquals("fb1001", FBEntry.mUserid);

        // The other modes reuse the Facebook token and reach the same server user.
        Runnable[] modes = {() -> FBEntry.loginCus(activity), () -> FBEntry.loginForFocus(activity),
                () -> FBEntry.loginForGame(activity)};
        // Expected logintype for each mode in order: loginCus 1, loginForFocus 32, loginForGame
        // 16.
        String[] types = {"1", "32", "16"};
        for (int i = 0; i < modes.length; i++) {
            modes[i].run();
            // Each mode adds one event, so the loop waits for 3, then 4, then 5.
            awaitEvents(3 + i);
            assertEquals(types[i], game.lastResult().getString("logintype"));
            assertEquals(r.getString("userid"), game.lastResult().getString("userid"));
        }
        // None of the three later modes opened the login screen again; they all reused the first
        // login's token.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void sdkInitFailsWithoutAppIdAndNoLoginStarts() throws Exception {
        // An empty app id makes init fail, and a login started afterwards reports "init fail"
        // again instead of opening the screen.
        FBEntry.mAppid = "";
        FBEntry.sdkInit(activity, game, game, game);
        assertEquals("init fail", game.last());
        FBEntry.login(activity);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of("init fail", "init fail"), game.events);
    }

    @Test
    public void cancelledOrFailedLoginAndRefusedTokenEndInOnFail() throws Exception {
        init();
        FBEntry.login(activity);
        // A cancelled screen yields a fail result that still names facebook as cpid.
        answerLoginScreen(Activity.RESULT_CANCELED, null, null);
        awaitEvents(2);
        assertTrue(game.last().startsWith("fail "));
        assertEquals("facebook", game.lastResult().getString("cpid"));

        FBEntry.loginCus(activity);
        // RESULT_FIRST_USER with an error extra: the error text is shown as a toast and the result
        // carries loginCus's logintype 1.
        answerLoginScreen(Activity.RESULT_FIRST_USER, new Intent().putExtra("error", "denied"));
        awaitEvents(3);
        assertTrue(game.last().startsWith("fail "));
        assertEquals("1", game.lastResult().getString("logintype"));
        assertEquals("denied", ShadowToast.getTextOfLatestToast());
        // Neither failed login reached the server, since requests are cleared before each test.
        assertTrue(server.requests.isEmpty());

        FBEntry.login(activity);
        // An empty token still reaches fbuser.jsp once, but the refusal stops the flow before
        // cslg.jsp. It also clears the access token and mUserid.
        answerLoginScreen(Activity.RESULT_OK, "fb2002", "");
        awaitEvents(4);
        assertTrue(game.last().startsWith("fail "));
        assertEquals(1, requests("/g/sdkv2/fbuser.jsp").size());
        assertTrue(requests("/g/slg/cslg.jsp").isEmpty());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("", FBEntry.mUserid);
    }

    @Test
    public void negativeServerAnswerOffersRetryThenCancelFails() throws Exception {
        init();
        // A bind info that is not JSON makes cslg.jsp answer with code -2. The test expects that
        // code and the server message as a toast and a retry popup, with no game callback beyond
        // init.
        FBEntry.loginForBnd(activity, "not-json");
        answerLoginScreen(Activity.RESULT_OK, "fb3003", "tok3");
        // Captured now so the end of the test can check that the login dialog was closed along
        // with the popup.
        Dialog login = ShadowDialog.getLatestDialog();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof PopupDialog, 20000);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("CODE:-2;MSG:3rd_bindInfo is not a JSON object", ShadowToast.getTextOfLatestToast());
        assertEquals(1, requests("/g/slg/cslg.jsp").size());
        assertEquals(1, game.events.size());

        // Retry dismisses the old popup and sends cslg.jsp again. The second refusal brings up a
        // new popup, still without a game callback.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != popup
                && ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        assertEquals(2, requests("/g/slg/cslg.jsp").size());
        assertFalse(popup.isShowing());
        assertEquals(1, game.events.size());

        // Choosing cancel on the second popup ends the bind login as a fail with logintype 8 and
        // closes the login dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(game.last().startsWith("fail "));
        assertEquals("8", game.lastResult().getString("logintype"));
        assertFalse(login.isShowing());
    }

    @Test
    public void closeButtonShowsAfterFourSecondsAndCloses() throws Exception {
        init();
        FBEntry.login(activity);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The close button is looked up by its resource name "btnclose", since the test has no
        // generated id for it.
        View close = dialog.findViewById(activity.getResources().getIdentifier("btnclose", "id", activity.getPackageName()));
        assertEquals(View.INVISIBLE, close.getVisibility());
        // Advancing the clock 4 seconds makes the hidden close button visible.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, close.getVisibility());
        // Pressing close reports onClose to the game and dismisses the dialog.
        close.performClick();
        idle();
        assertEquals("close", game.last());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void payModeSucceedsRightAfterFbuser() throws Exception {
        init();
        // Pay mode succeeds straight after fbuser.jsp with logintype 4: no cslg.jsp request is
        // made and the result has no userid.
        FBEntry.loginForPay(activity);
        answerLoginScreen(Activity.RESULT_OK, "fb4004", "tok4");
        awaitEvents(2);
        JSONObject r = game.lastResult();
        assertEquals("4", r.getString("logintype"));
        assertEquals("fb4004", r.getString("cpuid"));
        assertEquals("facebook", r.getString("cpid"));
        assertFalse(r.has("userid"));
        assertEquals(1, requests("/g/sdkv2/fbuser.jsp").size());
        assertTrue(requests("/g/slg/cslg.jsp").isEmpty());
    }

    @Test
    public void bindModeSendsBindInfoAndReportsTheFacebookUser() throws Exception {
        init();
        // The bind info is sent to cslg.jsp URL-encoded, so {"roleId":"r9"} appears as
        // %7B%22roleId%22%3A%22r9%22%7D. Bind mode reports logintype 8 and no userid.
        FBEntry.loginForBnd(activity, "{\"roleId\":\"r9\"}");
        answerLoginScreen(Activity.RESULT_OK, "fb5005", "tok5");
        awaitEvents(2);
        JSONObject r = game.lastResult();
        assertEquals("8", r.getString("logintype"));
        assertEquals("fb5005", r.getString("cpuid"));
        assertFalse(r.has("userid"));
        assertTrue(requests("/g/slg/cslg.jsp").get(0).contains("3rd_bindInfo=%7B%22roleId%22%3A%22r9%22%7D&"));
    }

    @Test
    public void signOutMakesTheNextLoginAskAgain() throws Exception {
        init();
        FBEntry.login(activity);
        answerLoginScreen(Activity.RESULT_OK, "fb6006", "tok6");
        awaitEvents(2);
        // signOut clears the access token without firing the logout callback. answerLoginScreen
        // then proves the next login opens the screen again.
        FBEntry.signOut(activity);
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(game.events.contains("logout"));
        FBEntry.login(activity);
        answerLoginScreen(Activity.RESULT_OK, "fb6007", "tok7");
        awaitEvents(3);
        assertEquals("fb6007", game.lastResult().getString("cpuid"));
    }

    @Test
    public void roleIsRecordedOnlyForTheLoggedInUser() throws Exception {
        // RoleInfo is static and outlives earlier tests, so it is reset before checking that an
        // upload is ignored.
        RoleInfo.roleId = "";
        init();
        // Before any login this upload changes nothing.
        FBEntry.uploadUserInfoByApp(activity, "{\"roleId\":\"r1\",\"roleLevel\":\"3\"}");
        assertEquals("", RoleInfo.roleId);

        FBEntry.login(activity);
        answerLoginScreen(Activity.RESULT_OK, "fb7007", "tok7");
        awaitEvents(2);
        String u = game.lastResult().getString("userid");
        // With accountId equal to the logged-in userid, the role id, level, server id and server
        // name are stored in RoleInfo.
        FBEntry.uploadUserInfoByApp(activity, "{\"accountId\":\"" + u + "\",\"roleId\":\"r2\",\"roleLevel\":\"5\","
                + "\"roleServId\":\"7\",\"roleServName\":\"s7\",\"pointValue\":\"1\",\"cTimeStamp\":\"2\"}");
        assertEquals("r2", RoleInfo.roleId);
        assertEquals("5", RoleInfo.roleLevel);
        assertEquals("7", RoleInfo.roleServerId);
        assertEquals("s7", RoleInfo.roleServerName);
    }

    @Test
    public void smallEntryCalls() throws Exception {
        // The age is -1 until set. setAge stores it as the string "18" under cfg_sdkAge, and
        // setSdkUid stores under cfg_sdkUidFb.
        assertEquals(-1, FBEntry.getAge(activity));
        FBEntry.setAge(activity, 18);
        assertEquals(18, FBEntry.getAge(activity));
        assertEquals("18", CommonUtils.getPref(activity, "cfg_sdkAge", ""));

        FBEntry.setSdkUid(activity, "fb42");
        assertEquals("fb42", CommonUtils.getPref(activity, "cfg_sdkUidFb", ""));

        // With no real-name callback set, realAuth only shows a toast with this text.
        FBEntry.setRealAuthCallback(null);
        FBEntry.realAuth(activity);
        assertEquals("未设置实名认证参数", ShadowToast.getTextOfLatestToast());

        FBEntry.ExitCallback exit = () -> game.events.add("exit");
        // exitGame returns 0, does not call the callback and keeps it in mExitCallback. locPay
        // returns the code "200008".
        assertEquals(0, FBEntry.exitGame(activity, exit));
        assertTrue(game.events.isEmpty());
        assertSame(exit, FBEntry.mExitCallback);
        assertEquals("200008", FBEntry.locPay(activity, activity.mHandler, "1", "s1", "u1", "o1", ""));
    }
}
