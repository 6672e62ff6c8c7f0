/*
 * A Runnable that NativeAPI posts to the UI thread; it requests WRITE_EXTERNAL_STORAGE with
 * request code 1 only if the permission is not already granted.
 */
package com.tellenex.androidnative;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

final class StoragePermissionRequestTask implements Runnable {
    public void run() {
        if (NativeAPI.IsStoragePermissionGranted() != 1) {
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }
}
