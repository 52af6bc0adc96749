/*
 * Plays short effects through a SoundPool and one music track through a MediaPlayer. An effect
 * that is not loaded yet is loaded first and played from the load callback once it is ready. Music
 * changes are queued as message 2 on a handler. While music plays and fading is enabled, each
 * message lowers the volume by 0.1 and requeues itself until it reaches zero. Then the old player
 * is released and the pending track is created and started through message 1. release clears the
 * queue and frees both players.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

import com.solrodex.sgp.SgpAppBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SgpSoundManager implements MediaPlayer.OnCompletionListener {

    private Context     context         = null;
    private SgpAppBean  appBean         = null;
    private MediaPlayer bgmPlayer       = null;
    /**
     * Plays at most 16 effect streams at once on the music stream.
     */
    SoundPool           soundPool       = null;
    /**
     * Maps a raw resource name to the id returned by SoundPool.load; the entry exists as soon as
     * loading starts, before it completes.
     */
    private Map<String, Integer> soundIds   = null;
    /**
     * Maps a sound id, as text, to the name to play once its load completes; only loads requested
     * by playSound add entries.
     */
    Map<String, String> soundNames      = null;
    /**
     * Stream ids returned by play, the last 16 (as many as the pool plays at once).
     */
    private List<Integer> streamIds     = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Current music volume, stepped from 1 toward 0 during a fade.
     */
    private float       volume          = 1.0f;
    /**
     * Raw resource name of the track to start at the next message 2; null means stop without
     * starting another track.
     */
    private String      pendingBgm      = null;
    private boolean     bgmLooping      = false;

    /**
     * The handler uses the looper of the thread that constructs the manager, so the fade and start
     * messages run on that thread.
     */
    private Handler     fadeHandler     = new FadeHandler(this);
    private SoundPool.OnLoadCompleteListener loadListener   = new SoundPool.OnLoadCompleteListener() {

        @Override
        public void onLoadComplete(SoundPool sPool, int soundId, int status) {
            // Status 0 means the load succeeded; the sound is played only if playSound asked for
            // it through soundNames.
            if (status == 0) {
                String name = soundNames.get(String.valueOf(soundId));
                if (name != null) {
                    playSound(name);
                }
            }
        }
    };
    
    public SgpSoundManager(Context context) {
        this.context = context;
        appBean      = SgpAppBean.getInstance(this.context);
        soundPool    = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(loadListener);
        // The page's bridge thread and the main thread both use these.
        soundIds     = Collections.synchronizedMap(new HashMap<String, Integer>());
        soundNames   = Collections.synchronizedMap(new HashMap<String, String>());
    }

    /**
     * Each step is guarded on its own, so a failing stop, e.g. on a player in the wrong state,
     * still lets release run.
     */
    private void releaseBgmPlayer() {
        if (bgmPlayer != null) {
            try {
                bgmPlayer.stop();
            } catch (Exception e) {
            
            }
            try {
                bgmPlayer.setOnCompletionListener(null);
            } catch (Exception e) {
            
            }
            try {
                bgmPlayer.release();
            } catch (Exception e) {
            
            }
            bgmPlayer = null;
        }
    }

    private void startPendingBgm() {
        releaseBgmPlayer();

        if (pendingBgm != null) {
            // Id 0 means no raw resource has that name; the pending name is cleared either way, so
            // the old player stays released and nothing plays.
            int bgmId = appBean.getConfig().getResourceId(pendingBgm, "raw");
            pendingBgm = null;

            if (bgmId != 0) {
                bgmPlayer = MediaPlayer.create(context, bgmId);
                bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                bgmPlayer.setLooping(bgmLooping);
                // Starting is left to message 1, which sets full volume and seeks to 0 first.
                fadeHandler.sendEmptyMessageDelayed(1, 0);
            }
        }
    }

    private void releaseSoundPool() {
        if (soundPool != null) {
            try {
                soundPool.release();          
            } catch (Exception e) {
           
            }
        }
    }

    public void release() {
        // Queued music changes would otherwise start a player after the release.
        fadeHandler.removeCallbacksAndMessages(null);
        releaseBgmPlayer();
        releaseSoundPool();
    }

	public void preloadSound(String name){
		loadSound(name, false);
	}

	public void setBgm(String name, boolean loop){
        // If this is called again before message 2 is handled, only the last name and loop flag
        // are used, and only one message 2 stays queued.
        pendingBgm = name;
        bgmLooping = loop;
        fadeHandler.removeMessages(2);
        fadeHandler.sendEmptyMessageDelayed(2, 0);
	}

	public void stopBgm(){
        // With no pending name, message 2 fades out and releases the current player without
        // starting another.
        pendingBgm = null;
        fadeHandler.removeMessages(2);
        fadeHandler.sendEmptyMessageDelayed(2, 0);
	}

	public void playSound(String soundName){
        if(soundIds.containsKey(soundName)){
            int soundId = soundIds.get(soundName);
            // An id that is not above zero is skipped without reloading, because the name already
            // has an entry.
            if(soundId > 0){
                try {
                    streamIds.add(soundPool.play(soundId, 1f, 1f, 0, 0, 1f));
                    // Keeps only the 16 newest stream ids: the 17th play drops the oldest, so
                    // stopAllSounds only reaches the latest 16.
                    if (streamIds.size() > 16) {
                        streamIds.remove(0);
                    }
                } catch (Exception e) {
                }
            }
        }else{
            // An unknown name is loaded with playAfterComplete set, so the load callback plays it
            // once it is ready.
            loadSound(soundName, true);
        }
	}

	public void loadSound(String soundName, boolean playAfterComplete){
        // Each name is loaded once; a missing raw resource stores nothing, so every later call
        // with that name looks it up again.
        if(!soundIds.containsKey(soundName)){
            int resId = appBean.getConfig().getResourceId(soundName, "raw");
            if(resId != 0){
                int id = soundPool.load(context, resId, 1);
                soundIds.put(soundName, id);
                if(playAfterComplete){
                    soundNames.put(String.valueOf(id), soundName);
                }
            }
        }
    }

    public void pauseBgm() {
        if (bgmPlayer != null && bgmPlayer.isPlaying()) {
            try {
                bgmPlayer.pause();
            } catch (Exception e) {
            
            }
        }
    }

    public void resumeBgm() {
        if (bgmPlayer != null && !bgmPlayer.isPlaying()) {
            try {
                bgmPlayer.start();
            } catch (Exception e) {
            
            }
        }
    }

    public void stopAllSounds(){
        int id;
        // Iterates over a copy, so the loop does not walk the shared list while another thread
        // adds to it.
        Iterator<Integer> i = new ArrayList<Integer>(streamIds).iterator();
        streamIds.clear();
        while(i.hasNext()){
            id = i.next();
            try {
                soundPool.stop(id);          
            } catch (Exception e) {
           
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        releaseBgmPlayer();
    }

    private static class FadeHandler extends Handler {

        /**
         * Milliseconds between fade steps; at 0.1 per step, a fade from full volume takes about
         * ten steps.
         */
        private final int delayMs = 4;
        private final float volumeStep = 0.1F;
        private SgpSoundManager manager = null;

        public FadeHandler(SgpSoundManager manager) {
            super();
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
            // Starts the newly created player from the beginning at full volume.
            case 1:
                manager.volume = 1.0F;
                manager.bgmPlayer.setVolume(manager.volume, manager.volume);
                manager.bgmPlayer.seekTo(0);
                manager.bgmPlayer.start();
                break;
            case 2:
                // With no player there is nothing to fade, so the pending track starts at once.
                if (manager.bgmPlayer == null) {
                    manager.startPendingBgm();
                } else if (manager.appBean.getConfig().isBgmFadeEnabled()) {
                    if (manager.bgmPlayer.isPlaying()) {
                        // Each step lowers the volume by 0.1 and requeues message 2, e.g. 1.0,
                        // 0.9, 0.8, until it is no longer above zero.
                        manager.volume -= volumeStep;
                        if (manager.volume > 0) {
                            manager.fadeHandler.sendEmptyMessageDelayed(2, delayMs);
                            manager.bgmPlayer.setVolume(manager.volume, manager.volume); 
                        } else {
                            manager.volume = 0;
                            manager.bgmPlayer.setVolume(manager.volume, manager.volume);
                            manager.startPendingBgm();
                        }
                    } else {
                        // A paused or finished player is restarted at full volume and then faded,
                        // so the fade acts on a playing track.
                        manager.volume = 1.0F;
                        manager.bgmPlayer.setVolume(manager.volume, manager.volume);
                        manager.bgmPlayer.seekTo(0);
                        manager.bgmPlayer.start();
                        manager.fadeHandler.sendEmptyMessageDelayed(2, delayMs);
                    }
                } else {
                    // With fading off in the config, the old track is silenced and replaced at
                    // once.
                    manager.volume = 0;
                    manager.bgmPlayer.setVolume(manager.volume, manager.volume);
                    manager.startPendingBgm();
                }
                break;
            default :
                break;
            }
        }
    }
}
