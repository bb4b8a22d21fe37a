/*
 * Plays one sound at a time through a single MediaPlayer. Every prepare or play call first runs
 * stop(), which releases the previous player, then builds a new one from the stored stream type,
 * session id and volume, so those setters only affect the next player. Completion and errors
 * release the player and notify the PlaybackCallback on a new thread; fadeOut lowers the volume on
 * a Timer thread until it stops; startDelayed starts a prepared player later. Most methods and the
 * timer tasks lock this instance while touching the player.
 */
package app.speech2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import app.device.AudioUtility;
import app.device.VolumeSettingsKt;
import app.util.DebugLog;
import jp.co.welrirel.android.systemwrapper.DeviceCapability;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * メディアプレイヤー機能クラス
 *
 */
public class MediaPlayerWrapper implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private Context context;
    private MediaPlayer player;

    /**
     * Told when playback completes or a fade ends, or on error; may be null.
     */
    private PlaybackCallback callback = null;
    /**
     * Current fade level, set at the start of each fade to VolumeSettingsKt.getVolumeLevel divided
     * by 100 and lowered by the fade task.
     */
    private float volume = 1.0f;
    /**
     * Non-null while a fade is scheduled, which makes a second fadeOut do nothing; stop() cancels
     * and clears it.
     */
    private Timer fadeTimer;
    /**
     * Non-null while a delayed start is pending; cleared by startPlayback.
     */
    private Timer pauseTimer;
    /**
     * -1 means the result of DeviceCapability.getCapabilityLevel is used as the stream type.
     */
    private int streamType = -1;
    private int audioSessionId = 0;
    /**
     * Negative means no explicit volume; prepare and playUri apply the pair only when both are
     * zero or more.
     */
    private float leftVolume = -1.0f;
    private float rightVolume = -1.0f;

    /**
     * Leaves context null; prepare, playUri, playResource and fadeOut all read it, so they need
     * the Context constructor.
     */
    public MediaPlayerWrapper() {

    }

    public MediaPlayerWrapper(Context context) {
        this.context = context;
    }

    public static interface PlaybackCallback {
        public void onCompleted();
        public void onError();
    }

    /**
     * Forgets the player and fade timer without stopping or releasing them; the fade task uses it
     * when setVolume fails.
     */
    private synchronized void clearPlayer() {
        player = null;
        fadeTimer = null;
    }

    /**
     * Releases the player and cancels any fade. A pending startDelayed isn't cancelled; when it
     * fires it finds no player, or the next one, and starts that.
     */
    public synchronized void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // A player in the error or idle state cannot be stopped; it is still released.
            }
            player.release();
            DebugLog.debugLog("MediaPlayerWrapper", "music stop！");
        }
        player = null;
        if (fadeTimer != null) {
            fadeTimer.cancel();
        }
        fadeTimer = null;
    }

    public synchronized void fadeOut(int mode) {
        if (player != null) {
            if (fadeTimer == null) {
                // If the stream named by DeviceCapability.getCapabilityLevel is at volume 0,
                // playback stops at once and the callback isn't called.
                AudioManager am = context.getSystemService(AudioManager.class);
                int cap = DeviceCapability.getCapabilityLevel(context);
                int streamVolume = am.getStreamVolume(cap);
                if (streamVolume == 0) {
                    stop();
                    return;
                }
                fadeTimer = new Timer();
                this.volume = (float)VolumeSettingsKt.getVolumeLevel(context) / 100;
                // Only mode 2 starts fading at once; mode 1 and every other mode wait 1000 ms.
                int delay = 1000;
                if (mode != 1) {
                    if (mode == 2)
                        delay = 0;
                }

                // Each 100 ms tick lowers volume by 0.1. A level of 70 starts at 0.7 and steps
                // down to 0.6, 0.5 and so on; once volume is at or below 0.1, or the player is
                // gone, the task cancels itself, stop() releases the player and onCompleted runs
                // on the timer thread.
                fadeTimer.schedule(new TimerTask() {
                    public void run() {
                        if (player == null || volume <= 0.1F) {
                            cancel();
                            stop();
                            if (callback != null)
                                callback.onCompleted();
                        } else {
                            synchronized (MediaPlayerWrapper.this) {
                                if (player != null) {
                                    volume = volume - 0.1F;
                                    try {
                                        player.setVolume(volume, volume);
                                    } catch (IllegalStateException e) {
                                        // A player in a bad state ends the fade without releasing
                                        // it and without calling the callback.
                                        clearPlayer();
                                        cancel();
                                    }
                                }
                            }
                        }
                    }
                }, delay, 100);
            }
        }
    }

    public synchronized boolean isPlaying() {
        if (player != null && player.isPlaying()) {
            return true;
        }
        return false;
    }

    /**
     * Prepares without starting; startPlayback or startDelayed starts it. Listeners are attached
     * only after prepare succeeds, and on any caught exception the half-built player is released
     * and false returned, leaving no player.
     */
    public synchronized boolean prepare(String musicPath) {
        stop();
        player = new MediaPlayer();
        int st = DeviceCapability.getCapabilityLevel(context);
        if (streamType != -1)
            st = streamType;
        player.setAudioStreamType(st);
        player.setAudioAttributes(AudioUtility.getAttributesForStream(st));
        if (leftVolume >= 0 && rightVolume >= 0) {
            player.setVolume(leftVolume, rightVolume);
        }
        try {
            player.setAudioSessionId(audioSessionId);
            player.setDataSource(musicPath);
            player.prepare();
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } catch (IllegalArgumentException e) {
            DebugLog.logErrorWithStack("MediaPlayerWrapper", "musicPath:" + musicPath, e);
            player.release();
            player = null;
            return false;
        } catch (SecurityException e) {
            DebugLog.logErrorWithStack("MediaPlayerWrapper", "musicPath:" + musicPath, e);
            player.release();
            player = null;
            return false;
        } catch (IllegalStateException e) {
            DebugLog.logErrorWithStack("MediaPlayerWrapper", "musicPath:" + musicPath, e);
            player.release();
            player = null;
            return false;
        } catch (IOException e) {
            DebugLog.logErrorWithStack("MediaPlayerWrapper", "musicPath:" + musicPath, e);
            player.release();
            player = null;
            return false;
        }
        return true;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public synchronized void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    public void setAudioSessionId(int id) {
        audioSessionId = id;
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
    }

    /**
     * MediaPlayer.create gives an already prepared player, so it starts at once; stored left and
     * right volumes aren't applied here.
     */
    public synchronized boolean playResource(int resId) {
        stop();
        int st = DeviceCapability.getCapabilityLevel(context);
        if (streamType != -1)
            st = streamType;
        player = MediaPlayer.create(context, resId, AudioUtility.getAttributesForStream(st), audioSessionId);
        player.setAudioStreamType(st);
        player.setAudioAttributes(AudioUtility.getAttributesForStream(st));
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.start();

        return true;
    }

    /**
     * Releases the finished player, then reports completion on a new thread, so the callback
     * doesn't run on the thread that delivered the MediaPlayer event.
     */
    public void onCompletion(MediaPlayer mp) {
        stop();
        if (callback != null) {
            Thread thread = new Thread("MediaPlayerWrapper.onCompletion") {
                public void run() {
                    callback.onCompleted();
                }
            };
            thread.start();
        }
    }

    /**
     * Releases the player and reports the error on a new thread; returning false tells MediaPlayer
     * the error wasn't handled.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DebugLog.debugLog("MediaPlayerWrapper", "onError " + what + " , " + extra);
        stop();
        if (callback != null) {
            Thread thread = new Thread("MediaPlayerWrapper.onError") {
                public void run() {
                    callback.onError();
                }
            };
            thread.start();
        }
        return false;
    }

    /**
     * Path-only form of playUri.
     */
    public boolean play(String musicPath) {
        return playUri(musicPath, null);
    }

    public synchronized boolean playUri(String musicPath, Uri musicUri) {
        stop();
        player = new MediaPlayer();
        int st = DeviceCapability.getCapabilityLevel(context);
        if (streamType != -1)
            st = streamType;
        player.setAudioStreamType(st);
        player.setAudioAttributes(AudioUtility.getAttributesForStream(st));
        if (leftVolume >= 0 && rightVolume >= 0) {
            player.setVolume(leftVolume, rightVolume);
        }
        try {
            player.setAudioSessionId(audioSessionId);
            // A non-null Uri takes precedence over the path; the error log still shows the path.
            if (musicUri != null)
                player.setDataSource(context, musicUri);
            else
                player.setDataSource(musicPath);
            player.prepare();
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.start();
        } catch (IllegalArgumentException e) {
            DebugLog.logErrorWithStack("MediaPlayerWrapper", "musicPath:" + musicPath, e);
            player.release();
            player = null;
            return false;
        } catch (SecurityException e) {
            DebugLog.logErrorWithStack("MediaPlayerWrapper", "musicPath:" + musicPath, e);
            player.release();
            player = null;
            return false;
        } catch (IllegalStateException e) {
            DebugLog.logErrorWithStack("MediaPlayerWrapper", "musicPath:" + musicPath, e);
            player.release();
            player = null;
            return false;
        } catch (IOException e) {
            DebugLog.logErrorWithStack("MediaPlayerWrapper", "musicPath:" + musicPath, e);
            player.release();
            player = null;
            return false;
        }

        return true;
    }

    public synchronized void startDelayed(int duration) {
        // Only one delayed start can be pending; further calls are ignored until it fires.
        if (pauseTimer == null) {
            final Timer timer = new Timer();
            pauseTimer = timer;
            pauseTimer.schedule(new TimerTask() {
                public void run() {
                    // The task cancels its own timer so the timer thread ends, then starts the
                    // player.
                    cancel();
                    timer.cancel();
                    startPlayback();
                }
            }, duration);
        }
    }

    public boolean startPlayback() {
        synchronized (this) {
            // Clearing pauseTimer first lets a new startDelayed be scheduled even when there is no
            // player, in which case this returns false.
            pauseTimer = null;
            if (player == null) {
                return false;
            }

            player.start();
        }

        return true;
    }

}
