/*
 * Exercises NativeAPI's static calls against the launched game: the progress circle, device facts,
 * dialogs, sharing, mail, OBB download, storage permission and AppsFlyer. After a call the tests
 * run idle, so that work queued on the main looper is done before dialogs, started activities or
 * logs are checked. What reaches the game is read from the Unity log tag, where the stub
 * UnityPlayer writes each message as Object.Method(message).
 */
package com.tellenex.androidnative;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.appsflyer.AppsFlyerProperties;
import com.unity3d.plugin.downloader.UnityDownloaderService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;

public class NativeAPITest extends GameTest {
    /**
     * The single permission both storage request calls are expected to ask for.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void progressCircleShowsOnceAndOnlyHideClosesIt() {
        // Called twice on purpose: only one dialog may appear.
        NativeAPI.ShowProgressCircle();
        NativeAPI.ShowProgressCircle();
        idle();
        Dialog dialog = NativeAPI.progressDialog;
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        // Back is ignored. The dialog stays until HideProgressCircle, which also clears the static
        // field.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        NativeAPI.HideProgressCircle();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(NativeAPI.progressDialog);
    }

    @Test
    public void deviceFacts() throws Exception {
        // Language and country are joined with a hyphen; with no country, only the language is
        // given.
        Locale.setDefault(new Locale("en", "US"));
        assertEquals("en-US", NativeAPI.getCurrentLanguage());
        Locale.setDefault(new Locale("en"));
        assertEquals("en", NativeAPI.getCurrentLanguage());
        // Expected 0 before the setting is written.
        assertEquals(0, NativeAPI.getScreenOffTimeout());
        Settings.System.putInt(game.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        assertEquals(30000, NativeAPI.getScreenOffTimeout());
        // Expected to equal the digits of the host's first /proc/meminfo line (MemTotal, in kB),
        // so "MemTotal: 16384 kB" gives 16384. The test needs a host that has that file.
        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0);
        assertEquals(memTotal.replaceAll("\\D", ""), "" + NativeAPI.getTotalRAM());
    }

    /**
     * Opens the rate dialog aimed at object Menu, method OnRate, with the given third label, and
     * returns it for a click.
     */
    static AlertDialog rateDialog(String cancel) {
        NativeAPI.showRateDialog("Rate us", "Enjoying it?", "Rate", "Later", cancel, "Menu", "OnRate");
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rateDialogSendsTheTappedLabel() {
        // Positive, neutral and negative send Rate, Later and the cancel label as the message.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            rateDialog("Never").getButton(button).performClick();
            idle();
        }
        assertEquals("Menu.OnRate(Rate)\nMenu.OnRate(Later)\nMenu.OnRate(Never)\n", logs("Unity"));
        // An empty third label hides the negative button instead of showing a blank one.
        assertEquals(View.GONE, rateDialog("").getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void messageBoxHasOneButtonThatOnlyCloses() {
        NativeAPI.showMessageBox("Hi", "Hello there", "OK");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hi", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The message box sends nothing to the game.
        assertEquals("", logs("Unity"));
    }

    /** Each test has new app folders, but FileProvider keeps the roots of the first it saw. */
    File appFile(File folder, String name) throws Exception {
        // Clearing the cache makes FileProvider read the paths of this test's folders again.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<Object, Object>());
        File file = new File(folder, name);
        file.createNewFile();
        return file;
    }

    Intent shared(String path) {
        NativeAPI.ShareImage(path, "Score", "Look");
        idle();
        // ShareImage starts a chooser; the send intent itself is its EXTRA_INTENT.
        Intent send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Score", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        return send;
    }

    @Test
    public void shareImageSendsTheFileOrElseText() throws Exception {
        // An existing file is shared as a content URI under the fileprovider authority, with read
        // permission. The files/shot.png path shows the root it maps to.
        Intent send = shared(appFile(game.getFilesDir(), "shot.png").getPath());
        assertEquals("image/*", send.getType());
        assertEquals("content://com.tellenex.androidnative.fileprovider/files/shot.png", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags());
        // A path with no file behind it falls back to a plain-text share without a stream.
        send = shared(new File(game.getFilesDir(), "gone.png").getPath());
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sendMailOnlyWhenAnAppTakesIt() throws Exception {
        String[] to = {"a@b.c", "d@e.f"};
        String log = appFile(game.getCacheDir(), "log.txt").getPath();
        NativeAPI.SendMail(to, "Bug", "It broke", log);
        idle();
        // No activity takes ACTION_SEND yet, so nothing is started.
        assertNull(shadowOf(game).getNextStartedActivity());

        // Registers a fake mail app with a SEND text/plain filter, so that a handler exists for
        // the second call.
        ComponentName mail = new ComponentName("com.example.mail", "Compose");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(mail, filter);
        NativeAPI.SendMail(to, "Bug", "It broke", log);
        idle();
        Intent sent = shadowOf(game).getNextStartedActivity();
        assertArrayEquals(to, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("content://com.tellenex.androidnative.fileprovider/cache/log.txt", sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, sent.getFlags());
        // An empty attachment path sends the mail without a stream.
        NativeAPI.SendMail(to, "Bug", "It broke", "");
        idle();
        assertNull(shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void obbDownloadDeletesAStaleFileAndStartsTheDownloader() throws Exception {
        // An external dir exists, but storage is not yet mounted, so the first call must leave the
        // stale file in place.
        ShadowEnvironment.addExternalDir("sdcard");
        // The name Helpers gives the main expansion file of version code 1.
        File stale = new File(game.getObbDir(), "main.1.com.tellenex.androidnative.obb");
        stale.createNewFile();
        NativeAPI.StartObbDownload("KEY", new byte[]{1, 2});
        idle();
        assertTrue(stale.exists());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once mounted, the stale file is deleted, the key and salt go to the service's static
        // fields, and the service is started.
        NativeAPI.StartObbDownload("KEY", new byte[]{1, 2});
        idle();
        assertFalse(stale.exists());
        assertEquals("KEY", UnityDownloaderService.BASE64_PUBLIC_KEY);
        assertArrayEquals(new byte[]{1, 2}, UnityDownloaderService.SALT);
        assertEquals(UnityDownloaderService.class.getName(), shadowOf(game).getNextStartedService().getComponent().getClassName());
        // The game's onStop and onResume are expected to reach the downloader client, which the
        // stub logs.
        game.onStop();
        game.onResume();
        assertEquals("Client disconnects\nClient connects\n", logs("UnityDownloader"));
    }

    @Test
    public void storagePermissionIsAskedOnlyWhileNotGranted() {
        // The answer is an int, 0 or 1.
        assertEquals(0, NativeAPI.IsStoragePermissionGranted());
        NativeAPI.ShowStoragePermissionRequest();
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // The OnUiThread variant asks only after idle, which makes a second, distinct request.
        NativeAPI.ShowStoragePermissionRequestOnUiThread();
        idle();
        assertNotSame(request, request = shadowOf(game).getLastRequestedPermission());
        assertArrayEquals(STORAGE, request.requestedPermissions);

        shadowOf(game.getApplication()).grantPermissions(STORAGE);
        assertEquals(1, NativeAPI.IsStoragePermissionGranted());
        NativeAPI.ShowStoragePermissionRequest();
        NativeAPI.ShowStoragePermissionRequestOnUiThread();
        idle();
        // Once the permission is granted, neither variant asks again, so the last request is
        // unchanged.
        assertSame(request, shadowOf(game).getLastRequestedPermission());
    }

    @Test
    public void initAppsFlyerStartsTrackingWithTheKey() {
        NativeAPI.InitAppsFlyer("devkey");
        idle();
        assertEquals("devkey", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
        // Run with null as its first argument, the task is expected to log the failure rather than
        // throw.
        new AppsFlyerInitTask(null, "devkey").run();
        assertTrue(logs("TelleNex").contains("Failed to initialize AppsFlyer"));
    }
}
