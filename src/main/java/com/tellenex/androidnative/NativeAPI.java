/*
 * A static bridge that Unity scripts call to do Android UI and system work. Most methods post a
 * Runnable to the current Unity activity's UI thread, so they can be called from other threads. It
 * keeps a single overlay progress spinner in a shared static field and shows alert dialogs whose
 * button presses go back to Unity through UnitySendMessage. It also launches VideoPlayer, shares
 * files through FileProvider URIs and reads device facts. Storage permission checks, AppsFlyer
 * start-up and the expansion-file download on AGMainGameActivity round it out.
 */
package com.tellenex.androidnative;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.appsflyer.AppsFlyerLib;
import com.google.android.vending.expansion.downloader.Helpers;
import com.unity3d.player.UnityPlayer;
import com.unity3d.plugin.downloader.UnityDownloaderService;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

public class NativeAPI {

    /**
     * Holds the one spinner dialog, or null when none is shown. It is volatile because
     * HideProgressCircle reads it on the calling thread while the UI thread writes it.
     */
    public static volatile Dialog progressDialog = null;
    /**
     * Set by AGMainGameActivity.onCreate to its Unity player.
     */
    public static volatile UnityPlayer mainView = null;
    /**
     * ShowVideo sets this to true just before the video activity starts.
     */
    public static boolean videoIsPlaying = false;

