/*
 * Provides the wizard step where the user types the nickname the character uses. Half-width spaces
 * are removed, and the name must be hiragana only. It is stored in the default SharedPreferences,
 * and the saved accent is dropped when the name changes. The accent button saves the name and
 * opens SettingAccentActivity; on an OK result, the wizard host's controls are called after 200
 * ms. Creating the view also starts loader 10, whose Integer result other than -1 shows a message
 * and finishes the activity. On the NFP edition, focus changes put a title into the scroll
 * indicator.
 */
package jp.co.welrirel.android.emopar.startup;

import app.home.StartupProgress;
import app.home.StartupProgressManager;
import app.home.ToastHelper;
import app.setup.WizardHost;
import indicator.ScrollIndicatorHelper;
import app.util.DebugLog;
import app.util.JapaneseText;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.SettingAccentActivity;
import jp.co.welrirel.android.emopar.util.app.MobileStepper;

import jp.co.welrirel.android.systemwrapper.EditionUtility;

/**
 * The loader callbacks are raw, so results arrive as Object and are cast to Integer in
 * onLoadFinished.
 */
public class StartupYourNameFragment extends Fragment
	implements MobileStepper.StepValidator, MobileStepper.FocusListener, LoaderManager.LoaderCallbacks {

	private static final List reservedNames = Arrays.asList("emo", "saquo", "tsubuta");

	private EditText nameInput;
	private Toast toast;
	/**
	 * Keeps onCreateView from starting the loader again while a load is running; onNameLoaded
	 * clears it.
	 */
	private boolean loading = false;

	private boolean isReservedName(String name) {
		return false;
	}

	private void checkAndProceed() {
		String name = removeSpaces(nameInput.getText().toString());

		// After removing spaces, "さ くら" passes as "さくら", while empty text or "Sakura" gets the
		// alert and stops here.
		if (name == null || name.isEmpty() || !JapaneseText.isHiraganaOnly(name)) {
			showToastOnUi(R.string.startup_onboarding_your_nickname_alert_character);
			return;
		}

		// This only warns; the accent screen still opens.
		if (!AeMonLauncher.isUsable(getActivity())) {
			showToastOnUi(R.string.emopar_startup_emo_wont_use_dialog_text);
		}

		Intent intent = new Intent();
		intent.setClass(getActivity(), SettingAccentActivity.class);
		intent.putExtra("key_start", "startup");
		// Request code 1; onActivityResult acts on any RESULT_OK without checking the code.
		startActivityForResult(intent, 1);
	}

	private Window getHostWindow() {
		Activity host = getActivity();
		return host != null ? host.getWindow() : null;
	}

	// --------------------------------------------------------------------------------
	// Adapter for wizard
	// --------------------------------------------------------------------------------


	@Override
	public boolean validate(boolean isMovingForward) {
		if (isMovingForward) {
			// Progress is recorded before the name is checked, so a rejected forward move still
			// marks this step.
			StartupProgressManager.setProgress(requireContext(), StartupProgress.PROGRESS_INPUT_NAME);
		}

		String name = removeSpaces(nameInput.getText().toString());
		// Unlike checkAndProceed, empty text passes here; saveName then stores the default_name
		// string.
		if (name == null || !JapaneseText.isHiraganaOnly(name)) {
			showToastOnUi(R.string.startup_onboarding_your_nickname_alert_character);
			return false;
		}

		saveName();
		return true;
	}

	// --------------------------------------------------------------------------------
	// Focus Tracking
	// --------------------------------------------------------------------------------

	private void onNameFocusChanged(View v, boolean hasFocus) {
		if (!hasFocus) {
			return;
		}

		Window window = getHostWindow();
		if (window == null) {
			return;
		}

		// Slot 0 of the indicator holds this step's prompt.
		ScrollIndicatorHelper handler = ScrollIndicatorHelper.from(window);
		handler.setTextResource(0, R.string.emopar_startup_how_to_call_chara_title);
		handler.apply();
	}

	private void onAccentFocusChanged(View v, boolean hasFocus) {
		if (!hasFocus) {
			return;
		}

		Window window = getHostWindow();
		if (window == null) {
			return;
		}

		ScrollIndicatorHelper handler = ScrollIndicatorHelper.from(window);
		handler.setText(0, "@SK_AUTO_ENTER");
		handler.apply();
	}

	// --------------------------------------------------------------------------------
	// Event
	// --------------------------------------------------------------------------------

	public void onNameLoaded(Loader loader, Integer arg) {
		DebugLog.debugLog("StartupYourNameFragment", "finish loading");
		loading = false;

		// -1 means nothing to report; any other value is passed to ToastHelper and ends the
		// activity.
		if (arg.intValue() != -1) {
			new ToastHelper(requireActivity()).showMessage(arg);
			requireActivity().finish();
		}
	}

	private void saveName() {
		String name = removeSpaces(nameInput.getText().toString());
		// An empty name falls back to default_name, which is also written back into the field
		// below.
		if (name == null || name.isEmpty()) name = getString(R.string.default_name);

		if (isReservedName(name)) {
			return;
		}

		nameInput.setText(name);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String oldValue = pref.getString("preference_your_nickname", "");

		SharedPreferences.Editor edit = pref.edit();
		edit.putString("preference_your_nickname", name);

		// 名前が変わった場合は保存済みのアクセントを消去
		if (!name.equals(oldValue)) {
			edit.remove("preference_your_nickname_accent");
		}

		edit.apply();
	}

	private void showToast(int resId) {
		// Cancelling the previous toast keeps repeated alerts from queueing up.
		if (toast != null) {
			toast.cancel();
		}

		toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
		toast.setText(resId);
		toast.show();
	}

	private String removeSpaces(String text) {
		if (text == null) {
			return null;
		} else {
			// 半角スペースを削除
			return text.replace(" ", "");
		}
	}

	private void showToastOnUi(final int resId) {
		// Must run while the fragment is attached, since getActivity() is dereferenced.
		getActivity().runOnUiThread(() -> showToast(resId));
	}

	public void submitName() {
		// The name is written before checkAndProceed checks it, so text that fails the hiragana
		// check is still stored.
		saveName();
		checkAndProceed();
	}

	private static void enableNext(FragmentActivity activity) {
		// The caller must ensure the activity is a WizardHost; onActivityResult checks this before
		// posting.
		WizardHost host = (WizardHost) activity;
		host.getControls().onBackRequested(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			final FragmentActivity activity = requireActivity();
			if (activity instanceof WizardHost) {
				// The no-argument Handler binds to the current thread's looper, so enableNext runs
				// on this thread after 200 ms.
				new Handler().postDelayed(() -> enableNext(activity), 200);
			}
		}
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Only id 10, the one passed to initLoader, has a loader; other ids get null.
		if (id == 10) {
			return new StartupLoader(getActivity(), null);
		}
		return null;
	}

// --------------------------------------------------------------------------------
// LifeCycle callbacks
// --------------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent ignores the root element's layout_ attributes.
		View v = inflater.inflate(R.layout.fragment_startup_yourname, null);
		boolean isNfp = EditionUtility.isNfpEdition(getActivity());

		// お名前入力のUIの処理
		nameInput = (EditText) v.findViewById(R.id.startup_name_edittext);

		// 保存されているものを指定
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(pref.contains("preference_your_nickname")){
			String name = pref.getString("preference_your_nickname", "");
			// An empty saved nickname leaves the field as the layout defines it.
			if(name.length() != 0){
				nameInput.setText(name);
			}
		}

		if (isNfp) {
			nameInput.setOnFocusChangeListener((v1, hasFocus) -> onNameFocusChanged(v1, hasFocus));
		}

		// アクセント設定ボタン
		Button preview = v.findViewById(R.id.startup_accent_set_button);
		Bundle arguments = getArguments();
		// The button is shown unless arguments exist and set KeyVisibleAccentButton to false.
		boolean accentButtonVisible = arguments == null || arguments.getBoolean("KeyVisibleAccentButton", true);
		if (!accentButtonVisible) {
			preview.setVisibility(View.GONE);
			v.findViewById(R.id.startup_accent_set_label).setVisibility(View.GONE);
		} else {
			if (!isNfp) {
				// ボタンアイコンの色に白色を指定
				for (Drawable drawable : preview.getCompoundDrawables()) {
					if (drawable != null) {
						drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
					}
				}
			}

			if (isNfp) {
				preview.setOnFocusChangeListener((v1, hasFocus) -> onAccentFocusChanged(v1, hasFocus));
			}

			preview.setOnClickListener(view -> onAccentClick(view));
		}

		if (!loading) {
			loading = true;

			DebugLog.debugLog("StartupYourNameFragment", "Start async load");
			LoaderManager.getInstance(this).initLoader(10, null, this);
		}

		return v;
	}

	private void onAccentClick(View v) {
		submitName();
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The loader's result is expected to be an Integer; anything else throws
		// ClassCastException.
		onNameLoaded(loader, (Integer) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public void onFocusExit() {
		// On NFP, leaving the step blanks and disables indicator slot 0; onFocusEnter restores the
		// title.
		if (EditionUtility.isNfpEdition(getActivity())) {
			ScrollIndicatorHelper handler = ScrollIndicatorHelper.from(getActivity().getWindow());
			handler.setText(0, "");
			handler.setEnabled(0, false);
			handler.apply();
		}
	}

	@Override
	public void onFocusEnter() {
		if (EditionUtility.isNfpEdition(getActivity())) {
			ScrollIndicatorHelper handler = ScrollIndicatorHelper.from(getActivity().getWindow());
			handler.setText(0, getString(R.string.emopar_startup_how_to_call_chara_title));
			handler.setEnabled(0,true );
			handler.apply();
		}
	}
}
