package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.welrirel.android.emopar.R;

/**
 * Introduction page of the voice trigger (StartupTormeVanActivity): what it does, and a button
 * that closes the page. "KeyFromSetting" in the arguments tells that the settings started it.
 */
public class TormeVanFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tormevan, container, false);
        view.findViewById(R.id.finish_button).setOnClickListener(v -> requireActivity().finish());
        return view;
    }
}