    public static void ShowProgressCircle() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run(){
                // The null check runs on the UI thread, so repeated calls leave one spinner
                // instead of stacking dialogs.
                if (progressDialog == null) {
                    progressDialog = new Dialog(new ContextThemeWrapper(UnityPlayer.currentActivity, android.R.style.Theme_DeviceDefault));
                    Window dialogWindow = progressDialog.getWindow();
                    dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // The window takes no key focus and does not dim, so the game behind stays
                    // visible and keeps input focus.
                    dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    // requestFeature has to come before setContentView, so the title bar is
                    // removed before the content is set.
                    dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
                    RelativeLayout progressView = new RelativeLayout(new ContextThemeWrapper(UnityPlayer.currentActivity, android.R.style.Theme_DeviceDefault));
                    progressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    progressDialog.setContentView(progressView); 
                    progressView.setVisibility(View.VISIBLE);
                    ProgressBar progressCircle = new ProgressBar(new ContextThemeWrapper(UnityPlayer.currentActivity, android.R.style.Theme_DeviceDefault));
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    progressCircle.setLayoutParams(lp);
                    progressCircle.setIndeterminate(true);
                    progressView.addView(progressCircle);
                    progressCircle.setVisibility(View.VISIBLE);
                    // Neither an outside touch nor Back closes the spinner; only
                    // HideProgressCircle removes it.
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.setOwnerActivity(UnityPlayer.currentActivity);
                    progressDialog.show();
                }
            }
        });
    }

    public static void HideProgressCircle() {
        // This outer test skips posting a task when no spinner is shown. The inner test repeats
        // the check on the UI thread, because an earlier posted hide may already have dismissed
        // the dialog.
        if (progressDialog != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            });
        }
    }

    /**
     * Builds a tag from the default locale. Language "en" with country "US" gives "en-US", and an
     * empty country gives just "en".
     */
    public static String getCurrentLanguage() {
        String code = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        code = code + (!country.isEmpty()? ("-" + country) : "");
        return code;
    }

    /**
     * Each button sends its own label as the message to callback on callbackObject, so Unity tells
     * the buttons apart by their text and cannot tell apart buttons with equal labels. An empty
     * cancelbutton leaves out the negative button, so the dialog has two buttons.
     */
    public static void showRateDialog(final String title, final String text, final String ratebutton, final String laterbutton, final String cancelbutton, final String callbackObject, final String callback) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                builder.setTitle(title);
                builder.setMessage(text);
                builder.setPositiveButton(ratebutton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage(callbackObject, callback, ratebutton);
                    }
                });
                builder.setNeutralButton(laterbutton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage(callbackObject, callback, laterbutton);
                    }
                });
                if (!cancelbutton.isEmpty())
                {
                    builder.setNegativeButton(cancelbutton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            UnityPlayer.UnitySendMessage(callbackObject, callback, cancelbutton);
                        }
                    });
                }
                builder.create().show();
            }   
        });
    }

    public static void showMessageBox(final String title, final String text, final String button_text) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                builder.setTitle(title);
                builder.setMessage(text);
                // A null listener makes the button just close the dialog, with no callback to
                // Unity.
                builder.setPositiveButton(button_text, null);
                builder.create().show();
            }   
        });
    }

    public static int getScreenOffTimeout(){
        // The value is in milliseconds; 0 is returned when the setting is absent.
        return Settings.System.getInt(UnityPlayer.currentActivity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,  0);
    }

    public static int getAPILevel(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * Passes the arguments to VideoPlayer as extras under FILE, SUBSFILE, SKIP, CALLBACK and
     * VOLUME, and starts it with no transition animation.
     */
    public static void ShowVideo(final String fileName, final String subsFile, final String skip, final String callback, final float volume) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(UnityPlayer.currentActivity, VideoPlayer.class);
                intent.putExtra("FILE", fileName);
                intent.putExtra("SUBSFILE", subsFile);
                intent.putExtra("SKIP", skip);
                intent.putExtra("CALLBACK", callback);
                intent.putExtra("VOLUME", volume);
                videoIsPlaying = true;
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                UnityPlayer.currentActivity.startActivity(intent);
            }   
        });
    }

    /**
     * Reads the first line of /proc/meminfo and strips the label, the unit and the spaces, so
     * "MemTotal:  3882344 kB" becomes 3882344, a value in kilobytes. This depends on MemTotal
     * being the first line.
     */
    public static int getTotalRAM() {
        RandomAccessFile reader = null;
        String memTotal = null;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            memTotal = reader.readLine();
            reader.close();

            // Get the Number value from the string
            memTotal = memTotal.replace("MemTotal:",""); 
            memTotal = memTotal.replace("kB","");
            memTotal = memTotal.replace(" ","");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Integer.parseInt(memTotal);
    }

    public static void ShareImage(final String path, final String title, final String msg) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // If the file exists, the image is attached. Otherwise the type becomes text/plain
                // and only the subject and message are sent. The message also serves as the
                // chooser title.
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("image/*");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    File fileWithinMyDir = new File(path);
                    Context context = UnityPlayer.currentActivity;
                    // The authority is the package name plus ".fileprovider", which must match a
                    // FileProvider declared for the app. The URI is built before the file's
                    // existence is checked.
                    Uri pictureURI = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", fileWithinMyDir);

                    if(fileWithinMyDir.exists()) {
                        sendIntent.putExtra(Intent.EXTRA_STREAM, pictureURI);
                        // Lets the receiving app read the content URI.
                        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        sendIntent.setType("text/plain");
                    }
                    UnityPlayer.currentActivity.startActivity(Intent.createChooser(sendIntent, msg));
                } catch (Exception error) {
                    // Failures, such as a path the provider does not cover, are only logged.
                    Log.i("TelleNex", "Failed to share image: " + error.getMessage());
                }
            }
        });
    }

    /**
     * Composes a plain-text mail to the given addresses and attaches filePath only when it is
     * non-empty and the file exists.
     */
    public static void SendMail(final String[] emails, final String subject, final String msg, final String filePath) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_EMAIL, emails);
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, msg);
                    intent.setType("text/plain");
                    if (!filePath.isEmpty()) 
                    {
                        File fileWithinMyDir = new File(filePath);
                        Context context = UnityPlayer.currentActivity;
                        Uri attachedURI = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", fileWithinMyDir);
                        if(fileWithinMyDir.exists()) {
                            intent.putExtra(Intent.EXTRA_STREAM, attachedURI);
                            // setFlags replaces any existing flags with the read grant for the
                            // attachment URI.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                    // The intent starts only if some app can handle it; otherwise nothing happens
                    // and nothing is reported.
                    if (intent.resolveActivity(UnityPlayer.currentActivity.getPackageManager()) != null) {
                        UnityPlayer.currentActivity.startActivity(intent);
                    }
                } catch (Exception error) {
                    Log.i("TelleNex", "Failed to send mail: " + error.getMessage());
                }
            }
        });
    }

    /**
     * Puts the key and salt in static fields of UnityDownloaderService before the service starts,
     * so the service can read them. Then, on the UI thread, if the OBB file is writable, it
     * deletes any file at this version code's expansion path so the download starts fresh. Errors
     * in that step are ignored.
     */
    public static void StartObbDownload(final String key, final byte[] salt) {
        UnityDownloaderService.BASE64_PUBLIC_KEY = key;
        UnityDownloaderService.SALT = salt;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (Helpers.canWriteOBBFile(UnityPlayer.currentActivity)) {
                    try {
                        Context context = UnityPlayer.currentActivity;
                        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                        String path = Helpers.generateSaveFileName(context, Helpers.getExpansionAPKFileName(context, true, versionCode));
                        Log.i("TelleNex", "Can write obb: " + path);
                        Helpers.deleteFile(path);
                    } catch (Exception error) {
                    }
                }
                ((AGMainGameActivity) UnityPlayer.currentActivity).StartObbDownload();
            }   
        });
    }

    /**
     * Returns 1 if WRITE_EXTERNAL_STORAGE is granted and 0 otherwise, as an int rather than a
     * boolean.
     */
    public static int IsStoragePermissionGranted() {
        if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return 1;
        }
        return 0;
    }

    /**
     * Asks only when the permission is not granted, using request code 1. It runs on the caller's
     * thread, unlike the OnUiThread variant.
     */
    public static void ShowStoragePermissionRequest() {
        if (IsStoragePermissionGranted() != 1) {
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Posts the same check-and-request to the UI thread through StoragePermissionRequestTask.
     */
    public static void ShowStoragePermissionRequestOnUiThread() {
        UnityPlayer.currentActivity.runOnUiThread(new StoragePermissionRequestTask());
    }

    /**
     * Gets the AppsFlyer singleton on the calling thread and runs its start-up on the UI thread.
     */
    public static void InitAppsFlyer(final String key) {
        UnityPlayer.currentActivity.runOnUiThread(new AppsFlyerInitTask(AppsFlyerLib.getInstance(), key));
    }

}
