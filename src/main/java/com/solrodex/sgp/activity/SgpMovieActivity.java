/*
 * Builds a VideoView in code as the whole content view, parses the extra into a URI and starts
 * playback. Both listeners end the activity.
 */
package com.solrodex.sgp.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.solrodex.sgp.SgpBaseActivity;

/**
 * Plays the movie at the "play_file" extra's URL full screen and closes when it ends or fails.
 */
public class SgpMovieActivity extends SgpBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("play_file");
        if (url == null) {
            // Returning here means no view is built for an activity that is already finishing.
            finish();
            return;
        }

        VideoView videoView = new VideoView(this);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                finish();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        setContentView(videoView);
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }
}
