/*
 * Two-page setup wizard opened from settings. Page 0 is the name step with its accent button
 * turned off, and page 1 is the nickname step marked as started from settings.
 */
package app.settings;

import app.setup.WizardPagerAdapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.co.welrirel.android.emopar.startup.StartupYourNameFragment;

/**
 * 「設定」から呼び出すセットアップのアダプタ。
 *
 */
public class SetupPagerAdapter extends WizardPagerAdapter {

    /**
     * {@inheritDoc}
     * @param fragmentManager
     */
    public SetupPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        // Fixed at two, matching the two cases in getItem.
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // A new fragment with fresh arguments is built on each call.
                Fragment fragment = new StartupYourNameFragment();
                Bundle args = new Bundle();
                args.putBoolean("KeyVisibleAccentButton", false);
                fragment.setArguments(args);
                return fragment;
            case 1:
                fragment = new NicknameFragment();
                args = new Bundle();
                args.putString("key_start", "setting");
                fragment.setArguments(args);
                return fragment;
            default:
        }
        // Any position other than 0 or 1 yields null.
        return null;
    }

}
