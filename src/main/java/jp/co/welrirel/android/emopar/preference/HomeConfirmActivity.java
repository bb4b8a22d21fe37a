/*
 * Hosts a HomeFragment so the user can confirm a home or work location, in a mode chosen by the
 * integer "type" extra (default 1) and seeded with the "location" extra. The set action, either
 * the center button or, on the NFP edition, scroll indicator slot 2 and the F2 key, validates the
 * fragment. For type 1 with active rail routes, it then asks through ConfirmDialogFragment whether
 * to open rail route setup. The left action records a home or work choice, and onPostCreate
 * enables it only after the fragment reports the matching landmark. onResume leaves for the deck
 * screen whenever fine location permission is missing.
 */
package jp.co.welrirel.android.emopar.preference;

import app.db.RailRouteDao;

import app.device.AppThemeKt;
import app.device.MaterialDialogs;
import app.device.PermissionUtils;

import indicator.ScrollIndicatorHelper;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.deck2.DeckActivity2;
import jp.co.welrirel.android.emopar.preference.railroute.RailRouteSettingActivity;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class HomeConfirmActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Only fine location is checked in onResume. Without it, the screen removes its fragment and
     * goes to the deck screen.
     */
    private static final String[] locationPermissions = new String[]{
        "android.permission.ACCESS_FINE_LOCATION"
    };
    private final String TAG = "HomeConfirmActivity";
    /**
     * Set only when onCreate runs without saved state, so after a recreation it stays null. Each
     * method that uses it checks for null and then skips the fragment calls.
     */
    private HomeFragment fHomeFragment = null;
    /**
     * Only 1 triggers the rail-route question in onClick. Only 2 and 3 show the left button, and
     * only 3 makes that button record a work choice.
     */
    private int fType;

    /**
     * Records the fragment's choice as home and shows a toast. The activity finishes even when the
     * fragment is null, in which case nothing is recorded.
     */
    private void onConfirmed() {
        if (fHomeFragment != null) {
            fHomeFragment.recordHomeChoice();
            android.widget.Toast.makeText(getBaseContext(),
                R.string.message_changed_home, android.widget.Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Same flow as onConfirmed, but records the choice as work and shows the work toast.
     */
    private void onRejected() {
        if (fHomeFragment != null) {
            fHomeFragment.recordWorkChoice();
            android.widget.Toast.makeText(getBaseContext(),
                R.string.message_changed_work, android.widget.Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * CLEAR_TOP drops any activities above an existing DeckActivity2 in the task. This screen then
     * finishes so it does not remain behind the deck.
     */
    private void openDeckScreen() {
        Intent intent = new Intent();
        intent.setClass(this, DeckActivity2.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Callback passed to ConfirmDialogFragment. A yes answer also opens rail route setting, and
     * either answer finishes this screen.
     */
    private void openRailRouteIf(boolean regist) {
        if (regist) {
            Intent intent = new Intent(
                    getApplicationContext(), RailRouteSettingActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_confirm_activity);
        setTitle(R.string.label_setting_pref_of_home);

        // Values other than 2 and 3 keep the home title set just above and hide the left button.
        fType = getIntent().getIntExtra("type", 1);
        if (fType == 2) {
            setTitle(2131887386);
        } else if (fType == 3) {
            setTitle(R.string.label_pref_work);
        }
        Location location = getIntent().getParcelableExtra("location");

        // The fragment is added only on first creation because the fragment manager restores the
        // earlier one itself; adding it again would stack a duplicate under the same tag.
        if (savedInstanceState == null) {
            fHomeFragment = new HomeFragment();
            Bundle args = new Bundle();
            args.putInt("type", fType);
            args.putParcelable("FragmentLocation", location);
            fHomeFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, fHomeFragment, "HomeFragment");
            transaction.commit();
        }

        AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());

        Button leftButton = (Button)findViewById(R.id.leftButton);
        Button centerButton = (Button)findViewById(R.id.centerButton);

        // NFP用に表示をここでチューニング
        if (EditionUtility.isNfpEdition(getApplicationContext())) {
            leftButton.setVisibility(View.GONE);
            centerButton.setVisibility(View.GONE);

            // NFPの中央ボタンで"設定"を実行可能に
            final ScrollIndicatorHelper sih = ScrollIndicatorHelper.create(getWindow());
            // Slot 1 starts empty and disabled. onPostCreate relabels and enables it for type 3
            // when the fragment uses the default landmark.
            sih.setLabel(1, "");
            sih.setEnabled(1, false);
            sih.setResource(2, R.string.pref_set);
            sih.setEnabled(2, true);
            sih.setEnabled(3, false);
            sih.setEnabled(4, false);
            sih.apply();
        } else {
            // The button starts disabled and is enabled in onPostCreate once the fragment reports
            // the landmark that fits the mode.
            if (fType == 3 || fType == 2) {
                leftButton.setEnabled(false);
                leftButton.setText(R.string.label_set_home);
                leftButton.setOnClickListener(view -> {
                    onActionButtonClick(view);
                });
            } else {
                leftButton.setVisibility(View.GONE);
            }

            centerButton.setText(R.string.pref_set);
            centerButton.setOnClickListener(this);
        }
    }

    /**
     * Type 3 records a work choice. Type 2, the only other mode that shows this button, records
     * home.
     */
    private void onActionButtonClick(View view) {
        if (fType == 3) {
            onRejected();
        } else {
            onConfirmed();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys are handled only on the NFP edition, and every key is still passed to the
        // superclass afterwards.
        if (EditionUtility.isNfpEdition(this)) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_F1:
                if ((fType == 3) &&
                        (fHomeFragment != null) && fHomeFragment.isUsingDefaultLandmark()) {
                    // works だった時のみキーイベント発生が有効になる
                    onRejected();
                }
                break;

            case KeyEvent.KEYCODE_F2:
                // F2 acts as the set button. Passing null works because onClick never reads its
                // view argument.
                onClick(null);
                break;
            }
        }
        return (super.onKeyUp(keyCode, event));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The landmark checks below read the fragment only after onFocusEnter has been called on
        // it.
        if (fHomeFragment != null) {
            fHomeFragment.onFocusEnter();
        }
        if ((fType == 3) &&
            (fHomeFragment != null) && fHomeFragment.isUsingDefaultLandmark()) {
            // works だった時のみボタンが活性化する
            if (EditionUtility.isNfpEdition(getApplicationContext())) {
                final ScrollIndicatorHelper sih = ScrollIndicatorHelper.create(getWindow());
                sih.setResource(1, R.string.label_set_home);
                sih.setEnabled(1, true);
                sih.apply();
            } else {
                Button leftButton = (Button) findViewById(R.id.leftButton);
                leftButton.setEnabled(true);
            }
        } else if (fType == 2) {
            if (fHomeFragment != null && fHomeFragment.isUsingHomeLandmark()) {
                Button leftButton = (Button) findViewById(R.id.leftButton);
                leftButton.setEnabled(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so revoking the permission while away also sends the user to
        // the deck screen. The fragment is looked up by tag, so a restored one is removed too.
        if (!PermissionUtils.hasAllPermissions(this, locationPermissions)) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("HomeFragment");
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            openDeckScreen();
        }
    }

    @Override
    public void onClick(View v) {
        if (fHomeFragment != null) {
            boolean appended = true;
            // A failed validation returns early, which leaves the screen open and asks nothing.
            if (! fHomeFragment.validate(appended)) {
                return;
            }
        }
        // Only type 1 with at least one active route shows the question. Every other case finishes
        // at once.
        List routes = RailRouteDao.getActiveRoutes(getApplicationContext());
        if ((fType == 1) && (! routes.isEmpty())) {
            ConfirmDialogFragment.newInstance(this::openRailRouteIf)
                    .show(getSupportFragmentManager(), TAG);
        }  else {
            finish();
        }
    }


    /**
     * Yes/no dialog that reports the answer to a ConfirmListener. The listener lives only in a
     * field, not in the arguments, so an instance recreated by the system has none, and its
     * buttons report nothing.
     */
    public static class ConfirmDialogFragment extends DialogFragment {
        private ConfirmListener listener;

        interface ConfirmListener {
            void onResult(boolean confirmed);
        }

        public static ConfirmDialogFragment newInstance(ConfirmListener listener) {
            ConfirmDialogFragment frg = new ConfirmDialogFragment();
            frg.setListener(listener);
            return frg;
        }

        private void setListener(ConfirmListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The message asks about rail route registration. Negative maps to false and positive
            // to true in the click handlers below.
            MaterialAlertDialogBuilder dialog = MaterialDialogs.createDialogBuilder(requireActivity());
            return dialog.setMessage(R.string.message_register_rail_route_home)
                  .setNegativeButton(R.string.rail_route_no, this::onNegativeClick)
                  .setPositiveButton(R.string.rail_route_yes, this::onPositiveClick)
                  .create();
        }

        private void onPositiveClick(DialogInterface dialog, int which) {
            if (listener != null) {
                listener.onResult(true);
            }
        }

        private void onNegativeClick(DialogInterface dialog, int which) {
            if (listener != null) {
                listener.onResult(false);
            }
        }
    }
}
