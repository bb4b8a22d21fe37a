package onboarding;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.welrirel.android.emopar.R;

/**
 * Introduction page of the emo memo (StartupEmoMemoActivity): what the memo does, and a button
 * that ends the page. "KeyFromSetting" in the arguments tells that the settings started it; the
 * button then closes the screen and returns there.
 */
public class FinishButtonFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_finish_button, container, false);
        view.findViewById(R.id.finish_button).setOnClickListener(v -> getActivity().finish());
        return view;
    }
}
