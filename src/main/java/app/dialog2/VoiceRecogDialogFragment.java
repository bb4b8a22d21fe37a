package app.dialog2;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.device.MaterialDialogs;

import jp.co.welrirel.android.emopar.R;

/**
 * Tells which voice recognition engine the notes screen's entry stands for: the one of the "FD"
 * region or the standard one. It only informs.
 */
public class VoiceRecogDialogFragment extends DialogFragment {

    public static VoiceRecogDialogFragment newInstance(boolean fdRegion) {
        VoiceRecogDialogFragment fragment = new VoiceRecogDialogFragment();
        Bundle args = new Bundle(1);
        args.putBoolean("fd", fdRegion);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean fdRegion = requireArguments().getBoolean("fd");
        return MaterialDialogs.createDialogBuilder(requireActivity())
                .setTitle(R.string.setting_current_voicerecog_engine)
                .setMessage(fdRegion ? R.string.voicerecog_engine_fd : R.string.voicerecog_engine_standard)
                .setPositiveButton(R.string.eo_str_ok, null)
                .create();
    }
}
