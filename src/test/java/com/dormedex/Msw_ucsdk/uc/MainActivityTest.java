/*
 * Drives MainActivity under Robolectric and checks it only through the log lines its collaborators
 * write under their tags: UCGameSdk for SDK calls and events, UnityPlayer for messages to the
 * game, and GameServer for the in-process server's answers. startServer publishes the server's URL
 * before any activity exists. launch records each set-up activity so the @After step can destroy
 * it and reset the SDK's static paid flag. The static helpers logs, await and tap are shared with
 * UnityHostExample.
 */
package com.dormedex.Msw_ucsdk.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import cn.uc.gamesdk.UCGameSdk;

import gameserver.GameInformationServer;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("gameServer", GameInformationServer.start());
    }

    @After
    public void destroy() {
        // The SDK's receiver list lives in a static singleton, so activities left alive could take
        // events posted during the next test.
        launched.forEach(ActivityController::destroy);
        UCGameSdk.paid = false;
    }

    private MainActivity launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    /** The messages logged under a tag, in order. */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(item -> messages.add(item.msg));
        return messages;
    }

    /** Runs the main looper until the condition holds, as the app's threads go on. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idling the main looper and sleeping 10 ms, about five seconds, so
        // worker threads can post their results back before the final check.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Taps a button of the SDK's dialog, as a player would. */
    static void tap(int button) {
        // Clicking runs the dialog's listener, which posts the SDK event synchronously; idle then
        // runs whatever that queued on the main looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchInitialisesSdkWithPullupInfoFromDataElseExtra() {
        // SDKParams is a TreeMap, so keys print sorted; the first launch takes pullup_info from
        // the data URI, the second, having no data, from the extra "data", and each initSdk posts
        // event 1 with no arguments.
        assertTrue(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ucgame://pullup?from=push"))).InitSuccess);
        launch(new Intent().putExtra("data", "from-extra"));
        assertEquals(List.of(
                "initSdk {debugMode=false, gameParams=gameId=728673 payHistory=true userChange=true LANDSCAPE, pullup_info=ucgame://pullup?from=push}",
                "event 1 []",
                "initSdk {debugMode=false, gameParams=gameId=728673 payHistory=true userChange=true LANDSCAPE, pullup_info=from-extra}",
                "event 1 []"), logs("UCGameSdk"));
    }

    @Test
    public void repeatInstanceBroughtToFrontFinishesWithoutInitAgain() {
        launch(new Intent());
        MainActivity repeat = launch(new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        assertTrue(repeat.isFinishing());
        assertFalse(repeat.InitSuccess);
        assertEquals(1, logs("UCGameSdk").stream().filter(m -> m.startsWith("initSdk")).count());
    }

    @Test
    public void destroyedActivityGetsNoMoreEvents() {
        // Built outside launch so the @After step does not destroy it twice; once its flag is
        // cleared, the next launch's event 1 must not set it back.
        MainActivity destroyed = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().destroy().get();
        destroyed.InitSuccess = false;
        launch(new Intent());
        assertFalse(destroyed.InitSuccess);
    }

    @Test
    public void confirmedSignInSendsServerAccountForSid() throws Exception {
        MainActivity activity = launch(new Intent());
        activity.SDKLogin();
        tap(AlertDialog.BUTTON_POSITIVE);
        await(() -> !logs("UnityPlayer").isEmpty());
        // The server's account is the sid's hash with the sign bit cleared, so it is all digits
        // and \d+ captures it; a line of any other form stays whole and fails the assertion.
        String account = logs("UnityPlayer").get(0).replaceAll("^Main Camera\\.SDKLoginCallBack\\((\\d+)\\)$", "$1");
        assertEquals(List.of("LoginVerification sid=" + activity.sids + " channel=1 -> " + account), logs("GameServer"));
        assertTrue(activity.sids.length() > 0);
    }

    @Test
    public void cancelledOrUnverifiedSignInSendsZero() throws Exception {
        MainActivity activity = launch(new Intent());
        activity.SDKLogin();
        tap(AlertDialog.BUTTON_NEGATIVE);
        // Cancel posts event 5; the base URL then gains a path the server has no context for, and
        // both sign-ins are expected to answer 0.
        activity.gameServer += "/moved";
        activity.SDKLogin();
        tap(AlertDialog.BUTTON_POSITIVE);
        await(() -> logs("UnityPlayer").size() == 2);
        assertEquals(List.of("Main Camera.SDKLoginCallBack(0)", "Main Camera.SDKLoginCallBack(0)"), logs("UnityPlayer"));
    }

    @Test
    public void beforeInitNothingReachesSdk() {
        // Without setup() the activity is never created, so the three calls are expected to log
        // one line under unity and reach no SDK method.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.SDKLogin();
        activity.ReportUserGameInfoData("Zone 1", "Hero", "12", 1700000000123L, "role-7", "1");
        activity.ExitGame();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("初始化失败"), logs("unity"));
        assertEquals(List.of(), logs("UCGameSdk"));
    }

    @Test
    public void paidOrderSendsSignedParamsAndPayCallBack() throws Exception {
        UCGameSdk.paid = true;
        // paid makes pay post event 7, expected as PayCallBack(1); the sign is the server's MD5 of
        // "order-7", and notifyUrl joins the gameServer property with the callback path.
        launch(new Intent()).GetSignNo("order-7", "6.00", "acc-1");
        await(() -> !logs("UnityPlayer").isEmpty());
        assertEquals(List.of("Main Camera.PayCallBack(1)"), logs("UnityPlayer"));
        assertTrue(logs("UCGameSdk").contains("pay {accountId=acc-1, amount=6.00, cpOrderId=order-7, notifyUrl="
                + System.getProperty("gameServer") + "/GameInformationServer/UCPayCallBack, sign=cd75315a553ef07eb20e55a3cc895955, signType=MD5}"));
    }

    @Test
    public void unpaidOrEmptyOrderSendsNothing() throws Exception {
        MainActivity activity = launch(new Intent());
        activity.GetSignNo("order-8", "6.00", "acc-1");
        await(() -> logs("UCGameSdk").stream().anyMatch(m -> m.startsWith("event 8")));
        activity.GetSignNo("", "6.00", "acc-1");
        await(() -> logs("GameServer").size() == 2);
        // Both sign requests have been answered; the pause and idle give a late second pay call
        // time to show before counting exactly one.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logs("UCGameSdk").stream().filter(m -> m.startsWith("pay ")).count());
        assertEquals(List.of(), logs("UnityPlayer"));
    }

    @Test
    public void roleReportHandsSdkLevelAndSeconds() {
        // 1700000000123 ms is expected as roleCTime=1700000000, the whole seconds with the
        // milliseconds dropped.
        launch(new Intent()).ReportUserGameInfoData("Zone 1", "Hero", "12", 1700000000123L, "role-7", "1");
        assertTrue(logs("UCGameSdk").contains(
                "submitRoleData {roleCTime=1700000000, roleId=role-7, roleLevel=12, roleName=Hero, zoneId=1, zoneName=Zone 1}"));
    }

    @Test
    public void confirmedExitSendsExitMyGameAndEnds() {
        int[] status = {-1};
        // Turns System.exit into a recorded SecurityException so the test JVM keeps running;
        // checkPermission allows everything else, including the reset in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        // The SecurityException from exit is thrown inside the Exit button's listener, where
        // post's reflective invoke wraps it and rethrows it as an IllegalStateException.
        try {
            launch(new Intent()).ExitGame();
            tap(AlertDialog.BUTTON_POSITIVE);
        } catch (IllegalStateException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
        assertEquals(List.of("Main Camera.ExitMyGame()"), logs("UnityPlayer"));
    }

    @Test
    public void cancelledExitGoesOn() {
        MainActivity activity = launch(new Intent());
        activity.ExitGame();
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of(), logs("UnityPlayer"));
        assertFalse(activity.isFinishing());
        assertTrue(logs("UCGameSdk").contains("event 16 []"));
    }
}
