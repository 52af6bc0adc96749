/*
 * Checks that SgpMovieActivity plays the URI from the "play_file" extra in a VideoView that is the
 * first child of its content view. It also checks that the activity finishes when playback
 * completes, when playback reports an error, or when no play file was given.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class SgpMovieActivityTest {
    static final String MOVIE = "http://127.0.0.1/movie.mp4";

    /**
     * A null playFile builds the intent without the extra at all.
     */
    SgpMovieActivity open(String playFile) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SgpMovieActivity.class);
        return Robolectric.buildActivity(SgpMovieActivity.class, playFile == null ? intent
                : intent.putExtra("play_file", playFile)).setup().get();
    }

    ShadowVideoView video(SgpMovieActivity movie) {
        ViewGroup content = movie.findViewById(android.R.id.content);
        return shadowOf((VideoView) content.getChildAt(0));
    }

    @Test
    public void playsThePlayFileAndFinishesWhenItEnds() {
        SgpMovieActivity movie = open(MOVIE);
        ShadowVideoView video = video(movie);
        assertEquals(MOVIE, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertFalse(movie.isFinishing());
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(movie.isFinishing());
    }

    @Test
    public void finishesOnAnErrorOrWithoutAPlayFile() {
        SgpMovieActivity movie = open(MOVIE);
        // onError returns true, which tells VideoView the error was handled, and the activity
        // finishes.
        assertTrue(video(movie).getOnErrorListener().onError(null, 1, 0));
        assertTrue(movie.isFinishing());
        assertTrue(open(null).isFinishing());
    }
}
