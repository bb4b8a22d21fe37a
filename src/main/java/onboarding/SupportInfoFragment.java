package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.welrirel.android.emopar.R;

/**
 * Last page of the health support setup wizard (StartupHealthSupportGuidanceActivity): what the
 * character does with the body data and the steps.
 */
public class SupportInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_health_support_contents, container, false);
        // Only an OnActionListener host (the single description screen) gets the close button.
        if (getActivity() instanceof OnActionListener) {
            View close = view.findViewById(R.id.support_info_close);
            close.setVisibility(View.VISIBLE);
            close.setOnClickListener(v -> ((OnActionListener) getActivity()).onAction());
        }
        return view;
    }

    /** The host that closes the description when the user is done reading. */
    public interface OnActionListener {
        void onAction();
    }
}
