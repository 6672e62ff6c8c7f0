/*
 * The constructor scans the application meta-data once and keeps one proxy instance for each
 * matching entry. Each lifecycle method then names a callback and its exact parameter types. call
 * looks that method up on every proxy by reflection and invokes it with the same arguments. The
 * proxy list is fixed after construction, so every callback visits the proxies in the order the
 * Bundle's key set gave them.
 */
package com.tellenex.androidnative;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the game activity's lifecycle on to other plug-ins' proxy objects: classes registered as
 * application meta-data "class name" = "ActivityProxyObject", built with the Activity.
 */
class ActivityProxyObjectHelper {
    /**
     * A shared empty parameter list for callbacks without arguments, so getMethod matches only the
     * no-argument overload.
     */
    private static final Class<?>[] NONE = {};

    private final List<Object> proxies = new ArrayList<Object>();

    /**
     * Any failure escapes and no helper is built: an unknown package, a class that cannot be
     * loaded, no public (Activity) constructor, or a constructor that throws. One bad entry
     * therefore stops every proxy.
     */
    ActivityProxyObjectHelper(Activity activity) throws Exception {
        Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        if (metaData != null) {
            for (String name : metaData.keySet()) {
                // Entries whose value is not exactly this string, including non-string values, are
                // skipped.
                if ("ActivityProxyObject".equals(metaData.get(name))) {
                    proxies.add(Class.forName(name).getConstructor(Activity.class).newInstance(activity));
                }
            }
        }
    }

    /** Proxies without the method are skipped; a failing one is logged and the others still get it. */
    private void call(String method, Class<?>[] types, Object... args) {
        for (Object proxy : proxies) {
            try {
                // getMethod sees only public methods, inherited ones included, with these exact
                // parameter types. A proxy with onCreate(Object), say, is not found and is
                // skipped.
                proxy.getClass().getMethod(method, types).invoke(proxy, args);
            } catch (NoSuchMethodException skipped) {
            } catch (Exception error) {
                // invoke wraps what the proxy throws in InvocationTargetException, so the cause
                // carries the proxy's own message. A failure with no cause is logged as it is.
                Throwable cause = error.getCause() != null ? error.getCause() : error;
                Log.i("TelleNex", "Proxy " + proxy.getClass().getName() + " failed in " + method + ": " + cause);
            }
        }
    }

    void onCreate(Bundle savedInstanceState) {
        call("onCreate", new Class<?>[]{Bundle.class}, savedInstanceState);
    }

    /**
     * int.class must match the proxy's int parameters; invoke unboxes the boxed requestCode and
     * resultCode.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        call("onActivityResult", new Class<?>[]{int.class, int.class, Intent.class}, requestCode, resultCode, data);
    }

    void onNewIntent(Intent intent) {
        call("onNewIntent", new Class<?>[]{Intent.class}, intent);
    }

    void onStart() {
        call("onStart", NONE);
    }

    void onStop() {
        call("onStop", NONE);
    }

    void onDestroy() {
        call("onDestroy", NONE);
    }

    void onRestart() {
        call("onRestart", NONE);
    }

    void onPause() {
        call("onPause", NONE);
    }

    void onResume() {
        call("onResume", NONE);
    }

    void onBackPressed() {
        call("onBackPressed", NONE);
    }

    void onSaveInstanceState(Bundle savedInstanceState) {
        call("onSaveInstanceState", new Class<?>[]{Bundle.class}, savedInstanceState);
    }

    void onRestoreInstanceState(Bundle savedInstanceState) {
        call("onRestoreInstanceState", new Class<?>[]{Bundle.class}, savedInstanceState);
    }

    void onConfigurationChanged(Configuration config) {
        call("onConfigurationChanged", new Class<?>[]{Configuration.class}, config);
    }
}
