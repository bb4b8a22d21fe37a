package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.welrirel.android.emopar.R;

/**
 * First page of the health support setup wizard (StartupHealthSupportGuidanceActivity): what
 * health support does.
 */
public class HealthSupportFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_health_support_intro, container, false);
    }
}
