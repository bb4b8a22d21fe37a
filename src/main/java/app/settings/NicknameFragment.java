/*
 * Runs a setup step where the user picks how their nickname is accented, hearing each choice
 * spoken by the current character. On focus entry the stored nickname becomes up to four
 * PhoneticCandidate readings, each shown as a radio option view, and a VoiceEngine is started
 * whose readiness uiHandler's message 1 turns into the opening line. Clicking an option speaks it
 * for confirmation; proceedToConfirm speaks the final line, and mCallback.onReady then either
 * unlocks the options or, once mFixed is set, calls the wizard's onBackRequested. On focus exit
 * the chosen candidate's text is saved under preference_your_nickname_accent.
 */
package app.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import indicator.ScrollIndicatorHelper;

import java.util.ArrayList;
import java.util.Arrays;

import app.character.ScenarioConfig;
import app.home.AppPreferenceHolder;
import app.setup.WizardHost;
import app.util.JapaneseText;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.startup.EngineFactory;
import jp.co.welrirel.android.emopar.startup.VoiceEngine;
import jp.co.welrirel.android.emopar.util.app.MobileStepper;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class NicknameFragment extends Fragment implements MobileStepper.StepValidator, MobileStepper.FocusListener {
    // Characters skipped when counting and placing the accent mark
    private static final char[] SMALL_KANA = {12449, 12451, 12453, 12455, 12457, 12483, 12515, 12517, 12519, 12526, 12533, 12534, 12531, 12540, 12353, 12355, 12357, 12359, 12361, 12387, 12419, 12421, 12423, 12430, 12435};

    /**
     * Created anew by each initStartup and released on pause or focus exit; null until the first
     * focus entry.
     */
    protected VoiceEngine mStartupHelper;
    private ScenarioConfig mCharacterScenario;
    protected String mNickname;
    protected TextView mPreviewView;
    /**
     * Parallel to mCandidates: option view i shows candidate i, so loadNickname rebuilds both
     * lists together.
     */
    protected ArrayList<View> mOptionViews = new ArrayList<>();
    protected ArrayList<PhoneticCandidate> mCandidates = new ArrayList<>();
    protected int mSelectedIndex;
    protected boolean mResumed;
    /**
     * Set by proceedToConfirm once the reading is chosen; while true, option clicks are ignored
     * and onReady hands control back to the wizard. Cleared on each focus entry.
     */
    protected boolean mFixed = false;
    /**
     * True while the confirmation line for a clicked option is playing; proceedToConfirm will not
     * fix the reading until onReady clears it.
     */
    protected boolean mRequestedDecide = false;
    protected VoiceEngine.Listener mCallback = new VoiceEngine.Listener() {
        @Override
        public void onReady() {
            // After the final line the wizard is notified through a post, and the options stay
            // locked.
            if (NicknameFragment.this.mFixed) {
                FragmentActivity activity = NicknameFragment.this.requireActivity();
                if (activity instanceof WizardHost) {
                    NicknameFragment.this.uiHandler.post(() -> notifyWizard(activity));
                }
                return;
            }
            // Any other finished utterance ends the pending confirmation and unlocks the options
            // and the Next button.
            NicknameFragment.this.mRequestedDecide = false;
            NicknameFragment.this.setNavEnabled(true);
        }

        private static void notifyWizard(FragmentActivity fragmentActivity) {
            ((WizardHost) fragmentActivity).getControls().onBackRequested(true);
        }

        @Override
        public void onError(String errorMessage) {
        }

        @Override
        public void onDone() {
        }
    };
    /**
     * The no-argument Handler constructor binds it to the looper of the thread that creates the
     * fragment; message 1 is sent by initStartup once the engine is available or started.
     */
    protected final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Context context = NicknameFragment.this.getActivity() == null ? null : NicknameFragment.this.getActivity().getApplicationContext();
                if (context != null && NicknameFragment.this.mCharacterScenario != null) {
                    NicknameFragment.this.mStartupHelper.setVoice(NicknameFragment.this.mCharacterScenario.getName(), "StartupYourName");
                    NicknameFragment.this.mStartupHelper.setVoice(NicknameFragment.this.mCharacterScenario.getName(), "StartupAccentConfirm");
                    NicknameFragment.this.mStartupHelper.setVoice(NicknameFragment.this.mCharacterScenario.getName(), "StartupAccentFix");
                    if (VoiceEngine.isSpeechAllowed(context) && NicknameFragment.this.mCharacterScenario != null) {
                        NicknameFragment.this.setNavEnabled(false);
                        AppPreferenceHolder.getInstance().setHomeCountry(NicknameFragment.this.mNickname);
                        NicknameFragment.this.mStartupHelper.setVoice(NicknameFragment.this.mCharacterScenario.getName(), "StartupYourName");
                        // While paused nothing is spoken; calling onReady directly unlocks the
                        // options as if the line had finished.
                        if (NicknameFragment.this.mResumed) {
                            NicknameFragment.this.mStartupHelper.prepareAndSpeak(NicknameFragment.this.mCharacterScenario, "StartupYourName", NicknameFragment.this.getString(R.string.init_mic));
                        } else {
                            NicknameFragment.this.mCallback.onReady();
                        }
                    }
                }
            }
        }
    };
    protected LinearLayout mOptions;
    private static Toast sToast;

    /**
     * Always adds the plain reading as kind 0, then accented readings by mora count, where a mora
     * is any character outside SMALL_KANA: kind 1 marks from index 1, kind 2 near the middle, kind
     * 3 at the end. A three-character name with none of those characters gives X^YZ, XY^Z and
     * XYZ^; two morae give kinds 0, 1 and 3; one mora gives kind 0 only.
     */
    protected void addCandidates(String katakana, String original) {
        this.mCandidates.add(new PhoneticCandidate(katakana, original, 0, 0));
        int moraCount = katakana.length() - countSmallKana(katakana);
        if (moraCount > 1) {
            this.mCandidates.add(new PhoneticCandidate(katakana, original,  1, 1));
            if (moraCount >= 3) {
                this.mCandidates.add(new PhoneticCandidate(katakana, original, 2, findSplitIndex(katakana, moraCount)));
            }
            if (moraCount >= 2) {
                this.mCandidates.add(new PhoneticCandidate(katakana, original, 3, katakana.length()));
            }
        }
    }

    private static void setNextEnabled(FragmentActivity fragmentActivity, boolean enabled) {
        ((WizardHost) fragmentActivity).getControls().setEnableNext(enabled);
    }

    /**
     * Returns the index just after the ceil(totalMora / 2)-th character not in SMALL_KANA, or 0 if
     * there are fewer such characters; with totalMora 5 the target is 3, so a five-character name
     * with no skipped characters splits at 3.
     */
    private int findSplitIndex(String nickname, int totalMora) {
        int targetMora = (totalMora + 1) / 2;
        // Sorts the shared array in place before searching, since binarySearch needs sorted input.
        Arrays.sort(SMALL_KANA);
        int splitPoint = 0;
        int moraCount = 0;
        for (int i = 0; i < nickname.length(); i++) {
            char ch = nickname.charAt(i);
            if (Arrays.binarySearch(SMALL_KANA, ch) < 0 && targetMora == (moraCount = moraCount + 1)) {
                splitPoint = i + 1;
                break;
            }
        }
        return splitPoint;
    }

    private void showNickname(String text) {
        this.mPreviewView.setText(text);
    }

    /**
     * One spoken reading: mType is the kind 0 to 3, and mText is either the plain text or VTML
     * phoneme markup carrying the reading with a caret accent mark.
     */
    public static class PhoneticCandidate {
        public String mText;
        public int mType;

        PhoneticCandidate(String text, String original, int kind, int startIndex) {
            this.mType = kind;
            if (kind == 0) {
                this.mText = text;
            } else {
                // The ph value is the marked reading plus the [名] suffix, while the element body
                // keeps the unmarked text.
                this.mText = "<vtml_phoneme alphabet=\"x-pentax\" ph=\"" + insertAccentMark(text, startIndex) + "[名]\">" + text + "</vtml_phoneme>";
            }
        }

        /**
         * Moves the mark right past any SMALL_KANA characters so it never sits directly before
         * one; an offset at or past the end makes charAt throw, which leaves the mark appended at
         * the end.
         */
        private String insertAccentMark(String nickname, int phonemeOffset) {
            int splitPoint = phonemeOffset;
            Arrays.sort(NicknameFragment.SMALL_KANA);
            try {
                while (true) {
                    char ch = nickname.charAt(splitPoint);
                    if (Arrays.binarySearch(NicknameFragment.SMALL_KANA, ch) < 0) {
                        break;
                    }
                    splitPoint++;
                }
            } catch (IndexOutOfBoundsException unused) {
                // reached the end of the name
            }
            return nickname.substring(0, splitPoint) + "^" + nickname.substring(splitPoint);
        }
    }

    /**
     * When the engine is not yet available, its onStart runs on a new thread behind a
     * non-cancelable progress dialog before message 1 is sent; otherwise message 1 is sent at
     * once.
     */
    protected void initStartup() {
        this.mStartupHelper = EngineFactory.create(getActivity().getApplicationContext(), this.mCallback);
        if (this.mStartupHelper.isAvailable()) {
            this.uiHandler.sendEmptyMessage(1);
            return;
        }
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.startup_nfp));
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                NicknameFragment.this.mStartupHelper.onStart();
                progressDialog.dismiss();
                NicknameFragment.this.uiHandler.sendEmptyMessage(1);
            }
        }.start();
    }

    /**
     * While speech is not allowed a click only moves the selection and shows a toast. Otherwise it
     * locks the options, passes the candidate's text to setHomeCountry and speaks
     * StartupAccentConfirm, after which onReady unlocks them. Clicks after the reading is fixed
     * are ignored.
     */
    protected void onOptionClicked(View selectedOption) {
        Context context = getActivity();
        if (!VoiceEngine.isSpeechAllowed(context)) {
            if (!this.mFixed) {
                this.mSelectedIndex = selectOption(selectedOption);
                showSaveError();
            }
        } else if (!this.mFixed) {
            this.mRequestedDecide = true;
            this.mSelectedIndex = selectOption(selectedOption);
            setNavEnabled(false);
            PhoneticCandidate selected = this.mCandidates.get(this.mSelectedIndex);
            AppPreferenceHolder.getInstance().setHomeCountry(selected.mText);
            this.mStartupHelper.prepareAndSpeak(this.mCharacterScenario, "StartupAccentConfirm", getString(R.string.init_mic));
        }
    }

    /**
     * Cancels the previous toast held in the static field so a new message replaces it; duration 0
     * is Toast.LENGTH_SHORT.
     */
    private void showToast(String message) {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(getActivity(), message, 0);
        sToast.show();
    }

    protected void showSaveError() {
        String message = getString(R.string.init_mic);
        this.uiHandler.post(() -> this.showToast(message));
    }

    /**
     * Defers the change to uiHandler's thread; besides Next it toggles every option view.
     */
    protected void setNavEnabled(boolean nextEnabled) {
        this.uiHandler.post(() -> this.setOptionsEnabled(nextEnabled));
    }

    private void setOptionsEnabled(boolean enabled) {
        // A posted change can run after the fragment is detached, when getContext would return
        // null.
        if (!isAdded()) {
            return;
        }
        int color = getContext().getColor(2131099834);
        if (!enabled) {
            color = getContext().getColor(2131099833);
        }
        for (View optionView : this.mOptionViews) {
            optionView.setEnabled(enabled);
            ((TextView) optionView.findViewById(R.id.text)).setTextColor(color);
        }
        if (EditionUtility.isNfpEdition(getActivity().getApplicationContext())) {
            ScrollIndicatorHelper scrollIndicatorHelper = ScrollIndicatorHelper.obtain(getActivity().getWindow());
            scrollIndicatorHelper.setEnabled(0, enabled);
            scrollIndicatorHelper.apply();
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof WizardHost) {
            this.uiHandler.post(() -> setNextEnabled(activity, enabled));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_nickname_confirm, null);
        this.mPreviewView = (TextView) view.findViewById(R.id.confirm);
        this.mOptions = (LinearLayout) view.findViewById(R.id.options);
        Bundle bundle = getArguments();
        // Hides the first description line when the fragment was opened with key_start set to
        // setting.
        if (bundle != null && "setting".equals(bundle.getString("key_start"))) {
            view.findViewById(R.id.description_1).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mResumed = false;
        // Only initStartup creates another engine, and it runs from focus entry, not from
        // onResume.
        releaseStartup();
    }

    private void releaseStartup() {
        if (this.mStartupHelper != null) {
            this.mStartupHelper.release();
            this.mStartupHelper.stop();
        }
    }

    /**
     * Rebuilds the whole step: reads the nickname with default_user as fallback, converts hiragana
     * to katakana for the candidates, recreates one option view per candidate, selects option 0
     * and starts a new engine. Earlier candidates and views are discarded first.
     */
    protected void loadNickname() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String nickname = prefs.getString("preference_your_nickname", getString(R.string.default_user));
        this.mNickname = JapaneseText.toKatakanaIfHiragana(nickname);
        this.uiHandler.post(() -> showNickname(nickname));
        this.mCandidates.clear();
        addCandidates(this.mNickname, nickname);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mOptions.removeAllViews();
        this.mOptionViews.clear();
        for (int i = 0; i < this.mCandidates.size(); i++) {
            PhoneticCandidate candidate = this.mCandidates.get(i);
            View optionView = inflater.inflate(R.layout.setup_country_option, null);
            TextView optionText = (TextView) optionView.findViewById(R.id.text);
            String textValue = (String) getText(R.string.nickname_option_base);
            // Options after the first take a second string resource followed by their index, 1 to
            // 3.
            if (i > 0) {
                textValue = (String) getText(2131887988) + i;
            }
            optionText.setText(textValue);
            this.mOptionViews.add(optionView);
            optionView.setOnClickListener(v -> onOptionClicked(optionView));
            ImageView iconView = (ImageView) optionView.findViewById(R.id.image);
            // Kind 1 uses accent_block, kind 2 accent_block3 and kind 3 accent_block2; kind 0
            // keeps the layout's default background.
            if (candidate.mType == 1) {
                iconView.setBackgroundResource(R.drawable.accent_block);
            } else if (candidate.mType == 2) {
                iconView.setBackgroundResource(R.drawable.accent_block3);
            } else if (candidate.mType == 3) {
                iconView.setBackgroundResource(R.drawable.accent_block2);
            }
            this.mOptions.addView(optionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        this.mSelectedIndex = 0;
        checkOption(0);
        if (EditionUtility.isNfpEdition(getActivity())) {
            ScrollIndicatorHelper scrollIndicatorHelper = ScrollIndicatorHelper.obtain(getActivity().getWindow());
            scrollIndicatorHelper.setText(0, R.string.setup_acsent_confirm);
            scrollIndicatorHelper.setEnabled(0, true);
            scrollIndicatorHelper.apply();
        }
        initStartup();
    }

    protected void checkOption(int checkedIndex) {
        for (int i = 0; i < this.mOptionViews.size(); i++) {
            RadioButton checkbox = (RadioButton) this.mOptionViews.get(i).findViewById(R.id.checkbox);
            if (i == checkedIndex) {
                checkbox.setChecked(true);
            } else {
                checkbox.setChecked(false);
            }
        }
    }

    /**
     * Checks only the clicked view's radio button and returns its index, or 0 when the view is not
     * in mOptionViews.
     */
    protected int selectOption(View selectedOption) {
        int optionIndex = 0;
        for (int i = 0; i < this.mOptionViews.size(); i++) {
            RadioButton checkbox = (RadioButton) this.mOptionViews.get(i).findViewById(R.id.checkbox);
            if (this.mOptionViews.get(i).equals(selectedOption)) {
                checkbox.setChecked(true);
                optionIndex = i;
            } else {
                checkbox.setChecked(false);
            }
        }
        return optionIndex;
    }

    /**
     * Stops the engine, saves the selected candidate's mText, which is VTML markup for kinds 1 to
     * 3, and clears the options and indicator until onFocusEnter rebuilds them.
     */
    @Override
    public void onFocusExit() {
        releaseStartup();
        Context context = getActivity().getApplicationContext();
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putString("preference_your_nickname_accent", this.mCandidates.get(this.mSelectedIndex).mText).apply();
        }
        this.mOptions.removeAllViews();
        if (context != null && EditionUtility.isNfpEdition(context)) {
            ScrollIndicatorHelper scrollIndicatorHelper = ScrollIndicatorHelper.obtain(getActivity().getWindow());
            scrollIndicatorHelper.setText(0, "");
            scrollIndicatorHelper.setEnabled(0, false);
            scrollIndicatorHelper.apply();
        }
    }

    /**
     * Resets mFixed so the step can be redone, and loads the current character before loadNickname
     * needs it.
     */
    @Override
    public void onFocusEnter() {
        this.mFixed = false;
        this.mCharacterScenario = CharacterRepositoryProvider.getInstance(getActivity()).getCurrentCharacter();
        loadNickname();
    }

    /**
     * A hardware key goes through proceedToConfirm. Otherwise the step passes while unfixed; once
     * fixed it returns false and, outside the Nfp edition, finishes the activity.
     */
    @Override
    public boolean validate(boolean byHardwareKey) {
        if (byHardwareKey) {
            return proceedToConfirm();
        }
        if (this.mFixed) {
            if (!EditionUtility.isNfpEdition(getActivity())) {
                getActivity().finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true when already fixed, or when speech is not allowed, in which case it fixes
     * silently. Otherwise, unless a confirmation line is still playing, it fixes the choice, locks
     * the controls, speaks StartupAccentFix and returns false; onReady then calls the wizard's
     * onBackRequested.
     */
    protected boolean proceedToConfirm() {
        if (this.mFixed) {
            return true;
        }
        if (!this.mRequestedDecide) {
            this.mFixed = true;
            if (!VoiceEngine.isSpeechAllowed(getActivity())) {
                return true;
            }
            setNavEnabled(false);
            if (EditionUtility.isNfpEdition(getActivity())) {
                ScrollIndicatorHelper scrollIndicatorHelper = ScrollIndicatorHelper.obtain(getActivity().getWindow());
                scrollIndicatorHelper.setEnabled(1, false);
                scrollIndicatorHelper.apply();
            }
            AppPreferenceHolder.getInstance().setHomeCountry(this.mCandidates.get(this.mSelectedIndex).mText);
            this.mStartupHelper.prepareAndSpeak(this.mCharacterScenario, "StartupAccentFix", getString(R.string.init_mic));
        }
        return false;
    }

    /**
     * Counts characters found in SMALL_KANA; addCandidates subtracts this from the length to get
     * the mora count.
     */
    public static int countSmallKana(String nickname) {
        Arrays.sort(SMALL_KANA);
        int count = 0;
        for (int i = 0; i < nickname.length(); i++) {
            char ch = nickname.charAt(i);
            if (Arrays.binarySearch(SMALL_KANA, ch) >= 0) {
                count++;
            }
        }
        return count;
    }
}
