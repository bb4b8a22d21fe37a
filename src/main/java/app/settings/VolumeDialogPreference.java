/*
 * Volume preference dialog with a seek bar; when the user releases it, the chosen level is
 * previewed by playing a character's sound clip. The stream type comes from DeviceCapability. For
 * the music stream, the dialog also offers a choice of syncing with the media volume, saved
 * through its Next button, and uses PreferenceVolumeController so the stream changes only during a
 * preview. For other streams, the base controller sets the stream level on each release. The muted
 * flag, the controller's prepareChange and endChange, and the player's callbacks together manage
 * muting and restoring around each preview.
 */
package app.settings;

import app.device.MaterialDialogs;
import app.device.VolumeSettingsKt;
import app.speech2.MediaPlayerWrapper;
import app.util.DebugLog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;

import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.systemwrapper.DeviceCapability;

/**
 * 音量設定ダイアログクラス。
 */
public class VolumeDialogPreference extends PreferenceDialogFragmentCompat implements SeekBar.OnSeekBarChangeListener {

    /**
     * Key that PreferenceVolumeController reads and writes for the app's own stored level.
     */
    static final String KEY_EMOPA_VOLUME = "preference_emopa_volume";
    private static final String TAG = "VolumeDialogPreference";
    /**
     * One player per dialog; previewVolume stops it before starting a new clip.
     */
    MediaPlayerWrapper player = new MediaPlayerWrapper();
    private VolumeController volumeController;
    private SeekBar volumeBar;
    private String wavPath;
    /**
     * Becomes true once a preview finds a muted stream. Playback then unmutes the music stream,
     * and the callbacks or onDialogClosed mute it again and reset this flag.
     */
    private Boolean muted = false;

