/*
 * Static entry points that Unity code calls to update user segments, identify a user, handle the
 * EULA, query the install source and toggle collection of device identifiers, each passing the
 * current Unity activity to Elrenor.
 */
package com.elrenor.unity;

import android.app.Activity;

import com.elrenor.sdk.Elrenor;
import com.unity3d.player.UnityPlayer;

/**
 * Each method forwards to Elrenor with UnityPlayer.currentActivity as the context, so a Unity
 * activity must be current whenever one is called.
 */
public class ElrenorUnityManager {
    public static void updateUserSegment(String segment) {
        Elrenor.updateUserSegment(UnityPlayer.currentActivity, segment);
    }

    public static void addUserSegment(String segment) {
        Elrenor.addUserSegment(UnityPlayer.currentActivity, segment);
    }

    public static void removeUserSegment(String segment) {
        Elrenor.removeUserSegment(UnityPlayer.currentActivity, segment);
    }

    public static void clearUserSegment(String segment) {
        Elrenor.clearUserSegment(UnityPlayer.currentActivity);
    }

    public static void identify(String user) {
        Elrenor.identify(UnityPlayer.currentActivity, user);
    }

    public static void showEULA() {
        Elrenor.showEULA(UnityPlayer.currentActivity);
    }

    public static void useCustomEULA() {
        Elrenor.useCustomEULA(UnityPlayer.currentActivity);
    }

    public static void userAcceptedCustomEULA() {
        Elrenor.userAcceptedCustomEULA(UnityPlayer.currentActivity);
    }

    public static boolean isGooglePlayInstall() {
        return Elrenor.isGooglePlayInstall(UnityPlayer.currentActivity);
    }

    /**
     * The flag is inverted, so true turns off collecting the device ID, IMEI and MAC address, and
     * false turns all three back on.
     */
    public static void setIncognito(boolean enable) {
        Activity activity = UnityPlayer.currentActivity;
        Elrenor.setCollectDeviceID(activity, !enable);
        Elrenor.setCollectIMEI(activity, !enable);
        Elrenor.setCollectMACAddress(activity, !enable);
    }

}
