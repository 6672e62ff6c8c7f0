// Stand-in for Google Play's expansion download and licence service: the licence is refused.
package com.unity3d.plugin.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Stops on every start without downloading, unlike the plugin's expansion-file downloader.
 */
public class UnityDownloaderService extends Service {
    public static String BASE64_PUBLIC_KEY;
    public static byte[] SALT;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("UnityDownloader", "Licence refused: nothing to download");
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
