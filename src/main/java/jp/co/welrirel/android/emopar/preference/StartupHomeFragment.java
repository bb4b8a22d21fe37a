package jp.co.welrirel.android.emopar.preference;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.welrirel.android.emopar.R;

/**
 * Home page of the startup wizard (app.home.StartupPagerAdapter): its button opens
 * StartupHomeFragmentActivity, which asks for the location and sets the home.
 */
public class StartupHomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_startup_home, container, false);
        view.findViewById(R.id.button_startup_home).setOnClickListener(
                v -> startActivity(new Intent(getActivity(), StartupHomeFragmentActivity.class)));
        return view;
    }
}
