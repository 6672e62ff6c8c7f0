/*
 * A full-screen activity driven by the extras FILE, SUBSFILE, SKIP, CALLBACK and VOLUME. onCreate
 * stacks the video, a bottom subtitle line and an optional top-right skip button in a FrameLayout,
 * parses the cues and starts playback. showSubtitle then polls the position on the main-thread
 * handler. Completion, error, the skip button and Back all end in close. onDestroy stops the
 * polling.
 */
package com.tellenex.androidnative;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the video of NativeAPI.ShowVideo with its SubRip subtitles (SUBSFILE, empty for none) and a
 * skip button (SKIP, empty for none). On its end it tells the CALLBACK object OnVideoFinished.
 */
public class VideoPlayer extends Activity {

    VideoView videoView;
    TextView subtitles;
    Button skipButton;
    /**
     * Built while the activity is created on the main thread, so showSubtitle runs on the thread
     * that owns the views.
     */
    final Handler handler = new Handler();
    // Each cue's start and end in ms, and its text.
    final List<long[]> cueSpans = new ArrayList<long[]>();
    /**
     * Same index as cueSpans; readSubtitles always adds to both together.
     */
    final List<String> cueTexts = new ArrayList<String>();

    /**
     * Scans every cue, so where cues overlap the last match wins, and a position outside all of
     * them clears the text. Bounds are inclusive: for the cue 1000–2500, both 1000 and 2500 show
     * it. The runnable reposts itself every 100 ms until onDestroy removes it.
     */
    final Runnable showSubtitle = new Runnable() {
        public void run() {
            int position = videoView.getCurrentPosition();
            String text = "";
            for (int i = 0; i < cueSpans.size(); i++) {
                if (cueSpans.get(i)[0] <= position && position <= cueSpans.get(i)[1]) {
                    text = cueTexts.get(i);
                }
            }
            subtitles.setText(text);
            handler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults to 1 when the extra is absent. It is applied to both channels once prepared,
        // because VideoView gives no MediaPlayer before then.
        final float volume = intent.getFloatExtra("VOLUME", 1);
        FrameLayout layout = new FrameLayout(this);
        videoView = new VideoView(this);
        layout.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        subtitles = new TextView(this);
        subtitles.setGravity(Gravity.CENTER);
        layout.addView(subtitles, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // SKIP must be set. An empty value means no button, and skipButton then stays null, which
        // onBackPressed checks.
        String skip = intent.getStringExtra("SKIP");
        if (!skip.isEmpty()) {
            skipButton = new Button(this);
            skipButton.setText(skip);
            skipButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    close();
                }
            });
            layout.addView(skipButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        }
        setContentView(layout);
        // Parsed before playback starts, so the first poll already sees the cues. An empty
        // SUBSFILE returns at once.
        readSubtitles(intent.getStringExtra("SUBSFILE"));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer player) {
                player.setVolume(volume, volume);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                close();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer player, int what, int extra) {
                close();
                // Returning true marks the error as handled. VideoView then shows no error dialog
                // of its own, and MediaPlayer does not also call onCompletion, so close runs once
                // here.
                return true;
            }
        });
        videoView.setVideoPath(intent.getStringExtra("FILE"));
        videoView.start();
        // The first check runs straight away; later ones follow every 100 ms.
        handler.post(showSubtitle);
    }

    /** Each cue is a "HH:MM:SS,mmm --> HH:MM:SS,mmm" line, then text lines up to a blank one. */
    void readSubtitles(String path) {
        if (path.isEmpty()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("-->")) {
                    String[] times = line.split("-->");
                    long[] span = {millis(times[0]), millis(times[1])};
                    StringBuilder text = new StringBuilder();
                    while ((line = reader.readLine()) != null && !line.trim().isEmpty()) {
                        text.append(text.length() > 0 ? "\n" : "").append(line);
                    }
                    cueSpans.add(span);
                    cueTexts.add(text.toString());
                }
            }
        } catch (Exception error) {
            Log.i("TelleNex", "Failed to read subtitles: " + error.getMessage());
        }
    }

    /**
     * Splits on colons and the comma, so " 00:01:01,000" gives 0, 1, 1, 0 and
     * ((0*60+1)*60+1)*1000+0 = 61000. Fewer than four parts, or non-digits, throw; readSubtitles
     * catches that.
     */
    static long millis(String time) {
        String[] parts = time.trim().split("[:,]");
        return ((Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1])) * 60 + Long.parseLong(parts[2])) * 1000 + Long.parseLong(parts[3]);
    }

    @Override
    public void onBackPressed() {
        // Back acts as skip, and only while there is a skip button.
        if (skipButton != null) {
            close();
        }
    }

    /**
     * The flag is cleared before the message is sent, and finish comes last.
     */
    void close() {
        NativeAPI.videoIsPlaying = false;
        UnityPlayer.UnitySendMessage(getIntent().getStringExtra("CALLBACK"), "OnVideoFinished", "");
        finish();
    }

    @Override
    protected void onDestroy() {
        // Without this the 100 ms loop keeps reposting itself after the activity is gone.
        handler.removeCallbacks(showSubtitle);
        super.onDestroy();
    }
}
