/*
 * A Runnable that starts AppsFlyer tracking for the current Unity activity's application with a
 * dev key and then records an app launch; NativeAPI.InitAppsFlyer posts it to the UI thread.
 */
package com.tellenex.androidnative;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.unity3d.player.UnityPlayer;

final class AppsFlyerInitTask implements Runnable {
    final AppsFlyerLib appsFlyerLib;
    final String key;

    AppsFlyerInitTask(AppsFlyerLib lib, String devKey) {
        appsFlyerLib = lib;
        key = devKey;
    }

    public void run() {
        try {
            Log.i("TelleNex", "Initializing AppsFlyer");
            appsFlyerLib.startTracking(UnityPlayer.currentActivity.getApplication(), key);
            appsFlyerLib.trackAppLaunch(UnityPlayer.currentActivity, key);
        } catch (Exception e) {
            Log.i("TelleNex", "Failed to initialize AppsFlyer: " + e.getLocalizedMessage());
        }
    }
}
