/*
 * Stand-in for the Elrenor SDK, which can't be had here: the members this plug-in calls. It keeps
 * what it is told in the app's SharedPreferences ("elrenor") and logs each change.
 */
package com.elrenor.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class Elrenor {
    private static final String TAG = "Elrenor";

    private static SharedPreferences preferences(Activity activity) {
        return activity.getSharedPreferences("elrenor", Activity.MODE_PRIVATE);
    }

    private static void keep(Activity activity, String key, boolean value) {
        preferences(activity).edit().putBoolean(key, value).apply();
        Log.d(TAG, key + " = " + value);
    }

    private static Set<String> segments(Activity activity) {
        return new TreeSet<>(preferences(activity).getStringSet("segments", Collections.<String>emptySet()));
    }

    private static void keepSegments(Activity activity, Set<String> segments) {
        preferences(activity).edit().putStringSet("segments", segments).apply();
        Log.d(TAG, "segments = " + segments);
    }

    public static void init(Activity activity) {
        keep(activity, "started", true);
    }

    public static void updateUserSegment(Activity activity, String segment) {
        keepSegments(activity, Collections.singleton(segment));
    }

    public static void addUserSegment(Activity activity, String segment) {
        Set<String> segments = segments(activity);
        segments.add(segment);
        keepSegments(activity, segments);
    }

    public static void removeUserSegment(Activity activity, String segment) {
        Set<String> segments = segments(activity);
        segments.remove(segment);
        keepSegments(activity, segments);
    }

    public static void clearUserSegment(Activity activity) {
        keepSegments(activity, Collections.<String>emptySet());
    }

    public static void identify(Activity activity, String user) {
        preferences(activity).edit().putString("user", user).apply();
        Log.d(TAG, "user = " + user);
    }

    public static void showEULA(final Activity activity) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setMessage("Do you accept the end-user licence agreement?")
                .setPositiveButton("Accept", (dialog, which) -> keep(activity, "eula_accepted", true))
                .setNegativeButton("Decline", (dialog, which) -> Log.d(TAG, "EULA declined"))
                .show());
    }

    public static void useCustomEULA(Activity activity) {
        keep(activity, "custom_eula", true);
    }

    public static void userAcceptedCustomEULA(Activity activity) {
        keep(activity, "eula_accepted", true);
    }

    public static boolean isGooglePlayInstall(Activity activity) {
        String installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
        return "com.android.vending".equals(installer);
    }

    public static void setCollectDeviceID(Activity activity, boolean collect) {
        keep(activity, "collect_device_id", collect);
    }

    public static void setCollectIMEI(Activity activity, boolean collect) {
        keep(activity, "collect_imei", collect);
    }

    public static void setCollectMACAddress(Activity activity, boolean collect) {
        keep(activity, "collect_mac_address", collect);
    }
}
