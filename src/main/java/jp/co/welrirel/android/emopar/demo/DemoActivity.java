/*
 * Debug screen that binds to EmoparService and registers itself as its value listener. It shows a
 * non-cancelable progress dialog when the service reports 0 or is already running at bind time,
 * and dismisses it on 1 or 3. A switch in the action bar mirrors the enabled setting in
 * PreferenceStore and writes it back when toggled. One button sets an option on ValvoRioManager.
 * The other starts a GetoffDemo and blocks further starts until a local SCREEN_OFF broadcast
 * arrives. onDestroy undoes the listener, binding and receiver registration made in onCreate.
 */
package jp.co.welrirel.android.emopar.demo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.settings.PreferenceStore;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.service.EmoparService;

import brivatec.ValueListener;

import valvorio.ValvoRioManager;

public class DemoActivity extends Activity implements View.OnClickListener, ValueListener,
    CompoundButton.OnCheckedChangeListener {

    /**
     * Non-null only while a dialog is up, which keeps showProgress from stacking a second dialog.
     */
    private ProgressDialog progressDialog = null;
    private EmoparService.ServiceBinder service;
    private Switch toggleSwitch;
    private PreferenceStore settings;
    /**
     * Set when a getoff demo starts and cleared only by the SCREEN_OFF receiver. While it is set,
     * the demo button shows a notice instead of starting another demo.
     */
    private boolean approachPending;
    /**
     * Holds the result of bindService, so unbindService runs only for a bind that succeeded and
     * only once.
     */
    private boolean bound;
    private BroadcastReceiver screenOffReceiver;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Releases the listener, the dialog and the binding here, and clears bound so that
            // onDestroy does not unbind a second time.
            service.removeListener(DemoActivity.this);
            dismissProgress();
            unbindService(connection);
            bound = false;
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            DemoActivity.this.service = (EmoparService.ServiceBinder) binder;
            DemoActivity.this.service.addListener(DemoActivity.this);
            // If the service is already running when the bind completes, the progress dialog is
            // shown straight away.
            if (DemoActivity.this.service.isServiceRunning()) {
                showProgress();
            }
        }
    };

    private synchronized void dismissProgress() {
        // Skipped while the activity is finishing, so the dialog is not touched on a window that
        // is being torn down.
        if ((this.progressDialog != null) && (!isFinishing())) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    private synchronized void showProgress() {
        if ((this.progressDialog == null) && (!isFinishing())) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage(getResources().getString(R.string.lockview_msg_init));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
    }

    @Override
    public void onValueChanged(int arg0) {
        // 0 shows the dialog, 1 and 3 hide it, and any other value is ignored.
        switch (arg0) {
            case 3:
            case 1:
                dismissProgress();
                break;
            case 0:
                showProgress();
                break;
            default:
                break;
        }
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The setChecked calls in onCreate and onResume also land here when they change the state,
        // which writes back the value that was just read.
        if (buttonView == this.toggleSwitch) {
            this.settings.setEmoparEnabled(isChecked);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_walking:
                ValvoRioManager.getInstance().setOption("jyugemu", false);
                break;
            case R.id.btn_spot_demo:
                // A demo counts as pending until the screen-off broadcast clears the flag, so a
                // second tap only shows a dialog.
                if (this.approachPending) {
                    new AlertDialog.Builder(this).setMessage(getString(R.string.demo_getoff_pending))
                        .setPositiveButton("OK", null).create().show();
                    return;
                }
                new GetoffDemo(this).start(GetoffDemo.DemoMode.APPROACH_GETOFF_STATION);
                this.approachPending = true;
                break;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        findViewById(R.id.btn_spot_demo).setOnClickListener(this);
        findViewById(R.id.btn_walking).setOnClickListener(this);
        // Flag 1 is BIND_AUTO_CREATE, so the service is created if it is not already running.
        this.bound = bindService(new Intent(this, EmoparService.class), this.connection, 1);
        this.settings = new PreferenceStore(this);
        this.toggleSwitch = new Switch(this);
        this.toggleSwitch.setPaddingRelative(0, 0,
            getResources().getDimensionPixelSize(R.dimen.emoh_margin_middle), 0);
        this.toggleSwitch.setOnCheckedChangeListener(this);
        if (this.settings.isEmoparEnabled()) {
            this.toggleSwitch.setChecked(true);
        } else {
            this.toggleSwitch.setChecked(false);
        }
        // The receiver is kept in a field so that onDestroy can unregister the same instance.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.screenOffReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                DemoActivity.this.approachPending = false;
            }
        }, new IntentFilter("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF"));
    }

    protected void onDestroy() {
        if (this.service != null) {
            this.service.removeListener(this);
            this.service = null;
        }
        if (this.bound) {
            unbindService(this.connection);
            this.bound = false;
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.screenOffReceiver);
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The mask limits the change to DISPLAY_SHOW_CUSTOM, so other display options keep
            // their current state.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(this.toggleSwitch, new android.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
        }
        // Re-reads the setting on each resume, so a change made elsewhere shows up on the switch.
        if (this.settings.isEmoparEnabled()) {
            this.toggleSwitch.setChecked(true);
        } else {
            this.toggleSwitch.setChecked(false);
        }
    }
}
