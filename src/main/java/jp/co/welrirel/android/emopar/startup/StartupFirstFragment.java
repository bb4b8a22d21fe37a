/*
 * Shows the welcome page by inflating its layout as the fragment's view.
 */
package jp.co.welrirel.android.emopar.startup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.welrirel.android.emopar.R;

/**
 * First page of the startup wizard (StartupStartActivity's app.home.StartupPagerAdapter): the welcome.
 */
public class StartupFirstFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False leaves attaching the view to the fragment host, which adds the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_startup_first, container, false);
    }
}
