// Stand-in for Unity's OBB downloader client; it starts the stand-in UnityDownloaderService.
package com.unity3d.plugin.downloader;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class UnityDownloader {
    private final Activity activity;

    public UnityDownloader(Activity activity) {
        this.activity = activity;
    }

    public void StartService() {
        activity.startService(new Intent(activity, UnityDownloaderService.class));
    }

    public void onStop() {
        Log.i("UnityDownloader", "Client disconnects");
    }

    public void onResume() {
        Log.i("UnityDownloader", "Client connects");
    }
}
