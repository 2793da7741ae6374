/*
 * Runs one session in order: launch from a pull-up link, sign in, pay with the account the login
 * callback returned, report a role, then exit. It borrows MainActivityTest's logs, await and tap
 * helpers, but starts its own server and never destroys the activity.
 */
package com.dormedex.Msw_ucsdk.uc;

import static com.dormedex.Msw_ucsdk.uc.MainActivityTest.await;
import static com.dormedex.Msw_ucsdk.uc.MainActivityTest.logs;
import static com.dormedex.Msw_ucsdk.uc.MainActivityTest.tap;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import gameserver.GameInformationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the Unity scripts' part, as the game would, and prints every log line.
 * Confirming the exit dialog ends the program.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void play() throws Exception {
        // Copies every log line to standard output while still keeping it for logs().
        ShadowLog.stream = System.out;
        System.setProperty("gameServer", GameInformationServer.start());
        MainActivity game = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ucgame://pullup?from=push"))).setup().get();

        game.SDKLogin();
        tap(AlertDialog.BUTTON_POSITIVE);
        await(() -> !logs("UnityPlayer").isEmpty());
        // The greedy .* makes the group capture the text inside the last parentheses, so a failed
        // sign-in's 0 is passed on as well.
        String account = logs("UnityPlayer").get(0).replaceAll("^.*\\((.*)\\)$", "$1");

        game.GetSignNo("order-1001", "6.00", account);
        // This test never sets paid, so pay answers event 8 and the order goes unpaid.
        await(() -> logs("UCGameSdk").stream().anyMatch(m -> m.startsWith("event 8")));

        game.ReportUserGameInfoData("Zone 1", "Hero", "12", System.currentTimeMillis(), "role-7", "1");
        game.ExitGame();
        tap(AlertDialog.BUTTON_POSITIVE);
    }
}
