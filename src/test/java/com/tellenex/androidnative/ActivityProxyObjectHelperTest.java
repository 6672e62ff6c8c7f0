/*
 * Checks that AGMainGameActivity hands each lifecycle callback, with its arguments, to the proxies
 * declared in the application meta-data. Both proxies write into one static list, so a single
 * assertion compares the whole flat sequence of names and arguments in call order. It also checks
 * that a failing proxy is logged and leaves the others and the game running.
 */
package com.tellenex.androidnative;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityProxyObjectHelperTest extends GameTest {
    /**
     * Static so that proxies built by reflection can reach it. It is never cleared here, so it
     * holds whatever every test in this JVM recorded.
     */
    static final List<Object> calls = new ArrayList<Object>();

    /**
     * Flattens one call into the list; record("onNewIntent", intent) adds two items.
     */
    static void record(Object... call) {
        calls.addAll(Arrays.asList(call));
    }

    /** A proxy object as another plug-in would write it. */
    public static class RecordingProxy {
        /**
         * Records the Activity it receives, which becomes the first expected item.
         */
        public RecordingProxy(Activity activity) {
            record(activity);
        }
        public void onCreate(Bundle b) { record("onCreate"); }
        public void onStart() { record("onStart"); }
        public void onResume() { record("onResume"); }
        public void onActivityResult(int request, int result, Intent data) { record("onActivityResult", request, result, data); }
        public void onNewIntent(Intent intent) { record("onNewIntent", intent); }
        public void onSaveInstanceState(Bundle b) { record("onSaveInstanceState", b); }
        public void onRestoreInstanceState(Bundle b) { record("onRestoreInstanceState", b); }
        public void onConfigurationChanged(Configuration c) { record("onConfigurationChanged", c); }
        public void onBackPressed() { record("onBackPressed"); }
        public void onPause() { record("onPause"); }
        public void onStop() { record("onStop"); }
        public void onRestart() { record("onRestart"); }
        public void onDestroy() { record("onDestroy"); }
    }

    /** Declares only onStart, and fails in it. */
    public static class CrashingProxy {
        /**
         * Public and taking an Activity, as the helper's getConstructor requires.
         */
        public CrashingProxy(Activity activity) {
        }
        public void onStart() {
            record("crashing onStart");
            throw new IllegalStateException("broken plug-in");
        }
    }

    /** CrashingProxy, first in the meta-data, lacks all but onStart, which fails; RecordingProxy gets all. */
    @Test
    public void handsEachCallbackToTheProxiesInOrder() {
        // The helper reads meta-data only in its constructor, so the meta-data is set before a
        // second activity is built. GameTest's game was built without it.
        Bundle metaData = new Bundle();
        metaData.putString(CrashingProxy.class.getName(), "ActivityProxyObject");
        metaData.putString(RecordingProxy.class.getName(), "ActivityProxyObject");
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = metaData;
        ActivityController<AGMainGameActivity> controller = Robolectric.buildActivity(AGMainGameActivity.class).setup();
        AGMainGameActivity activity = controller.get();
        Intent data = new Intent("data");
        Intent newIntent = new Intent("new");
        Bundle state = new Bundle();
        Configuration config = new Configuration();
        // These are invoked directly on the activity, the rest through the controller; either way
        // the helper must see each once, in this order.
        activity.onActivityResult(7, Activity.RESULT_OK, data);
        controller.newIntent(newIntent);
        controller.saveInstanceState(state);
        activity.onRestoreInstanceState(state);
        activity.onConfigurationChanged(config);
        activity.onBackPressed();
        // Robolectric's restart runs onRestart and then onStart, so onStart reaches both proxies a
        // second time.
        controller.pause().stop().restart().destroy();

        // CrashingProxy adds only its two onStart entries, since the helper skips callbacks it
        // lacks. Each time it comes just before RecordingProxy's onStart, which shows its
        // exception did not stop the loop.
        assertEquals(Arrays.asList(activity, "onCreate", "crashing onStart", "onStart", "onResume", "onActivityResult", 7, Activity.RESULT_OK, data,
                "onNewIntent", newIntent, "onSaveInstanceState", state, "onRestoreInstanceState", state,
                "onConfigurationChanged", config, "onBackPressed", "onPause", "onStop", "onRestart", "crashing onStart", "onStart", "onDestroy"), calls);
        assertFalse(activity.isFinishing());
        // The logged text is the cause's message, the IllegalStateException, not the reflection
        // wrapper.
        assertTrue(logs("TelleNex").contains("broken plug-in"));
    }
}
