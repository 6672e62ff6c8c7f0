/*
 * Checks VideoPlayer as NativeAPI.ShowVideo starts it: the intent it receives, the volume,
 * subtitle timing, and each way it can end. Every ending must clear NativeAPI.videoIsPlaying, send
 * Intro.OnVideoFinished() to the stub Unity log and finish the activity.
 */
package com.tellenex.androidnative;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class VideoPlayerTest extends GameTest {

    /**
     * Robolectric records started activities without launching them, so the player is built from
     * the recorded intent.
     */
    VideoPlayer play(String subsFile, String skip) {
        NativeAPI.ShowVideo("/sdcard/intro.mp4", subsFile, skip, "Intro", 0.25f);
        idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
    }

    /**
     * Seeks the shadow view, then advances the looper 100 ms so that showSubtitle runs again at
     * the new position.
     */
    static String subtitleAt(VideoPlayer player, int millis) {
        player.videoView.seekTo(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return player.subtitles.getText().toString();
    }

    @Test
    public void playsWithSubtitlesAndTellsTheGameAtTheEnd() throws Exception {
        File srt = new File(game.getFilesDir(), "intro.srt");
        // Two cues, 1000–2500 ms with two lines and 60000–61000 ms. The last has no blank line
        // after it, so it ends at the end of the file.
        Files.write(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,500\nHello\nthere\n\n2\n00:01:00,000 --> 00:01:01,000\nBye\n".getBytes());
        VideoPlayer player = play(srt.getPath(), "Skip");
        assertTrue(NativeAPI.videoIsPlaying);
        assertEquals("/sdcard/intro.mp4", shadowOf(player.videoView).getVideoPath());
        MediaPlayer mediaPlayer = new MediaPlayer();
        shadowOf(player.videoView).getOnPreparedListener().onPrepared(mediaPlayer);
        assertEquals(0.25f, shadowOf(mediaPlayer).getLeftVolume(), 0);
        // 1200 falls in the first cue, 3000 in neither, and 60500 in the second.
        assertEquals("Hello\nthere", subtitleAt(player, 1200));
        assertEquals("", subtitleAt(player, 3000));
        assertEquals("Bye", subtitleAt(player, 60500));

        shadowOf(player.videoView).getOnCompletionListener().onCompletion(mediaPlayer);
        assertFalse(NativeAPI.videoIsPlaying);
        assertEquals("Intro.OnVideoFinished()\n", logs("Unity"));
        assertTrue(player.isFinishing());
    }

    @Test
    public void playsWithoutSubtitlesAndClosesOnSkipBackOrFailure() {
        // A missing subtitle file is only logged. Empty SKIP means no button, so Back does
        // nothing.
        VideoPlayer player = play("/missing.srt", "");
        assertTrue(logs("TelleNex").contains("Failed to read subtitles"));
        assertNull(player.skipButton);
        player.onBackPressed();
        assertFalse(player.isFinishing());
        shadowOf(player.videoView).getOnErrorListener().onError(new MediaPlayer(), 1, 0);
        assertTrue(player.isFinishing());

        // The skip click and then Back with a button each close one player; with the error close,
        // that makes three messages.
        play("", "Skip").skipButton.performClick();
        player = play("", "Skip");
        player.onBackPressed();
        assertTrue(player.isFinishing());
        assertFalse(NativeAPI.videoIsPlaying);
        String finished = "Intro.OnVideoFinished()\n";
        assertEquals(finished + finished + finished, logs("Unity"));
    }
}
