package jp.co.welrirel.android.emopar.startup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.welrirel.android.emopar.R;

/**
 * Second page of the startup wizard (StartupStartActivity's app.home.StartupPagerAdapter): what the character does.
 */
public class StartupSecondFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_startup_second, container, false);
    }
}
