/*
 * Plays notification sounds from app assets through a process-wide singleton. It reads the chosen
 * sound file from default shared preferences and keeps one MediaPlayer per Type, built on the
 * first play and re-prepared on later plays. Playback is skipped when no file is configured or
 * when the device ringer is silent or in vibrate mode. File names are stored on the Type constants
 * themselves, so setting one changes it for every user of that constant. playAsset is a separate
 * path that builds a throwaway player on each call.
 */
package com.ralnerex.android.xms.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class SoundControl {
    /**
     * Set only by loadPreferences; true means no sound file is configured.
     */
    private boolean silent;
    private final AudioManager audioManager;
    /**
     * Replaced on each getInstance call, so assets and preferences are read through the most
     * recent caller's context.
     */
    private Context context;
    /**
     * A missing key means the player has not been built yet. A key mapped to null means building
     * failed, and play stays quiet for that type.
     */
    private final Map<Type, MediaPlayer> players;
    private static SoundControl instance = null;

    private SoundControl(Context context) {
        this.context = context;
        this.players = new HashMap<Type, MediaPlayer>();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.loadPreferences();
    }

    public static synchronized SoundControl getInstance(Context context) {
        if (instance == null) {
            // The constructor keeps the first context's audio service for the life of the process.
            // Later calls only swap the context and do not reload preferences.
            instance = new SoundControl(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    public final synchronized void loadPreferences() {
        String soundFile = PreferenceManager.getDefaultSharedPreferences(context).getString("soundoptions", "");

        // An unset or empty soundoptions value mutes play. The previous CHAT file name and cached
        // player are left as they were.
        if (soundFile == null || "".equals(soundFile)) {
            silent = true;
        } else {
            silent = false;
            setSoundFile(Type.CHAT, soundFile);
        }
    }

    private synchronized void setSoundFile(Type type, String fileName) {
        // Releasing and removing the old player makes the next play build a new one from the new
        // file name.
        if (players.containsKey(type)) {
            MediaPlayer mp = players.get(type);
            if (mp != null) {
                mp.stop();
                mp.release();
            }
            players.remove(type);
        }
        type.fileName = fileName;
    }

    public final synchronized void play(Type type) {
        boolean isSilent = false;
        if (audioManager != null) {
            final int ringerMode = audioManager.getRingerMode();
            // Vibrate counts as silent, so ringer mode VIBRATE skips playback even when a file is
            // set. Without an audio service, the ringer mode is ignored.
            isSilent = (AudioManager.RINGER_MODE_SILENT == ringerMode || AudioManager.RINGER_MODE_VIBRATE == ringerMode);
        }

        if (!isSilent && !silent) {

            MediaPlayer mp = null;
            // If the asset cannot be opened or prepared, null is cached for the type. Later plays then do
            // nothing until setSoundFile clears the entry.
            if (!players.containsKey(type)) {
                AssetManager amgr = context.getAssets();
                try {
                    AssetFileDescriptor afd = amgr.openFd(type.fileName);
                    mp = new MediaPlayer();
                    try {
                        mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    } finally {
                        // The finally block closes the descriptor once setDataSource returns, and
                        // also when it throws.
                        afd.close();
                    }
                    mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    mp.setVolume(type.volume, type.volume);
                    try {
                        mp.prepare();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        mp.release();
                        mp = null;
                    }
                }
                catch (IOException ioe) {
                    Log2.debug("SoundControl", "Sound not found: " + type.fileName);
                    if (mp != null) {
                        mp.release();
                    }
                    mp = null;
                }
                // The outcome is stored either way, so a failed load is not retried on every play.
                players.put(type, mp);
            } else {
                mp = players.get(type);
                if (mp != null) {
                    // A stopped MediaPlayer must be prepared again before start, so a cached
                    // player is stopped, prepared and then restarted from the beginning, even if
                    // it was still playing.
                    mp.stop();
                    try {
                        mp.prepare();
                    }
                    catch (Exception e) {
                        mp.stop();
                        mp.release();
                        // On failure the entry is removed rather than set to null, so the next
                        // play tries to build a fresh player.
                        players.remove(type);
                        mp = null;
                    }
                }
            }
            if (mp != null) {
                mp.start();
            }
        }
    }

    /**
     * Plays a sound asset once, without caching the player.
     *
     * @param fileName asset path of the sound file
     */
    public final void playAsset(String fileName) {
        // A blank name does nothing.
        if (!StringUtils.isBlank((Object) fileName)) {

            MediaPlayer mp = null;
            AssetManager amgr = context.getAssets();
            try {
                AssetFileDescriptor afd = amgr.openFd(fileName);
                mp = new MediaPlayer();
                // No reference to this player is kept, so it releases itself when playback
                // completes.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
                mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                // Always uses the CHAT volume, whatever the file is.
                mp.setVolume(Type.CHAT.volume, Type.CHAT.volume);
                try {
                    mp.prepare();
                    mp.start();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    mp.release();
                }
            }
            catch (Exception ioe) {
                if (mp != null) {
                    mp.release();
                }
            }
        }
    }

    public enum Type {
        CHAT(1.0f);

        String fileName;
        float volume;

        private Type(float volume) {
            this.volume = volume;
        }
    }
}
