/*
 * Builds and drives the background music for a speech. create returns either a playing manager or
 * a silent one, depending on the BGM preference. The add methods turn file names into paths and
 * queue one BgmTrack per file; prepare, start and stop then act on every queued track in list
 * order. setFadeOut must be called before tracks are added, because each track copies the flag
 * when it is created. The silent subclass ignores every call except stopWithCallback, which still
 * reports completion.
 */
package app.bgm;

import speech.SpeechItem;

import app.settings.PreferenceStore;
import app.speech2.MediaPlayerWrapper;
import app.util.DebugLog;

import android.content.Context;
import android.media.AudioManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;
import jp.co.welrirel.android.emopar.debug.DebugSpeakActivity;
import jp.co.welrirel.android.systemwrapper.DeviceCapability;

/**
 * Manages a BGM unit.
 */
public class BgmManager {
    protected static String TAG;
    /**
     * Copied into each track at add time, so changing it later leaves already queued tracks as
     * they were.
     */
    private boolean fadeOut;
    /**
     * Holds BgmTrack objects. The list only grows here and is never cleared, so prepare, start and
     * stop act on everything added over the instance's life.
     */
    private ArrayList tracks;
    private Context context;

    static {
        TAG = "SpeakBGMUnit";
    }

    /**
     * Constructor.
     *
     * @param context Context used for files and system services.
     */
    private BgmManager(Context context) {
        this.fadeOut = false;
        this.context = context;
        this.tracks = new ArrayList();
    }

    /**
     * Returns appropriate instance.
     * Returns an instance that plays nothing if BGM is disabled by setting.
     *
     * @param context Context used for files and system services.
     * @return An instance.
     */
    public static BgmManager create(Context context) {
        // The preference is read once per create call, so a later change of the setting affects
        // only managers created afterwards.
        if (new PreferenceStore(context).isBgmEnabled()) {
            return new BgmManager(context);
        }
        return new SilentBgmUnit(context);
    }

    private String getBgmDir() {
        // For example, a dataDir of "/data/x" gives "/data/x/files/bgm/".
        return this.context.getApplicationInfo().dataDir + "/files/bgm/";
    }

    // Prefers the character's own file, then a suffixed file in the BGM directory, then the plain one there.
    private String resolvePath(String file) {
        CharacterStore npfManager = CharacterRepositoryProvider.getInstance(this.context);
        String charaFile = this.context.getApplicationInfo().dataDir + "/" + npfManager.getCharacterPath(npfManager.getCurrentPackage()) + file;
        if (new File(charaFile).exists()) {
            return charaFile;
        }
        // With file "a.aac" and current package "p", this tries "a_p.aac" in the BGM directory. If
        // that is missing too, the plain BGM path is returned without checking that it exists.
        String suffixedFile = getBgmDir() + appendSuffix(file, npfManager.getCurrentPackage());
        if (new File(suffixedFile).exists()) {
            return suffixedFile;
        }
        return getBgmDir() + file;
    }

    private String appendSuffix(String file, String suffix) {
        // Uses the last dot, so "x.y.aac" with suffix "p" becomes "x.y_p.aac". A name with no dot
        // is returned unchanged.
        int n = file.lastIndexOf(".");
        if (n > -1) {
            file = file.substring(0, n) + "_" + suffix + file.substring(n);
        }
        return file;
    }

    /**
     * Adds a pattern to play.
     * If the pattern's file is not an ".aac" file, nothing is added.
     *
     * @param pattern Pattern to play.
     */
    public void addPattern(int pattern) {
        String file = DebugSpeakActivity.getBgmName(pattern);
        DebugLog.debugLog(TAG, "add() pattern=" + pattern + ", file=" + file);
        // The check is a substring match, so ".aac" anywhere in the name qualifies, not only as
        // the extension.
        if (file.contains(".aac")) {
            addFile(DebugSpeakActivity.getBgmName(pattern));
        }
    }

    public void addFile(String file) {
        DebugLog.debugLog(TAG, "add(" + file + ")");
        // The path is resolved now, so the character that is current at add time decides which
        // file is used.
        BgmTrack track = new BgmTrack(this.context, resolvePath(file));
        track.setFadeOut(this.fadeOut);
        this.tracks.add(track);
    }

