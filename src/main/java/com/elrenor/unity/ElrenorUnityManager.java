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
        Activity activity = UnityPlayer.currentActivity;
        Elrenor.updateUserSegment(activity, segment);
    }

    public static void addUserSegment(String segment) {
        Activity activity = UnityPlayer.currentActivity;
        Elrenor.addUserSegment(activity, segment);
    }

    public static void removeUserSegment(String segment) {
        Activity activity = UnityPlayer.currentActivity;
        Elrenor.removeUserSegment(activity, segment);
    }

    public static void clearUserSegment(String segment) {
        Activity activity = UnityPlayer.currentActivity;
        Elrenor.clearUserSegment(activity);
    }

    public static void identify(String param) {
        Activity activity = UnityPlayer.currentActivity;
        Elrenor.identify(activity,param);
    }

    public static void showEULA() {
        Activity activity = UnityPlayer.currentActivity;
        Elrenor.showEULA(activity);
    }

    public static void useCustomEULA() {
        Activity activity = UnityPlayer.currentActivity;
        Elrenor.useCustomEULA(activity);
    }

    public static void userAcceptedCustomEULA() {
        Activity activity = UnityPlayer.currentActivity;
        Elrenor.userAcceptedCustomEULA(activity);
    }

    public static boolean isGooglePlayInstall() {
        Activity activity = UnityPlayer.currentActivity;
        return Elrenor.isGooglePlayInstall(activity);
    }

    public static void setIncognito(boolean enable) {
        Activity activity = UnityPlayer.currentActivity;
        // Incognito is the inverse of collection: true turns off device ID, IMEI and MAC address
        // collection, false turns all three back on.
        Elrenor.setCollectDeviceID(activity, !enable);
        Elrenor.setCollectIMEI(activity, !enable);
        Elrenor.setCollectMACAddress(activity, !enable);
    }

}
