/*
 * Checks that each ElrenorUnityManager call reaches the Elrenor SDK for the launched activity, by
 * reading back what the SDK keeps in the activity's elrenor SharedPreferences. The manager calls
 * take no activity, so every test relies on launch() having created and resumed
 * ElrenorUnityActivity first.
 */
package com.elrenor.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ElrenorUnityManagerTest {
    private ElrenorUnityActivity activity;
    private SharedPreferences kept;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(ElrenorUnityActivity.class).setup().get();
        // These are the same file name and mode that Elrenor writes to, so every value it keeps
        // can be read here.
        kept = activity.getSharedPreferences("elrenor", ElrenorUnityActivity.MODE_PRIVATE);
    }

    @Test
    public void launchMakesTheActivityCurrentAndStartsElrenor() {
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(kept.getBoolean("started", false));
    }

    @Test
    public void segmentsAreUpdatedAddedRemovedAndCleared() {
        ElrenorUnityManager.addUserSegment("old");
        ElrenorUnityManager.updateUserSegment("vip");
        // update replaces the whole set, so old, which was added before, is gone.
        assertEquals(Collections.singleton("vip"), kept.getStringSet("segments", null));
        ElrenorUnityManager.addUserSegment("beta");
        // Sets compare by contents, so the order in which the two segments are kept does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList("vip", "beta")), kept.getStringSet("segments", null));
        ElrenorUnityManager.removeUserSegment("vip");
        assertEquals(Collections.singleton("beta"), kept.getStringSet("segments", null));
        ElrenorUnityManager.clearUserSegment("ignored");
        // Clearing keeps an empty set rather than removing the key, so getStringSet with a null
        // default still returns a set.
        assertTrue(kept.getStringSet("segments", null).isEmpty());
    }

    @Test
    public void identifyKeepsTheUser() {
        ElrenorUnityManager.identify("player-42");
        assertEquals("player-42", kept.getString("user", null));
    }

    @Test
    public void eulaDialogRecordsAcceptanceOnlyWhenAccepted() {
        ElrenorUnityManager.showEULA();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The decline listener arrives through a main-looper message; idling runs it, so the
        // assertion sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(kept.getBoolean("eula_accepted", false));
        ElrenorUnityManager.showEULA();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(kept.getBoolean("eula_accepted", false));
    }

    @Test
    public void customEulaAcceptedByTheGameIsRecorded() {
        ElrenorUnityManager.useCustomEULA();
        assertTrue(kept.getBoolean("custom_eula", false));
        // Choosing a custom EULA alone must not record acceptance; only the game's later call
        // does.
        assertFalse(kept.getBoolean("eula_accepted", false));
        ElrenorUnityManager.userAcceptedCustomEULA();
        assertTrue(kept.getBoolean("eula_accepted", false));
    }

    @Test
    public void onlyThePlayStoreAsInstallerIsAGooglePlayInstall() {
        // No installer is set at first, so this must be false.
        assertFalse(ElrenorUnityManager.isGooglePlayInstall());
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.example.store");
        assertFalse(ElrenorUnityManager.isGooglePlayInstall());
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        assertTrue(ElrenorUnityManager.isGooglePlayInstall());
    }

    @Test
    public void incognitoTurnsAllThreeCollectionsOffAndBackOn() {
        for (boolean incognito : new boolean[] {true, false}) {
            ElrenorUnityManager.setIncognito(incognito);
            for (String collection : new String[] {"collect_device_id", "collect_imei", "collect_mac_address"}) {
                // The default is incognito itself, so a key that was never written reads as the
                // wrong value and fails. For example, with incognito true a missing key gives
                // true, not the false expected.
                assertEquals(!incognito, kept.getBoolean(collection, incognito));
            }
        }
    }
}