    public void addFileWithDelay(String file, int delay) {
        DebugLog.debugLog(TAG, "add(" + file + "), delay=" + delay);
        BgmTrack track = new BgmTrack(this.context, resolvePath(file), delay);
        track.setFadeOut(this.fadeOut);
        this.tracks.add(track);
    }

    /**
     * Adds the best BGM pattern embedded in speech items.
     * If no BGM pattern is found, nothing will be added.
     *
     * @param items Speech items.
     */
    public void addBestPattern(List items) {
        int bestPrio = -1;
        int bgmIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            BgmPattern bgm = ((SpeechItem) items.get(i)).getVoiceSettings();
            if (bgm != null) {
                int prio = bgm.getPriority();
                // The starting value of -1 means a pattern with a priority below -1 is never
                // chosen. Because of "<=", ties go to the later item: priorities 2, 5, 5 select
                // index 2.
                if (bestPrio <= prio && bgm.getEntries() != null) {
                    bestPrio = prio;
                    bgmIndex = i;
                }
            }
        }
        DebugLog.debugLog(TAG, "add() bgmIndex=" + bgmIndex);
        if (bgmIndex > -1) {
            List entries = ((SpeechItem) items.get(bgmIndex)).getVoiceSettings().getEntries();
            if (entries != null) {
                Iterator iterator = entries.iterator();
                while (iterator.hasNext()) {
                    PlaybackEntry entry = (PlaybackEntry) iterator.next();
                    // The long delay is narrowed to int. A delay of 0 or less plays immediately
                    // through addFile.
                    int delay = (int) entry.getDelay();
                    if (delay > 0) {
                        addFileWithDelay(entry.getFile(), delay);
                    } else {
                        addFile(entry.getFile());
                    }
                }
            }
        }
    }

    /**
     * Prepare playing BGM.
     */
    public void prepare() {
        DebugLog.debugLog(TAG, "prepareBGM()");
        // A track whose prepare fails stays unstarted, and start then skips it.
        Iterator iterator = this.tracks.iterator();
        while (iterator.hasNext()) {
            ((BgmTrack) iterator.next()).prepare(this.context);
        }
    }

    public void setFadeOut(boolean enabled) {
        this.fadeOut = enabled;
    }

    /**
     * Starts playing BGM.
     */
    public void start() {
        boolean bgmPlay = true;
        DebugLog.debugLog(TAG, "startBGM()");
        AudioManager am = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Playback is skipped only when music is already active and DeviceCapability reports no
        // support. Otherwise every track is started.
        if (!DeviceCapability.isSupported() && am.isMusicActive()) {
            bgmPlay = false;
        }
        if (bgmPlay) {
            Iterator iterator = this.tracks.iterator();
            while (iterator.hasNext()) {
                ((BgmTrack) iterator.next()).play();
            }
        }
    }

    /**
     * Stops playing BGM.
     *
     * @param fadeOut If true, performs longer fade.
     */
    public void stop(boolean fadeOut) {
        stopWithCallback(fadeOut, null);
    }

    public void stopWithCallback(boolean fadeOut, MediaPlayerWrapper.PlaybackCallback callback) {
        DebugLog.debugLog(TAG, "stopBGM() FadeOut is " + (fadeOut ? "long" : "short"));
        boolean played = false;
        Iterator iterator = this.tracks.iterator();
        while (iterator.hasNext()) {
            BgmTrack track = (BgmTrack) iterator.next();
            // Only tracks that are currently playing are stopped and handed the callback.
            if (track.isPlaying()) {
                played = true;
                track.stop(fadeOut, callback);
            }
        }
        // If no track was playing, the callback fires at once, so the caller still learns that
        // stopping is complete.
        if (!played && callback != null) {
            callback.onCompleted();
        }
    }

    /**
     * BGM isn't played.
     */
    private static class SilentBgmUnit extends BgmManager {
        private SilentBgmUnit(Context context) {
            super(context);
        }

        public void addPattern(int pattern) {
        }

        public void addFile(String file) {
        }

        public void addFileWithDelay(String file, int delay) {
        }

        public void addBestPattern(List items) {
        }

        public void prepare() {
        }

        public void start() {
        }

        public void stop(boolean fadeOut) {
        }

        /**
         * Still completes the callback so callers waiting on the stop are not left without a
         * signal.
         */
        public void stopWithCallback(boolean fadeOut, MediaPlayerWrapper.PlaybackCallback callback) {
            if (callback != null) {
                callback.onCompleted();
            }
        }
    }
}
