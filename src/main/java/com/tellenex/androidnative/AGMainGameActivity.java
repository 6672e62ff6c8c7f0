/*
 * Hosts the Unity player and passes each Android lifecycle, intent, result, back-press,
 * saved-state and configuration callback to an ActivityProxyObjectHelper, which is built in
 * onCreate. For the start and resume style callbacks, the base class runs first and the helper
 * second. For stop, destroy and save, the helper runs first. The activity also owns an optional
 * expansion-file downloader, started by StartObbDownload and kept in step with onStop and onResume
 * once it exists. onCreate also puts the Unity player view in NativeAPI.mainView for the static
 * bridge methods.
 */
package com.tellenex.androidnative;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.plugin.downloader.UnityDownloader;

public class AGMainGameActivity extends UnityPlayerActivity {

    /**
     * Every later callback uses this directly, so those callbacks depend on onCreate having built
     * it.
     */
    ActivityProxyObjectHelper proxyHelper;

    /**
     * Stays null until StartObbDownload runs, which is why onStop and onResume test it first.
     */
    UnityDownloader obbDownloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        obbDownloader = null;
        // Kept in a static field so NativeAPI can reach the player view without holding an
        // activity reference.
        NativeAPI.mainView = mUnityPlayer;
        // If construction or the helper's onCreate throws, the error is only logged and startup
        // continues.
        try {
            proxyHelper = new ActivityProxyObjectHelper(this);
            proxyHelper.onCreate(savedInstanceState);
        } catch (Exception error) {
            Log.i("TelleNex", "Failed to create proxyHelper: " + error.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        proxyHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        proxyHelper.onNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        proxyHelper.onStart();
    }

    @Override
    protected void onStop() {
        proxyHelper.onStop();
        super.onStop();
        if (obbDownloader != null) {
            obbDownloader.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        proxyHelper.onDestroy();
        super.onDestroy();
    }

    @Override 
    protected void onRestart() {
        super.onRestart();
        proxyHelper.onRestart();
    }

    @Override
    public void onPause() {
        super.onPause();
        proxyHelper.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        proxyHelper.onResume();
        if (obbDownloader != null) {
            obbDownloader.onResume();
        }
    }

    /**
     * The base implementation is not called, so Back does only what the helper does.
     */
    @Override
    public void onBackPressed() {
        proxyHelper.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        proxyHelper.onSaveInstanceState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        proxyHelper.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        proxyHelper.onConfigurationChanged(config);
    }

    /**
     * Called from NativeAPI.StartObbDownload on the UI thread. Each call replaces any earlier
     * downloader, and the new one then gets onStop and onResume.
     */
    public void StartObbDownload() {
        obbDownloader = new UnityDownloader(this);
        obbDownloader.StartService();
    }

}
