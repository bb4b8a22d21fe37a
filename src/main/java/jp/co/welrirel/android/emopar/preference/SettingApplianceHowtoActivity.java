/*
 * Shows a fixed how-to screen for appliance setup inside a fragment; both the complete button and
 * the action bar's home item finish the activity.
 */
package jp.co.welrirel.android.emopar.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.device.AppThemeKt;

import jp.co.welrirel.android.emopar.R;

public class SettingApplianceHowtoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_appliance_howto);

        AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());

        // The fragment and title are only set on first creation. After the activity is recreated,
        // the fragment manager restores the earlier fragment, and the instance created here is not
        // used.
        Fragment howto = new HowtoFragment();
        if (savedInstanceState == null) {
            setTitle(R.string.appliance_howto_title);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.content, howto);
            ft.commit();
        }
    }

    public static class HowtoFragment
        extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflated with no parent, so the layout's root layout parameters are not applied
            // against the container.
            View view = inflater.inflate(R.layout.fragment_setting_appliance_howto, null);
            Button complete = (Button) view.findViewById(R.id.complete_button);
            complete.setOnClickListener(v -> closeActivity(v));
            return view;
        }

        private void closeActivity(View v) {
            getActivity().finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
