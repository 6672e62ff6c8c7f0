/*
 * Drives the app from a script in the system property calls, with steps separated by semicolons
 * and words by |. press clicks every visible clickable text view with that text, in the showing
 * dialog or else the front activity. back sends Back to the front activity. A first word naming a
 * public NativeAPI method calls it with the other words converted to its parameter types. After
 * each step, settle runs the main looper and prints new dialogs, started services and activities,
 * and switches the front activity when one of the app's own starts or finishes.
 */
package com.tellenex.androidnative;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The start: calls NativeAPI as Unity's scripts would (README.md, "Start"). */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * game is the launched app activity; front is whichever is on top, either game or one started
     * from it.
     */
    ActivityController<? extends Activity> game, front;
    /**
     * The dialog that was showing after the last step, or null.
     */
    Dialog dialog;

    @Test
    public void run() throws Exception {
        // Launches the package's launcher activity, so the manifest decides which class runs.
        game = front = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // With no property, the script is one empty step that matches nothing and only settles.
        for (String call : System.getProperty("calls", "").split(";")) {
            // Limit -1 keeps empty words, so "showRateDialog|T|M|Rate|Later||Menu|OnRate" passes
            // an empty cancel label.
            String[] words = call.trim().split("\\|", -1);
            System.out.println("> " + call.trim());
            if (words[0].equals("press")) {
                // Clicks every match, not only the first.
                for (View view : views((dialog != null ? dialog.getWindow() : front.get().getWindow()).getDecorView(), new ArrayList<View>())) {
                    if (view.isClickable() && view instanceof TextView && ((TextView) view).getText().toString().equals(words[1])) {
                        view.performClick();
                    }
                }
            } else if (words[0].equals("back")) {
                front.get().onBackPressed();
            }
            for (Method method : NativeAPI.class.getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                // Overloads are told apart only by argument count; every method with that name and
                // count is called.
                if (method.getName().equals(words[0]) && types.length == words.length - 1) {
                    Object[] args = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        String word = words[i + 1];
                        // int and float are parsed, String[] is split on commas, and byte[] takes
                        // the word's default-charset bytes. Other types receive the raw string.
                        args[i] = types[i] == int.class ? Integer.valueOf(word) : types[i] == float.class ? Float.valueOf(word)
                                : types[i] == String[].class ? word.split(",") : types[i] == byte[].class ? word.getBytes() : word;
                    }
                    // A static method, hence the null receiver.
                    Object result = method.invoke(null, args);
                    System.out.println(method.getReturnType() == void.class ? "  called" : "  returned " + result);
                }
            }
            settle();
        }
    }

    void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        // Prints only a dialog that is new and showing, so one left open is not repeated each
        // step.
        if (latest != null && latest != dialog && latest.isShowing()) {
            List<String> texts = new ArrayList<>();
            for (View view : views(latest.getWindow().getDecorView(), new ArrayList<View>())) {
                // Lists non-empty texts, and adds a marker for progress bars, which have no text.
                if (view instanceof ProgressBar || view instanceof TextView && ((TextView) view).getText().length() > 0) {
                    texts.add(view instanceof TextView ? ((TextView) view).getText().toString() : "(progress circle)");
                }
            }
            System.out.println("  dialog shows " + texts);
        }
        // Becomes null once the dialog closes, so the next press goes to the front activity.
        dialog = latest != null && latest.isShowing() ? latest : null;
        Intent intent;
        // Drains both queues, so each start is printed once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("  service started " + describe(intent));
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("  activity started " + describe(intent));
            // Only this app's activities can be launched here. Others, such as choosers without a
            // component, only appear in the output, and game keeps running.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                front = launch(intent);
                game.pause().stop();
            }
        }
        // A finished front activity is torn down, and game is restarted and resumed as if the user
        // returned to it.
        if (front != game && front.get().isFinishing()) {
            front.pause().stop().destroy();
            front = game.restart().resume();
            System.out.println("  activity finished, front: game");
        }
    }

    static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        // Needs an explicit component whose class is an Activity subclass.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("  front activity " + type.getName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Depth-first, parent before children; a view that is not VISIBLE hides its whole subtree.
     */
    static List<View> views(View view, List<View> found) {
        if (view.getVisibility() == View.VISIBLE) {
            found.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    static String describe(Intent intent) {
        Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // Chooser intents are unwrapped, printing "chooser of" and then the wrapped intent with
        // its extras.
        return chosen != null ? "chooser of " + describe(chosen) : intent + " " + intent.getExtras();
    }
}
