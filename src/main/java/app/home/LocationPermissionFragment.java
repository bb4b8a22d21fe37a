/*
 * Runs one wizard step that needs device location to be on: it enables the host's Next button from
 * the current location state and prompts the user to switch location on. While the step has focus,
 * a broadcast receiver listens for location mode changes and refreshes Next. The receiver is
 * registered in onFocusEnter and removed in onFocusExit, or in onDestroyView if still registered.
 * The Nfp edition hides the settings button and always enables Next, but validate blocks a forward
 * move while location is off. When location is off, the prompt opens the system location settings
 * in the Lite edition and shows LocationSettingsDialog otherwise.
 */
package app.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.setup.WizardHost;
import app.util.LocationModeUtils;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.util.app.MobileStepper;
import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.SecureSettingsWrapper;

public class LocationPermissionFragment extends Fragment
        implements MobileStepper.StepValidator, MobileStepper.FocusListener {

    /**
     * Runs on the main thread for each broadcast while registered. It only refreshes the Next
     * button for location mode changes and ignores any other action.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LocationManager.MODE_CHANGED_ACTION.equals(action)) {
                updateNextButton();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root view.
        View content = inflater.inflate(R.layout.locationpermission_container, null);
        // The fullscreen flag is set on the host activity's window, so it stays in effect after
        // this fragment is gone unless something clears it.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //  GPS enableボタンをTintする
        Button settings = (Button)content.findViewById(R.id.button_setting);
        if(EditionUtility.isNfpEdition(getActivity())){
            settings.setVisibility(View.GONE);
        }else{
            // ボタンのTintの適用
            for (Drawable d : settings.getCompoundDrawables()) {
                if (d != null) {
                    // Opaque white is drawn over each non-null compound drawable with SRC_ATOP,
                    // which keeps the icon's shape and replaces its colours.
                    d.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                }
            }

            // クリックイベント
            settings.setOnClickListener(view -> onSettingsButtonClick(view));
        }

        // LEでは説明を書き換える
        if (EditionUtility.isLiteEdition(getActivity())) {
            TextView explanation = (TextView)content.findViewById(R.id.text_explanation);
            explanation.setText(R.string.gadget_permission_explanation_lite);
            View link = content.findViewById(R.id.link);
            link.setVisibility(View.GONE);
        }

        return content;
    }

    /**
     * GPS設定の案内のボタンクリックイベント
     * @param v
     */
    private void onSettingsButtonClick(View v) {
        promptLocationSettings();
    }

    /**
     * NextButtonの更新
     */
    public void updateNextButton() {
        // Does nothing unless the activity is a WizardHost, so Next is only driven when the
        // fragment sits inside the wizard.
        FragmentActivity activity = getActivity();
        if (activity instanceof WizardHost) {
            boolean nextEnable = false;
            // In the Nfp edition Next is always enabled here; location is checked instead in
            // validate when moving forward.
            if (EditionUtility.isNfpEdition(getActivity())) {
                nextEnable = true;
            }else{
                nextEnable = LocationModeUtils.isLocationOn(activity);
            }
            ((WizardHost) activity).getControls().setEnableNext(nextEnable);
        }
    }

    /**
     * 位置情報取得の使用OFF環境での GPS enable化の促し
     */
    private void promptLocationSettings() {
        // When location is already on, only a toast is shown and the secure location mode setting
        // is written. Neither the settings screen nor the dialog opens.
        if (LocationModeUtils.isLocationOn(getActivity())) {
            Toast.makeText(getActivity(), R.string.location_services_enabled, Toast.LENGTH_SHORT).show();
            SecureSettingsWrapper.putInt(getActivity(), Settings.Secure.LOCATION_MODE, 3);
            return;
        }

        if (EditionUtility.isLiteEdition(getActivity())) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        // The tag check stops a second dialog from stacking when the prompt runs again while one
        // is showing, for example on repeated Next presses.
        if (fm.findFragmentByTag("GPS_PROMPT_DIALOG") == null) {
            DialogFragment prompt = new LocationSettingsDialog();
            // Not cancelable, so the dialog closes only through its positive button.
            prompt.setCancelable(false);
            prompt.show(fm, "GPS_PROMPT_DIALOG");
        }
    }


    @Override
    public boolean validate(boolean movingForward) {
        //  GPS有効無効判定
        if (movingForward == false) {
            // Moving back never depends on location.
            return true;
        }

        // Only the Nfp edition blocks here. Other editions rely on updateNextButton keeping Next
        // disabled while location is off.
        if (EditionUtility.isNfpEdition(getActivity())
            && LocationModeUtils.isLocationOn(getActivity()) == false) {

            // GSP Off時の促し
            promptLocationSettings();
            return false;
        }
        return true;
    }

    @Override
    public void onFocusExit() {
        // Pairs with the registration in onFocusEnter.
        getActivity().unregisterReceiver(locationReceiver);
    }

    @Override
    public void onFocusEnter() {
        // Next is refreshed first so it reflects the state at the moment focus arrives; the
        // receiver then keeps it current.
        updateNextButton();

        //  location状態の監視開始
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        // RECEIVER_EXPORTED lets the system-sent mode change broadcast reach this receiver on
        // platform versions that require an export flag.
        getActivity().registerReceiver(locationReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * The dialog shown by promptLocationSettings. Its only button writes the secure location mode
     * setting directly.
     */
    public static class LocationSettingsDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.no_location_title);
            builder.setMessage(R.string.no_location_message);

            builder.setPositiveButton(2131887095, (dialog, id) -> {enableLocation(dialog, id);});
            return builder.create();
        }

        /**
         * 位置情報取得の使用OFF環境での GPS enable化
         */
        private void enableLocation(DialogInterface dialog, int id) {
            try {
                // A SecurityException from the write is only printed, and the dialog closes either
                // way. The Next state changes only if a mode change broadcast follows.
                SecureSettingsWrapper.putInt(getActivity(), Settings.Secure.LOCATION_MODE, 3);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onDestroyView() {
        try {
            // Catches the IllegalArgumentException that unregisterReceiver throws for a receiver
            // that is not registered, as after onFocusExit has already removed it.
            getActivity().unregisterReceiver(locationReceiver);
        } catch (IllegalArgumentException ignored) {
            // 未登録
        }
        super.onDestroyView();
    }
}
