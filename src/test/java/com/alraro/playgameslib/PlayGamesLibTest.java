/*
 * Checks PlayGamesLib's token lookups, its background token retrieval and its immersive mode
 * against a launched ElrenorUnityActivity under Robolectric. Tokens come from GoogleAuthUtil,
 * whose static lifetimeSeconds a test may shorten and restoreLifetime resets. What PlayGamesLib
 * sends to Unity is read back from the log under the tag Unity by polling, because retrieval and
 * immersive mode run on other threads.
 */
package com.alraro.playgameslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.elrenor.unity.ElrenorUnityActivity;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesLibTest {
    /**
     * The exact flags expected once immersive mode has been applied; assertEquals compares every
     * bit, so an extra or a missing flag fails.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private Activity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(ElrenorUnityActivity.class).setup().get();
    }

    @After
    public void restoreLifetime() {
        // lifetimeSeconds is static, so a shortened lifetime would otherwise carry into the next
        // test.
        GoogleAuthUtil.lifetimeSeconds = 3600;
    }

    // each test names its own accounts, so no token outlives its test
    private void addAccounts(String... names) {
        for (String name : names) {
            shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
        }
    }

    /** What has reached the GameObject, once it is count messages or 10 s have passed. */
    private static List<String> unityMessages(int count) throws InterruptedException {
        List<String> messages = new ArrayList<>();
        // Polls every 50 ms, at most 200 times (10 s), rebuilding the list from the whole log on
        // each pass. It therefore holds every Unity message so far, so a caller that wants the
        // fourth asks for 4. On timeout it returns fewer, and the caller's get then fails.
        for (int wait = 0; wait < 200 && messages.size() < count; wait++) {
            Thread.sleep(50);
            messages.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    @Test
    public void updateGivesTheAccountsTokenAndNullForNoAccount() {
        addAccounts("one@example.com");
        assertNotNull(PlayGamesLib.UpdatePlayGamesToken(activity, PlayGamesLib.SCOPE, "one@example.com"));
        // getToken throws for an account the device lacks, and the library is expected to turn
        // that into null.
        assertNull(PlayGamesLib.UpdatePlayGamesToken(activity, PlayGamesLib.SCOPE, "nobody@example.com"));
    }

    @Test
    public void getGivesFiveEntriesForEachAccount() {
        addAccounts("first@example.com", "second@example.com");
        String[] list = PlayGamesLib.GetPlayGamesToken(activity, PlayGamesLib.SCOPE);
        assertEquals(10, list.length);
        assertEquals("first@example.com", list[1]);
        assertEquals("second@example.com", list[6]);
        // account takes 0 and 5, the start of each block; entry 3 is the error text, empty on
        // success, and entry 4 is the seconds left.
        for (int account = 0; account < 10; account += 5) {
            assertTrue(list[account].length() > 0);
            assertTrue(list[account + 2].length() > 0);
            assertEquals("", list[account + 3]);
            // A fresh token has just under 3,600,000 ms left, and tokenInfo rounds up with
            // (millisLeft + 999) / 1000, giving 3600.
            assertEquals("3600", list[account + 4]);
        }
        assertNotEquals(list[0], list[5]);
    }

    @Test
    public void getReportsAServerAuthErrorForAnExpiredToken() {
        addAccounts("expired@example.com");
        // With a lifetime of 0, tokenInfo finds millisLeft = issued - now ≤ 0 and answers 401. The
        // library is expected to report that as this error, with an empty profile id and 0
        // seconds.
        GoogleAuthUtil.lifetimeSeconds = 0;
        String[] list = PlayGamesLib.GetPlayGamesToken(activity, PlayGamesLib.SCOPE);
        assertEquals("", list[0]);
        assertEquals("Server auth error, please try again.", list[3]);
        assertEquals("0", list[4]);
    }

    @Test
    public void retrievalSendsTheMatchingAccountAndRefreshesItsTokenUntilStopped() throws Exception {
        addAccounts("other@example.com", "player@example.com");
        String profileId = PlayGamesLib.GetPlayGamesToken(activity, PlayGamesLib.SCOPE)[5];
        GoogleAuthUtil.lifetimeSeconds = 2;
        PlayGamesLib.startRetrievePlayGamesToken(activity, "Game", profileId);
        List<String> messages = unityMessages(3);
        assertEquals("Game.onPlayGamesEmail: player@example.com", messages.get(0));
        assertTrue(messages.get(1).startsWith("Game.onPlayGamesToken: "));
        assertTrue(messages.get(2).startsWith("Game.onPlayGamesToken: "));
        // getToken issues a new random token only after clearToken, so two different tokens show
        // the loop dropped the expired one and fetched again.
        assertNotEquals(messages.get(1), messages.get(2));
        PlayGamesLib.stopRetrievePlayGamesToken(activity);
        // The log keeps the first three messages, so the end message is the fourth.
        assertEquals("Game.onPlayGamesTokenEnded: finish", unityMessages(4).get(3));
    }

    @Test
    public void retrievalFailsAndEndsWhenNoAccountMatches() throws Exception {
        addAccounts("someone@example.com");
        PlayGamesLib.startRetrievePlayGamesToken(activity, "Game", "0");
        List<String> messages = unityMessages(2);
        assertEquals("Game.onPlayGamesTokenFailed: Can not get token.", messages.get(0));
        assertEquals("Game.onPlayGamesTokenEnded: finish", messages.get(1));
    }

    @Test
    public void immersiveModeSetsTheFlagsUntilStopped() throws Exception {
        View decor = activity.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        PlayGamesLib.startImmersiveMode(activity);
        // Waits up to 2 s, in 20 ms steps, until the main looper has work, that is, until the
        // background thread has posted its task.
        for (int wait = 0; wait < 100 && shadowOf(Looper.getMainLooper()).isIdle(); wait++) {
            Thread.sleep(20);
        }
        // a stop before the posted task runs must not crash it
        PlayGamesLib.stopImmersiveMode(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        // the loop would apply the flags again after its 2 s sleep
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, decor.getSystemUiVisibility());
    }
}
