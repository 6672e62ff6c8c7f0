/*
 * A base for the Robolectric tests. It builds AGMainGameActivity fully into game before each test,
 * and offers helpers to run queued main-looper work and to read logs by tag.
 */
package com.tellenex.androidnative;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    AGMainGameActivity game;

    @Before
    public void launchGame() {
        game = Robolectric.buildActivity(AGMainGameActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String logs(String tag) {
        // Ends each message with a newline; two messages A and B give "A\nB\n", and no messages
        // give "".
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg + "\n").collect(Collectors.joining());
    }
}