    static boolean isTalkAllowed(Context context, SharedPreferences preferences) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Talking is blocked in silent or vibrate ringer mode unless the talk-even-in-manner-mode
        // preference is on.
        return !isSilentMode(am) || preferences.getBoolean("preference_talk_even_in_manner_mode", false);
    }

    private static boolean isSilentMode(AudioManager am) {
        final int ringerMode = am.getRingerMode();
        return ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE;
    }

    /**
     * UIを作成
     *
     * @return UI
     **/
    private View createVolumeView(final Context context) {
        // 対象ストリームに応じて音量制御を切り替える
        int capability = DeviceCapability.getCapabilityLevel(getContext());
        // The capability level is used directly as the stream type, for both controllers and in
        // getMaxVolume.
        if (capability == AudioManager.STREAM_MUSIC) {
            volumeController = new PreferenceVolumeController((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE), capability, PreferenceManager.getDefaultSharedPreferences(getContext()));
        } else {
            volumeController = new VolumeController((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE), capability);
        }

        // May be null when the character folder is missing; previewVolume then shows a toast
        // instead of playing.
        wavPath = getHappinessWavPath(getContext());

        LinearLayout volumeLayout = new LinearLayout(getContext());
        volumeLayout.setPadding(70, 80, 70, 80);
        volumeLayout.setGravity(Gravity.CENTER);

        ImageView volumeIcon = new ImageView(getContext());
        // The volume icon is added only for level 9.
        if (capability == 9) {
            volumeIcon.setImageResource(R.drawable.ic_volume);
            volumeIcon.setPadding(0, 0, 20, 0);
            volumeLayout.addView(volumeIcon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        }

        volumeBar = new SeekBar(getContext());

        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Progress is set while the maximum is still the SeekBar default of 100, and setMax then
        // clamps it if the stream maximum is lower. For the music stream, getVolume returns the
        // media volume when synced and the stored level otherwise.
        volumeBar.setProgress(volumeController.getVolume());
        volumeBar.setMax(getMaxVolume(audioManager));
        // Only the release callback, onStopTrackingTouch, acts on changes.
        volumeBar.setOnSeekBarChangeListener(this);
        volumeLayout.addView(volumeBar,
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f));

        if (capability == AudioManager.STREAM_MUSIC) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isSynced = VolumeSettingsKt.isMediaVolumeSynced(preferences);

            RadioGroup selectLayout = new RadioGroup(getContext());
            selectLayout.setOrientation(LinearLayout.VERTICAL);
            selectLayout.setGravity(Gravity.START);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            selectLayout.setPadding(50, 60, 0, 30);
            selectLayout.setLayoutParams(layout);

            final RadioButton unsyncButton = new RadioButton(getContext());
            unsyncButton.setText(R.string.emopa_volume_select_unsync);
            unsyncButton.setGravity(Gravity.CENTER_VERTICAL);
            unsyncButton.setPadding(30,0,0,0);
            unsyncButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            unsyncButton.setOnCheckedChangeListener((compoundButton, check) -> enableVolumeBar(compoundButton, check));
            selectLayout.addView(unsyncButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The padding is reduced in this mode because the bar sits inside the radio list.
            volumeLayout.setPadding(70, 50, 70, 50);
            selectLayout.addView(volumeLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView barDescriptionText = new TextView(getContext());
            barDescriptionText.setText(R.string.emopa_volume_bar_description);
            barDescriptionText.setPadding(120, 0,80, 50);
            selectLayout.addView(barDescriptionText,  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            final RadioButton syncButton = new RadioButton(getContext());
            syncButton.setText(R.string.emopa_volume_select_sync);
            syncButton.setPadding(30,0,0,0);
            syncButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            syncButton.setOnCheckedChangeListener((compoundButton, check) -> disableVolumeBar(compoundButton, check));
            selectLayout.addView(syncButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView syncDescriptionText = new TextView(getContext());
            syncDescriptionText.setText(R.string.emopa_volume_sync_description);
            syncDescriptionText.setPadding(120, 0,80, 50);
            selectLayout.addView(syncDescriptionText,  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout nextButtonLayout = new LinearLayout(getContext());
            nextButtonLayout.setGravity(Gravity.END);
            nextButtonLayout.setPadding(0, 0, 30, 0);
            View view = View.inflate(getContext(), R.layout.setup_nextbutton, null);
            Button nextButton = view.findViewById(R.id.next_or_finish_button);
            // Next is the only way this dialog saves; the builder adds no dialog buttons.
            nextButton.setOnClickListener(view1 -> saveAndDismiss(preferences, syncButton, unsyncButton, view1));
            nextButtonLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            selectLayout.addView(nextButtonLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The buttons are checked after both listeners are attached, so these calls also set
            // the bar's state: synced disables it and unsynced enables it. The RadioGroup keeps
            // only one button checked.
            unsyncButton.setChecked(!isSynced);
            syncButton.setChecked(isSynced);

            ScrollView scrollView = new ScrollView(getContext());
            scrollView.addView(selectLayout);
            // Returns the scroll view instead of the plain bar layout so the longer radio layout
            // can scroll.
            return scrollView;
        }
        return volumeLayout;
    }

    private int getMaxVolume(AudioManager audioManager) {
        // Reads the capability again, so it must yield the same stream the controller uses.
        return audioManager.getStreamMaxVolume(DeviceCapability.getCapabilityLevel(getContext()));
    }

    static String getHappinessWavPath(Context context) {
        String emotion = "emo";
        // The character path returned here is resolved under the app data directory by
        // getFilePath.
        String emopahei = CharacterRepositoryProvider.getInstance(context).getCharacterPath(emotion);

        String pathPrefix = getFilePath(context, emopahei);
        if (pathPrefix != null) {
            // The file name is appended with no separator, so the character path must end with one
            // for the result to name a file inside that folder.
            pathPrefix += "emopa_volume_happiness.wav";
        }
        return pathPrefix;
    }

    static String getFilePath(Context context, String s) {
        String path = context.getApplicationInfo().dataDir + "/" + s;

        // Logs and returns null when the path does not exist, and a null result disables the
        // preview.
        if (new File(path).exists()) {
            return path;
        } else {
            DebugLog.logError(TAG, "path don't exist:" + path);
            return null;
        }
    }

    /**
     * 有効状態に切り替え
     *
     * @param compoundButton 呼び出し元のUI
     * @param check チェック状況
     */
    private void enableVolumeBar(CompoundButton compoundButton, boolean check){
        // Bound to the unsynced button, so checking it enables the bar.
        volumeBar.setEnabled(check);
    }

    /**
     * 無効状態に切り替え
     *
     * @param compoundButton 呼び出し元のUI
     * @param check チェック状況
     */
    private void disableVolumeBar(CompoundButton compoundButton, boolean check){
        // Bound to the synced button, so checking it disables the bar, because readVolume then
        // follows the media volume.
        volumeBar.setEnabled(!check);
    }

    /**
     * 閉じるボタンをクリックした時の動作
     */
    private void saveAndDismiss(SharedPreferences pref, RadioButton sync, RadioButton nsync, View v){
        // The sync flag is always saved. The bar value is stored only when unsynced, so choosing
        // sync keeps the earlier stored level.
        VolumeSettingsKt.setMediaVolumeSynced(pref, sync.isChecked());
        if(nsync.isChecked()){
            volumeController.setVolume(volumeBar.getProgress());
        }
        getDialog().dismiss();
    }

    /**
     * 音量プリファレンス表示ダイアログクラスのインスタンスを生成する。
     *
     * @return 生成されたインスタンス
     */
    public static VolumeDialogPreference newInstance(String key) {
        final VolumeDialogPreference fragment = new VolumeDialogPreference();
        final Bundle bundle = new Bundle(1);
        // PreferenceDialogFragmentCompat finds its preference through this "key" argument.
        bundle.putString("key", key);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * 音量を試聴する
     *
     * @param volume 設定する音量
     */
    private void previewVolume(final int volume) {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Mute state is sampled again at each preview, keeping a mute found by a preview still playing.
        muted = muted || audioManager.isStreamMute(11) || audioManager.isStreamMute(AudioManager.STREAM_MUSIC);

        if (player.isPlaying()) {
            DebugLog.debugLog(TAG, "play stop");
            // endChange is not called on this stop. savedVolume stays set, so the next
            // prepareChange keeps the volume from before the first preview.
            player.stop();
            // The stopped clip had been playing unmuted, so the music stream is muted again before
            // the next step decides whether to unmute it.
            if (muted) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            }
        }
        // The base controller applies the level at once. The preference controller changes the
        // stream only for the preview, through prepareChange.
        if (!(volumeController instanceof PreferenceVolumeController)) {
            // For the base controller the level applies here, even when the clip cannot play
            // afterwards.
            volumeController.setVolume(volume);
        }
        // With no clip, or with talking blocked, only a toast is shown; the preference controller
        // then leaves the stream unchanged.
        if (wavPath == null || !isTalkAllowed(getContext(), PreferenceManager.getDefaultSharedPreferences(getContext()))) {
            Toast.makeText(getContext(), R.string.settings_volume_can_not_play, Toast.LENGTH_SHORT)
                    .show();
        } else {
            if (muted) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            }
            // Raises the stream before playback. endChange in both callbacks restores the
            // original level.
            volumeController.prepareChange(volume);
            player.setCallback(new MediaPlayerWrapper.PlaybackCallback() {
                @Override
                public void onError() {
                    volumeController.endChange();
                    // Mutes again only if a mute was found, then clears the flag so the next
                    // preview samples the mute state afresh.
                    if (muted) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                        muted = false;
                    }
                }

                @Override
                public void onCompleted() {
                    volumeController.endChange();
                    if (muted) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                        muted = false;
                    }
                }
            });
            // Restoring happens in the callbacks above, or in onDialogClosed if the dialog closes
            // while the clip is still playing.
            player.play(wavPath);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (player.isPlaying()) {
            DebugLog.debugLog(TAG, "play stop by dismiss");
            // Restores the level directly instead of relying on a playback callback, since the
            // dialog is going away.
            volumeController.endChange();
            player.stop();
        }
        // Settles any mute flag that is still set, for example when a preview found a mute but
        // could not play.
        if (muted) {
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            muted = false;
        }
    }

    /*******************************************************************************************************
     * interface
     *******************************************************************************************************/
    /**
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base result is discarded, and the dialog returned is the Material one holding the
        // custom view.
        super.onCreateDialog(savedInstanceState);

        View volumeView = createVolumeView(getContext());

        MaterialAlertDialogBuilder builder = MaterialDialogs.createDialogBuilderWithTitleRes(
                requireActivity(), R.string.settings_volume_title);
        // No dialog buttons are added. For the music stream the Next button inside the view saves,
        // and for other streams each release has already set the level.
        builder.setView(volumeView);

        return builder.create();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // do nothing
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Previews once per release rather than on every progress step, so dragging does not
        // restart the clip repeatedly.
        previewVolume(seekBar.getProgress());
    }
}
