/*
 * Activity that hosts CareListFragment. It records an ActivityHistoryDao entry, reads the
 * "suggest_id" and "from_lock" extras and adds the fragment, or reuses one the fragment manager
 * has already restored. When opened from the lock screen, it shows over the lock screen, and a
 * local SCREEN_OFF broadcast makes it set result 100 and finish. The receiver is unregistered by
 * finish or onDestroy, whichever runs first; setting it to null prevents a second unregister. The
 * public to-do methods pass changes from the edit dialog on to the fragment.
 */
package jp.co.welrirel.android.emopar.carelist;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.history.ActivityHistoryDao;

import jp.co.welrirel.android.environment.db.data.CareListTodoItem;

public class SimpleCareListActivity extends AppCompatActivity {
    protected CareListFragment careListFragment;
    private boolean fromLock;
    private BroadcastReceiver screenOffReceiver;

    private void setResultDone() {
        // 100 is the result reported when the screen turns off while the activity was opened from
        // the lock screen.
        setResult(100);
    }

    @Override
    public void finish() {
        if (screenOffReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The history entry is recorded on every creation, including recreations.
        ActivityHistoryDao.insert(this, 3);

        long str = -1;
        if (getIntent().hasExtra(
                "suggest_id")) {

            str = getIntent().getLongExtra(
                    "suggest_id", -1);
        }

        setupFragment(str);
        IntentFilter intentFilter = new IntentFilter(
                "jp.co.welrirel.android.emopa.action.local.SCREEN_OFF");

        // The receiver is registered in every case but acts only when fromLock is true, so a
        // screen-off outside the lock-screen flow is ignored.
        this.screenOffReceiver = new BroadcastReceiver() {
            public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent) {
                if (SimpleCareListActivity.this.isFromLock()) {

                    SimpleCareListActivity.this.setResultDone();

                    SimpleCareListActivity.this.finish();

                    return;
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(this.screenOffReceiver,
                intentFilter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        if (paramMenuItem.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every menu item; only the home item closes the activity.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (screenOffReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
        super.onDestroy();
    }

    boolean isFromLock() {
        return this.fromLock;
    }

    /**
     * Calls made before the fragment is set up are dropped.
     */
    public void addTodoItem(CareListTodoItem careListTodoItem) {
        if (this.careListFragment != null) {
            this.careListFragment.addItem(careListTodoItem);
        }
    }

    public void removeTodoItem(long paramLong, View paramView) {
        if (this.careListFragment != null) {
            this.careListFragment.removeItem(paramLong, paramView);
        }
    }

    public void updateTodoItem(CareListTodoItem careListTodoItem) {
        if (this.careListFragment != null) {
            this.careListFragment.updateItem(careListTodoItem);
        }
    }

    protected void setupFragment(long paramLong) {
        Intent localIntent = getIntent();

        if (localIntent.hasExtra("from_lock")) {

            this.fromLock = localIntent.getBooleanExtra("from_lock", false);
        }
        // fromLock is read before the content view is set, so the show-when-locked flag is applied
        // first.
        if (isFromLock()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        setContentView(2131558445);
        getWindow().setStatusBarColor(
                ContextCompat.getColor(this, 2131099775));

        Fragment existingFragment = getFragmentManager().findFragmentById(2131361987);
        // After recreation the restored fragment is reused, so a second list fragment is not added
        // to the container.
        if (existingFragment instanceof CareListFragment) {
            this.careListFragment = (CareListFragment) existingFragment;
            return;
        }

        FragmentTransaction localFragmentTransaction = getFragmentManager().beginTransaction();

        this.careListFragment = CareListFragment.newInstance(paramLong);

        localFragmentTransaction.add(
                findViewById(2131361987).getId(),

                this.careListFragment, null);


        localFragmentTransaction.commit();

    }
}
