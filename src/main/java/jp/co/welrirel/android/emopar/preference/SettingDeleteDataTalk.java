package jp.co.welrirel.android.emopar.preference;

import app.db.HomesDao;
import app.db.OperatingTimeStore;
import app.util.DebugLog;
import app.character.CharacterFile;
import app.character.ScenarioConfig;
import app.storage.FileStorage;
import indicator.ScrollIndicatorHelper;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.backup.DataClearUtil;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;
import jp.co.welrirel.android.emopar.startup.EngineFactory;
import jp.co.welrirel.android.emopar.startup.VoiceEngine;
import jp.co.welrirel.android.systemwrapper.EditionUtility;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Prepares the character voice, deletes the data, then shows the finished layout and speaks. If
 * the pre-sound cannot be found or read, deletion never starts and an error dialog closes the
 * screen.
 */
public class SettingDeleteDataTalk extends AppCompatActivity implements ConfirmDialogFragment.Listener, VoiceEngine.Listener {

    /**
     * Interface for receiving notifications about the result of data delete.
     */
    private interface DeleteResultListener {
        void onResult(boolean result);
    }

    /**
     * Implement data deletion asynchronously.
     */
    private static class DeleteDataTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private DeleteResultListener listener;
        private boolean deleteCocoro;

        private DeleteDataTask(Context context, boolean deleteCocoro, DeleteResultListener listener) {
            this.context = context;
            this.listener = listener;
            this.deleteCocoro = deleteCocoro;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // deleteCocoro comes from the "delCocoro" extra. The second argument is always false
            // here.
            return DataClearUtil.clearAllDataWithUnlink(context, false, deleteCocoro);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (listener != null) {
                listener.onResult(result);
            }
        }
    }

    private VoiceEngine startupController;
    private ScenarioConfig character;
    private int dayCount;
    private boolean isNew;
    private boolean deleteCocoro = false;

    private void setTextViewText(int resId, String text) {
        TextView textView = (TextView) findViewById(resId);
        textView.setText(text);
    }

    private void showErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.setting_delete_data_error_title)
                .setMessage(R.string.setting_delete_data_error_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onOkClicked(dialog, which))
                .setOnCancelListener(dialog -> onDialogCancelled(dialog))
                .create().show();
    }

    private void broadcastDataDeleted() {
        DebugLog.debugLog("SettingDeleteDataTalk", "updateEmopaWidget");
        Intent broadcast = new Intent("jp.co.welrirel.android.emopar.preference.SettingDeleteDataTalk.ACTION_DELETEDATE");
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(broadcast);
    }

    private void startDeleteTask() {
        DeleteDataTask task = new DeleteDataTask(this, deleteCocoro,
                result -> onDeleteFinished(result));
        // Runs on the thread pool, so the delete does not queue behind other tasks on the default
        // serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * On success, the backup manager is told data changed so the next backup reflects the cleared
     * state. On failure, the result is RESULT_CANCELED: positive and negative in the error dialog
     * finish, and neutral does nothing.
     */
    private void onDeleteFinished(boolean result) {
        if (result) {
            BackupManager backupManager = new BackupManager(this);
            backupManager.dataChanged();

            setContentView(R.layout.activity_setting_delete_data_talk);
            // On this edition the thank-you button is hidden. The screen is left with the DPAD
            // center key instead (see onKeyUp), and a scroll hint is shown.
            if (EditionUtility.isNfpEdition(this.getApplicationContext()) == true) {
                Button btnArigatou = (Button) findViewById(R.id.setting_delete_data_arigatou);
                btnArigatou.setVisibility(View.GONE);

                //SCROLL_HINT
                ScrollIndicatorHelper scrollIndicatorHelper = ScrollIndicatorHelper.attach(getWindow());
                scrollIndicatorHelper.setMessage(0, R.string.scroll_hint_down);
                scrollIndicatorHelper.show();
            }

            startupController.setVoice(character.getName(), "SettingDeleteData");
            startupController.speakText("", !isNew);
            broadcastDataDeleted();

        } else {
            ConfirmDialogFragment.newInstance(new DeleteDataTalkDialog(SettingDeleteDataTalk.this).arguments)
                    .show(this.getFragmentManager(), "setting_delete_data");
            setResult(RESULT_CANCELED);
        }
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        finish();
    }

    private void onDialogCancelled(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onReady() {
        // do nothing
    }

    @Override
    public void onPositiveClick(String tag) {
        finish();
    }

    @Override
    public void onNegativeClick(String tag) {
        finish();
    }

    @Override
    public void onNeutralClick(String tag) {

    }

    @Override
    public void onDone() {
        // do nothing
    }

    /**
     * Fills the finished layout's texts. "DAY" in the day string is replaced by dayCount, so a
     * count of 3 shows "3" in its place.
     */
    @Override
    public void onError(String msg) {

        setTextViewText(R.id.setting_delete_data_congratulations, msg);

        if (character != null) {
            setTextViewText(R.id.setting_delete_data_pair, character.getPair().getFirst()
                    + getString(R.string.setting_delete_data_title_sub));
        }

        setTextViewText(R.id.setting_delete_data_date
                , getString(R.string.setting_delete_data_day).replace("DAY", Integer.toString(dayCount)));

    }

    /**
     * Back is ignored. The screen is left only through the thank-you button, the center key, or a
     * dialog.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * RESULT_OK is passed on by SettingDeleteDataActivity to its own caller.
     */
    public void buttonArigatou(View view) {
        // this will be exited withe RESULT_OK
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra means the cocoro data is not deleted.
            deleteCocoro = intent.getBooleanExtra("delCocoro", false);
        }

        startupController = EngineFactory.create(this, this);

        CharacterStore characterRepository = CharacterRepositoryProvider.getInstance(this);
        characterRepository.initialize();

        final ScenarioConfig active = characterRepository.getCurrentCharacter();
        if (active == null) {
            DebugLog.logError("SettingDeleteDataTalk", "onCreate() active character is null.");
            showErrorDialog();
            return;
        }

        String appDataDir = this.getApplicationInfo().dataDir;
        String assetPath = characterRepository.getCharacterPath(active.getName());
        // No separator is added between the character path and the file name, so the character
        // path itself must supply the join. For example, dataDir + "/" + "chars/a/" + "pre.wav".
        String path = appDataDir + "/" + assetPath + active.getPreSound().getName();

        if (!new File(path).exists()) {
            DebugLog.logError("SettingDeleteDataTalk", "onCreate() fail to create pre-sound.");
            showErrorDialog();
            return;
        }
        // Every early return below shows the error dialog before any data is touched.
        byte[] buff;
        FileStorage fileStorage = new FileStorage(SettingDeleteDataTalk.this);

        try {
            buff = fileStorage.readFileBytes(path);
        } catch (IOException e) {
            e.printStackTrace();
            DebugLog.logError("SettingDeleteDataTalk", "onCreate() fail to load the pre-sound.");
            showErrorDialog();
            return;
        }

        // The pre-sound bytes are read into memory here, before the delete task starts.
        CharacterFile preSoundFile = new CharacterFile(active.getPreSound().getName(), buff);
        character = new ScenarioConfig(active.getName(), active.getPair(), preSoundFile,
                active.getSource(), active.getAssetDir());

        this.dayCount = OperatingTimeStore.getTodayDayCount(getApplicationContext());
        // Clamped so the day is at least 1. A stored 0 or -1 shows as day 1.
        if (dayCount < 1) {
            this.dayCount = 1;
        }
        this.isNew = HomesDao.isNearAnyHome(this);

        // Engine start, voice selection and prepare run off the main thread. Deletion starts only
        // after prepare returns.
        Thread settingThread = new Thread() {
            @Override
            public void run() {
                startupController.onStart();
                startupController.setVoice(active.getName(), "SettingDeleteData");
                startupController.prepare(character, "SettingDeleteData");

                // Delete the data once the voice is prepared.
                startDeleteTask();
            }
        };
        settingThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(-1);
        // The engine is released on every pause and stopped on destroy.
        startupController.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        startupController.release();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Outside this edition, keys keep default handling. On it, DPAD center ends with
        // RESULT_OK, the same as the thank-you button.
        if (EditionUtility.isNfpEdition(this.getApplicationContext()) == false) {
            return super.onKeyUp(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            setResult(RESULT_OK);
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }
}
