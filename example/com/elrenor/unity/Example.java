/*
 * Drives one session as a Unity script would, under Robolectric: it registers two Google accounts,
 * launches ElrenorUnityActivity, then calls each ElrenorUnityManager and PlayGamesLib entry point
 * in turn and prints numbered steps. The calls share static state, so their order matters. The
 * activity must exist before any manager call, and the profile id read in step 8 picks the account
 * whose token step 9 keeps fresh.
 */
package com.elrenor.unity;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.alraro.playgameslib.PlayGamesLib;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Plays Unity's part: launches the game's activity and makes a Unity script's calls for each job. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        for (String name : new String[] {"alice@example.com", "bob@example.com"}) {
            // GoogleAuthUtil.getToken looks only at accounts of type com.google, so only these two
            // can be given tokens.
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
        }
        Robolectric.buildActivity(ElrenorUnityActivity.class).setup();
        Activity activity = UnityPlayer.currentActivity;
        System.out.println("1. started: " + activity);

        ElrenorUnityManager.updateUserSegment("players");
        ElrenorUnityManager.addUserSegment("vip");
        ElrenorUnityManager.removeUserSegment("players");
        ElrenorUnityManager.clearUserSegment("");
        ElrenorUnityManager.identify("player-42");

        ElrenorUnityManager.showEULA();
        System.out.println("4. the user accepts the EULA dialog");
        // AlertDialog passes a button click to its listener through a main-looper message, so the
        // looper is idled before the acceptance is stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ElrenorUnityManager.useCustomEULA();
        ElrenorUnityManager.userAcceptedCustomEULA();

        System.out.println("5. isGooglePlayInstall: " + ElrenorUnityManager.isGooglePlayInstall());
        ElrenorUnityManager.setIncognito(true);
        ElrenorUnityManager.setIncognito(false);

        System.out.println("7. UpdatePlayGamesToken: "
                + PlayGamesLib.UpdatePlayGamesToken(activity, PlayGamesLib.SCOPE, "alice@example.com"));
        String[] tokens = PlayGamesLib.GetPlayGamesToken(activity, PlayGamesLib.SCOPE);
        System.out.println("8. GetPlayGamesToken: " + Arrays.toString(tokens));

        System.out.println("9. bob's token kept fresh, tokens living 2 s");
        GoogleAuthUtil.lifetimeSeconds = 2;
        // tokens holds five entries per account, so index 5 opens the second account's block,
        // bob's, whose first entry is the profile id the retrieval loop looks for.
        PlayGamesLib.startRetrievePlayGamesToken(activity, "PlayGames", tokens[5]);
        Thread.sleep(3000);
        PlayGamesLib.stopRetrievePlayGamesToken(activity);
        // Stopping only asks the retrieval thread to end; polling until retrieveTokenThread is
        // null keeps its last messages ahead of the next step.
        while (PlayGamesLib.retrieveTokenThread != null) {
            Thread.sleep(50);
        }

        PlayGamesLib.startImmersiveMode(activity);
        // Immersive mode is applied by a task posted to the main looper from another thread, so
        // the wait lets it be posted and idling runs it before the flags are read.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("10. system UI flags: 0x"
                + Integer.toHexString(activity.getWindow().getDecorView().getSystemUiVisibility()));
        PlayGamesLib.stopImmersiveMode(activity);
    }
}
