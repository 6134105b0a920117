/*
 * Finds the camera UI sound files on the device, loads them into a one-stream SoundPool and plays
 * them scaled by the current volume of a chosen audio stream. load() resolves each file once and
 * keeps the returned sample id. playWithStreamVolume() loads on demand; because SoundPool loads
 * asynchronously, it stores the sample and volume in shared fields so that the load-complete
 * listener can play the sound once it is ready. release() frees the pool, and the object is no
 * longer usable after that call.
 */
package com.sydadex.fastfield.utility;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.File;

/**
 * Plays the system camera sounds like android.media.MediaActionSound, but at the volume of a
 * chosen audio stream (so a muted/silent stream gives no click).
 */
public class MediaActionSound {
    private static final String TAG = "MediaActionSound";

    // index = sound id passed to load/play (0 = shutter click, as android.media.MediaActionSound)
    private static final String[] SOUND_FILES = {
            "camera_click.ogg",
            "camera_focus.ogg",
            "VideoRecord.ogg",
            "VideoStop.ogg"
    };
    /**
     * The directories are tried in this order and the first one that holds the file is used, so a
     * product file takes precedence over the system file.
     */
    private static final String[] SOUND_DIRS = {
            "/product/media/audio/ui/",
            "/system/media/audio/ui/"
    };

    private final SoundPool mSoundPool;
    /**
     * A slot that is still 0 means the sound has not been loaded or no file was found, so a later
     * load() call tries again.
     */
    private final int[] mSoundIds = new int[SOUND_FILES.length];
    // sample to play once its asynchronous load completes (0 = none)
    private int mPendingSoundId;
    private float mPendingVolume;

    public MediaActionSound() {
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Status 0 means the load succeeded. Only the sample that the latest first-time
                // play recorded is played. Clearing the pending id first keeps the sound from
                // playing a second time.
                if (status == 0 && sampleId != 0 && sampleId == mPendingSoundId) {
                    mPendingSoundId = 0;
                    soundPool.play(sampleId, mPendingVolume, mPendingVolume, 1, 0, 1f);
                }
            }
        });
    }

    /**
     * Preloads a sound so that the first play has no delay.
     */
    public void load(int sound) {
        // Out-of-range ids and sounds that are already loaded return at once, so repeated calls
        // never load the same file twice.
        if (sound < 0 || sound >= SOUND_FILES.length || mSoundIds[sound] != 0) {
            return;
        }
        for (String dir : SOUND_DIRS) {
            File file = new File(dir + SOUND_FILES[sound]);
            if (file.exists()) {
                mSoundIds[sound] = mSoundPool.load(file.getPath(), 1);
                return;
            }
        }
        Utilities.logInfo(TAG, String.format("load: no sound file for %s", sound));
    }

    /**
     * Plays the sound at the current volume of the audio stream (AudioManager.STREAM_*).
     */
    public void playWithStreamVolume(int sound, Context context, int streamType) {
        if (sound < 0 || sound >= SOUND_FILES.length) {
            return;
        }
        boolean justLoaded = false;
        if (mSoundIds[sound] == 0) {
            load(sound);
            justLoaded = true;
        }
        // load() found no file in any directory, so there is nothing to play.
        if (mSoundIds[sound] == 0) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float volume = 1f;
        if (audioManager != null) {
            int max = audioManager.getStreamMaxVolume(streamType);
            // For example, stream volume 3 of a maximum of 15 gives 0.2. A maximum of 0 gives 0,
            // so no sound plays. Without an AudioManager, the sound plays at full volume.
            volume = max > 0 ? (float) audioManager.getStreamVolume(streamType) / max : 0f;
        }
        if (volume > 0f) {
            // A sample passed to load() just now is not ready yet, so playback is left to the
            // load-complete listener. If a second first-time play overwrites the pending fields
            // before the load ends, only the later sound plays.
            if (justLoaded) {
                mPendingVolume = volume;
                mPendingSoundId = mSoundIds[sound];
            } else {
                mSoundPool.play(mSoundIds[sound], volume, volume, 1, 0, 1f);
            }
        }
    }

    public void release() {
        mSoundPool.release();
    }
}
