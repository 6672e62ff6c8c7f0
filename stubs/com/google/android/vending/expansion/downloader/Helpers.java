// Stand-in for the expansion downloader library's Helpers: the members that NativeAPI calls.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return new File(c.getObbDir(), fileName).getPath();
    }

    public static boolean canWriteOBBFile(Context c) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
