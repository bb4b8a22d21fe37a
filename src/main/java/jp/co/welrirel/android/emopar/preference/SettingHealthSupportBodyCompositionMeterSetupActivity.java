/*
 * Pairs a body composition meter over BLE and then picks the user to store on it. onCreate hides
 * the action bar, adds a headless BleManagerFragment and shows ChoiceFragment. A choice shows the
 * progress dialog, starts pairing and arms a 10-second timeout on mHandler; when it fires, the
 * dialog closes, a toast appears and the activity finishes. BLE status callbacks dismiss the
 * dialog, cancel the timeout, and then swap in the user list (0), disconnect after a toast (1) or
 * return to the meter settings screen (2). Picking a user shows the dialog again and asks the BLE
 * fragment to save that user.
 */
package jp.co.welrirel.android.emopar.preference;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import jp.co.welrirel.android.systemwrapper.EditionUtility;
import measure.BleManagerFragment;
import measure.ChoiceFragment;
import measure.UserInfoFragment;

public class SettingHealthSupportBodyCompositionMeterSetupActivity extends AppCompatActivity
        implements ChoiceFragment.ChoiceListener, BleManagerFragment.ConnectionListener, UserInfoFragment.OnUserSelectedListener {

    /**
     * The only msg.what the handler acts on; it marks a pairing timeout.
     */
    private static final int MSG_STATUS_FAILED = 0;

    /**
     * Delay in milliseconds, so 10000 gives 10 seconds between startPairing and the failure
     * handler.
     */
    private static final int TIME_OUT = 10000;

    /**
     * Shared by the pairing, user-save and timeout paths, and created in onCreate.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Headless fragment, added by tag with no container, that pairs, saves the user and
     * disconnects; it reports back through onStatusChanged.
     */
    private BleManagerFragment bleFragment;

    /**
     * Built in onCreate with the BLE fragment, but only shown once status 0 arrives.
     */
    private UserInfoFragment presenter;

    @Override
    public void onStatusChanged(int status) {
        // ダイアログ & タイマーキャンセル
        if (status == 0) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            // Replaces the ChoiceFragment with the user list; the action bar is shown first
            // because onCreate hid it.
            getFragmentManager().beginTransaction().replace(android.R.id.content, presenter).commit();
        } else if (status == 1) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(this, 2131887625, Toast.LENGTH_LONG).show();
            // On status 1 the link is dropped but the activity stays on the choice screen, so the
            // user can try again.
            bleFragment.disconnect();
        } else if (status == 2) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // CLEAR_TOP brings back an existing meter settings activity and closes everything
            // above it; finish() also closes this screen when that activity is not in the task.
            Intent intent = new Intent(this, SettingHealthSupportBodyCompositionMeterActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        // ハンドラ処理をキャンセル
        mHandler.removeMessages(MSG_STATUS_FAILED);
    }

    @Override
    public void onChoice(int choice) {
        if (bleFragment != null) {

            // タイマーのセット(タイマー終了時または、成功/失敗の通知受信時にダイアログを閉じる)
            if (progressDialog != null) {
                progressDialog.show();
            }
            bleFragment.startPairing();
            // If no status arrives within TIME_OUT, the handler ends the screen. Every status and
            // every user selection clears all pending timeout messages, including ones queued by
            // repeated choices.
            mHandler.sendEmptyMessageDelayed(MSG_STATUS_FAILED, TIME_OUT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The activity is passed in as the connection listener that receives onStatusChanged.
        bleFragment = new BleManagerFragment(this);
        presenter = UserInfoFragment.newInstance(this, bleFragment);
        setTitle(2131887626);
        getFragmentManager().beginTransaction()
                .add(bleFragment, "TntBleFragment")
                .replace(android.R.id.content, ChoiceFragment.newInstance(this))
                .commit();
        // Runs the commit right away, so both fragments are attached before onCreate goes on.
        getFragmentManager().executePendingTransactions();

        // Create dialog.
        progressDialog = new ProgressDialog(this);
        // Cancelable only closes the dialog; pairing and the pending timeout continue.
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(2131887688));

        // If not NFP edition, make full screen.
        if(!EditionUtility.isNfpEdition(this)){
            // Full screen is used only when the edition check says this is not the NFP edition.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * ペアリングのタイムアウト時のハンドラ
     */
    private final Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Reached only when nothing removed the message within TIME_OUT. The toast uses
                // the application context because the activity is about to finish.
                case MSG_STATUS_FAILED:
                    // ダイアログ & タイマーキャンセル
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }

                    Toast.makeText(getApplicationContext(),
                            2131887627, Toast.LENGTH_LONG).show();

                    SettingHealthSupportBodyCompositionMeterSetupActivity.this.finish();
                    break;
            }
        }
    };

    @Override
    public void onSelected(int selectedIndex) {
        if (bleFragment != null) {
            if (progressDialog != null) {
                progressDialog.show();
            }
            // The index saved is the one the presenter reports.
            bleFragment.saveUser(presenter.getSelectedIndex());
        }
        // Cancels any pending timeout, so the save step has no time limit; the dialog closes when
        // the next status arrives.
        mHandler.removeMessages(MSG_STATUS_FAILED);
    }
}
