/*
 * Runs the accent step of the startup flow. As the user picks and confirms a home country, it
 * speaks a character line through StartupSpeakTts. onFocusEnter starts TtsDataLoader at most once
 * at a time, and a non-cancelable progress dialog is shown while modules are extracted.
 * finishLoading closes that dialog and calls loadNickname again when the result is -1. Each spoken
 * line runs on a new thread, and a status of 1, 2 or -1 from the engine ends the step through
 * mCallback.onDone(). onPause shuts the engine down, and once initStartup has run, each onResume
 * builds a new engine and completes the step.
 */
package jp.co.welrirel.android.emopar.startup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.home.AppPreferenceHolder;
import settings.AppPreferences;
import app.settings.NicknameFragment;
import app.util.DebugLog;

import indicator.ScrollIndicatorHelper;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.systemwrapper.DeviceCapability;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class StartupAccentFragment extends NicknameFragment implements LoaderManager.LoaderCallbacks<Integer> {

    private static final String LOG_TAG = "StartupAccentFragment";

    /**
     * Built lazily by ensureEngine or anew by createEngine, and nulled by releaseStartup. Speak
     * threads check it for null because onPause can clear it while they run.
     */
    private StartupSpeakTts ttsEngine;
    /**
     * Only the most recent speak thread is kept, because each start overwrites this reference;
     * releaseStartup interrupts just that one.
     */
    private Thread speakThread;

    /**
     * loading keeps onFocusEnter from starting the loader twice. pendingResume makes onResume rebuild
     * the engine and complete the step. ttsLoadFinished is true while the progress dialog is
     * showing.
     */
    private boolean loading = false;
    private boolean pendingResume = false;
    private boolean ttsLoadFinished = false;
    /**
     * onFocusEnter replaces this with the stored StartupCharId, which may be null. getVoiceText then
     * uses index 0.
     */
    private String charId = "emo";

    // speak state listener
    private StartupSpeakTts.StatusListener speakStateListener = (int status) -> onSpeakStateChanged(status);

    public StartupAccentFragment() {
        ttsEngine = null;
    }

    /**
     * Interrupting the thread alone does not stop the engine, so stopSpeech and shutdown follow.
     * The engine is shut down and cleared even if no speak thread was ever started.
     */
    private void releaseStartup() {
        if (speakThread != null) {
            speakThread.interrupt();
        }
        if (ttsEngine != null) {
            ttsEngine.stopSpeech();
            ttsEngine.shutdown();
            ttsEngine = null;
        }
    }

    /**
     * Does nothing unless showProgressDialog set the flag. The flag is cleared only when the
     * tagged dialog is actually found, so a later call can still dismiss it.
     */
    private void dismissProgressDialog() {
        if (!ttsLoadFinished) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        if (fm != null) {
            DialogFragment dialog = (StartupTutorialFragment.ProgressDialogFragment) fm.findFragmentByTag("progressDialogTag");
            DebugLog.debugLog(LOG_TAG, "dismissLoadProgressDialog " + dialog);
            if (dialog != null) {
                // Allowing state loss lets the dismiss go through even when loading finishes after
                // the fragment's state has been saved.
                dialog.dismissAllowingStateLoss();
                ttsLoadFinished = false;
            }
        }
    }

    private void ensureEngine(Context context) {
        if (ttsEngine != null) {
            return;
        }
        createEngine(context);
    }

    /**
     * Always builds a new engine and drops any reference already held, unlike ensureEngine, which
     * keeps an existing one.
     */
    private void createEngine(Context context) {
        ttsEngine = new StartupSpeakTts(context, speakStateListener, DeviceCapability.getCapabilityLevel(context));
        AppPreferences instance = AppPreferences.getInstance();
        // Missing preferences fall back to the Female engine, with 95 for both rate and pitch.
        String engineName = instance.getString("StartupTtsEngine");
        int ttsSpeed = instance.getInt("StartupTtsSpeed", 95);
        int ttsPitch = instance.getInt("StartupTtsPitch", 95);
        if (engineName == null) {
            engineName = "Female";
        }
        ttsEngine.setEngine(engineName);
        ttsEngine.setEmotion("happiness");
        ttsEngine.setRateAndPitch(ttsSpeed, ttsPitch);
    }

    /**
     * Any other status is only logged, so the step stays open until one of these three arrives.
     */
    private void onSpeakStateChanged(int status) {
        DebugLog.debugLog(LOG_TAG, "onSpeakStateChanged : " + status);
        if (status == 1
                || status == 2
                || status == -1) {
            mCallback.onDone();
        }
    }

    /**
     * TtsDataLoader reports state 0 only just before it starts extracting, so the dialog appears
     * only when extraction is needed.
     */
    private void onEngineStateChanged(int state) {
        DebugLog.debugLog(LOG_TAG, "onStateChanged : " + state);
        if (state == 0) {
            showProgressDialog();
        }
    }

    /**
     * Two guards keep the dialog single: the flag, and a lookup of the tag in the child fragment
     * manager, which also finds a dialog that exists while the flag is false.
     */
    private void showProgressDialog() {
        if (ttsLoadFinished) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        if (fm != null) {
            // check last fragment
            Fragment fragment = fm.findFragmentByTag("progressDialogTag");
            if (fragment != null) {
                DebugLog.debugLog(LOG_TAG, "showLoadProgressDialog Fragment not found");
                return;
            }
            DialogFragment progressDialog = StartupTutorialFragment.ProgressDialogFragment.newInstance(getString(R.string.emo_loading));
            // The dialog is not cancelable, so only dismissProgressDialog can close it.
            progressDialog.setCancelable(false);
            progressDialog.show(fm, "progressDialogTag");
            ttsLoadFinished = true;
            DebugLog.debugLog(LOG_TAG, "showLoadProgressDialog" + progressDialog);
        }
    }

    /**
     * Returns true to let navigation go on when already locked or when speech is not allowed.
     * Otherwise it returns false while the closing line is spoken, and onSpeakStateChanged
     * completes the step. If mRequestedDecide is set, nothing is spoken.
     */
    @Override
    protected boolean proceedToConfirm() {
        if (mFixed) {
            return true;
        }
        if (!mRequestedDecide) {
            mFixed = true;
            FragmentActivity activity = getActivity();
            if (!VoiceEngine.isSpeechAllowed(activity)) {
                return true;
            }
            setNavEnabled(false);
            // On the Nfp edition, scroll indicator 1 is disabled before the closing line is
            // spoken.
            if (EditionUtility.isNfpEdition(getActivity())) {
                ScrollIndicatorHelper scrollIndicatorHelper = ScrollIndicatorHelper.obtain(getActivity().getWindow());
                scrollIndicatorHelper.setEnabled(1, false);
                scrollIndicatorHelper.apply();
            }
            // The choice is stored before speaking, so it is kept even if the speech never
            // finishes.
            AppPreferenceHolder.getInstance().setHomeCountry(mCandidates.get(mSelectedIndex).mText);
            ensureEngine(activity);
            // The thread reads mSelectedIndex when it runs, so the index must be set before start.
            speakThread = new Thread() {
                @Override
                public void run() {
                    String speakText = StartupStartActivity.getVoiceText(requireContext().getResources(),
                            R.array.accent_speak_gotoend, charId, mCandidates.get(mSelectedIndex).mText);
                    if (ttsEngine != null) {
                        ttsEngine.startSpeak(speakText, true);
                    }
                }
            };
            speakThread.start();
        }
        return false;
    }

    @Override
    protected void onOptionClicked(View view) {
        FragmentActivity activity = getActivity();
        if (!VoiceEngine.isSpeechAllowed(activity)) {
            if (!mFixed) {
                mSelectedIndex = selectOption(view);
                showSaveError();
            }
        } else if (!mFixed) {
            // mRequestedDecide makes the next proceedToConfirm return false without speaking again.
            mRequestedDecide = true;
            mSelectedIndex = selectOption(view);
            setNavEnabled(false);
            AppPreferenceHolder.getInstance().setHomeCountry(mCandidates.get(mSelectedIndex).mText);
            ensureEngine(activity);
            speakThread = new Thread() {
                @Override
                public void run() {
                    String speakText = StartupStartActivity.getVoiceText(requireContext().getResources(),
                            R.array.accent_speak_confirm, charId, mCandidates.get(mSelectedIndex).mText);
                    if (ttsEngine != null) {
                        ttsEngine.startSpeak(speakText, true);
                    }
                }
            };
            speakThread.start();
        }
    }

    @Override
    protected void initStartup() {
        FragmentActivity activity = getActivity();
        if (VoiceEngine.isSpeechAllowed(activity)) {
            setNavEnabled(false);
            if (mResumed) {
                AppPreferenceHolder.getInstance().setHomeCountry(mCandidates.get(mSelectedIndex).mText);
                ensureEngine(activity);
                speakThread = new Thread() {
                    @Override
                    public void run() {
                        String speakText = StartupStartActivity.getVoiceText(requireContext().getResources(),
                                R.array.accent_speak_start, charId, mCandidates.get(mSelectedIndex).mText);
                        if (ttsEngine != null) {
                            ttsEngine.startSpeak(speakText, true);
                        }
                    }
                };
                speakThread.start();
            } else {
                mCallback.onDone();
            }
        }
        // Set in every case, including when speech is not allowed, so every later onResume
        // completes the step.
        pendingResume = true;
    }

    @Override
    public void onFocusEnter() {
        DebugLog.debugLog(LOG_TAG, "onFocusIn");
        mFixed = false;
        charId = AppPreferences.getInstance().getString("StartupCharId");
        if (!loading) {
            loading = true;
            DebugLog.debugLog(LOG_TAG, "Start async load");
            LoaderManager manager = getLoaderManager();
            // If a loader with id 10 already exists, initLoader reuses it and delivers its result,
            // so the extraction does not run again.
            manager.initLoader(10, null, this);
        }
    }

    @Override
    public Loader<Integer> onCreateLoader(int id, Bundle args) {
        // Only id 10 is handled; any other id gets null.
        if (id == 10) {
            StartupLoader.StateListener listener = state -> onEngineStateChanged(state);
            return new TtsDataLoader(getActivity(), listener);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // loadNickname runs on every view creation, and again in finishLoading when the loader
        // returns -1.
        loadNickname();
        return v;
    }

    @Override
    public void onLoadFinished(Loader<Integer> loader, Integer data) {
        finishLoading(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Integer> loader) {
    }

    @Override
    public void onPause() {
        DebugLog.debugLog(LOG_TAG, "onPause");
        super.onPause();
        // The engine is shut down and nulled here, so speech never continues after pause and
        // onResume has to build a new one.
        releaseStartup();
    }

    @Override
    public void onResume() {
        DebugLog.debugLog(LOG_TAG, "onResume");
        super.onResume();
        // True only after initStartup. From then on, each resume builds a fresh engine and calls
        // onDone again.
        if (pendingResume) {
            createEngine(getActivity());
            mCallback.onDone();
        }
    }

    /**
     * TtsDataLoader returns -1 when nothing needed extracting or extraction ended in status 0, 1,
     * 4 or 5. Results 0, 1 and 2 only close the dialog.
     */
    public void finishLoading(Loader<Integer> loader, Integer result) {
        DebugLog.debugLog(LOG_TAG, "finish loading");
        loading = false;
        dismissProgressDialog();
        if (result == -1) {
            loadNickname();
        }
    }
}
