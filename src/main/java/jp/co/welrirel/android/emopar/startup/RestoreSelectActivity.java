/*
 * Lets the user choose a source to restore app data from, shows which sources hold a backup,
 * launches the restore, and then waits for the app's service before moving to the final startup
 * screen. onResume asks BackupStateManager for the status of every source. onBackupStatus writes
 * the result into the row objects that the adapter renders, and it starts a restore at once when a
 * permission or sign-in step has just picked that source through selectSource. The restore button
 * runs a permission, sign-in or restore step according to the checked row's status code, and
 * onActivityResult handles each returning screen by its request code. After a successful startup
 * restore the activity binds the service, then either finishes at once or waits, through the
 * status listener and a two-second poll, until the service side is ready.
 */
package jp.co.welrirel.android.emopar.startup;

import app.db.SharedDataStore;

import app.device.AppThemeKt;
import app.device.PermissionUtils;

import app.permission.dialog.AppSettingsFragment;
import app.permission.dialog.PermissionRationaleFragment;

import app.settings.PreferenceStore;

import app.util.DebugLog;

import brivatec.ValueListener;

import valvorio.ValvoRioManager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.AccountPicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.backup.BackupHelper;
import jp.co.welrirel.android.emopar.backup.BackupStateManager;
import jp.co.welrirel.android.emopar.backup.StorageAccessHelper;
import jp.co.welrirel.android.emopar.preference.SettingDataActivity2;
import jp.co.welrirel.android.emopar.preference.SettingRestoreData2;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroIDLoginActivity;
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelper;
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelperThread;
import jp.co.welrirel.android.emopar.service.EmoparService;
import jp.co.welrirel.android.emopar.service.EmoparStateManager;

public class RestoreSelectActivity extends AppCompatActivity
implements BackupStateManager.BackupStatusListener, ValueListener, AppSettingsFragment.SettingsListener{
	/**
	 * Intent for the Cocoro ID sign-in screen, built in startSelectedRestore and set back to null
	 * at the end of every onActivityResult.
	 */
	private Intent pendingIntent = null;

	private Context appContext;
	private FragmentManager fragmentManager;
	private ListView listView;
	/**
	 * Holds RestoreItem rows. The anonymous subclass below makes contains and indexOf match a
	 * String against each row's tag, so callers look rows up by tag rather than by position.
	 */
	private List items;
	private Button restoreButton;
	private RestoreItemAdapter adapter;

	private String googleAccountName;
	/**
	 * Built in onCreate with the account found at that point; setAccount updates it when the
	 * account changes after a permission grant or through the picker.
	 */
	private BackupStateManager backupManager;
	/**
	 * Runs the storage-access step for the SD row; its result is read in onActivityResult under
	 * request code 1001.
	 */
	private StorageAccessHelper permissionHelper = new StorageAccessHelper();

	/**
	 * One-shot flags set by selectSource after a permission or sign-in step succeeds.
	 * onBackupStatus checks them to start that restore automatically, then clears them all through
	 * resetSelections.
	 */
	private boolean cocoroIdSelected = false;
	private boolean sdSelected = false;
	private boolean googleDriveSelected = false;

	/**
	 * Value of the "from" extra. When it equals SettingDataActivity2's simple name, the activity
	 * was opened from settings, which changes titles, layout and what happens after a restore.
	 */
	private String fromSource = null;
	/**
	 * Binder of EmoparService, set when the bind made after a restore connects.
	 */
	private EmoparService.ServiceBinder service;

	/**
	 * Main-looper handler that drives the readiness poll in waitForServiceReady; onDestroy drops
	 * its pending callbacks.
	 */
	private Handler handler;


	/**
	 * Shared by all three sources, so the first permission prompt from any row uses the request
	 * dialog, and later prompts may go to the settings dialog instead.
	 */
	private boolean firstPermissionAsk = true;

	private void resetSelections(){
		googleDriveSelected = cocoroIdSelected = sdSelected = false;
	}

	/**
	 * Leaves the startup flow. It closes the boot wait dialog if it is shown, opens
	 * StartupLastActivity and finishes with RESULT_OK. dismissAllowingStateLoss lets the dialog be
	 * closed even after the activity state has been saved.
	 */
	private void goToLastScreen(){
		StartupRestoreActivity.WaitDialogFragment fragment =
				(StartupRestoreActivity.WaitDialogFragment)fragmentManager.findFragmentByTag("bootWaitDialogTag");

		if(fragment != null){
			fragment.dismissAllowingStateLoss();
		}

		Intent i = new Intent(appContext, StartupLastActivity.class);
		startActivity(i);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Bound only after a successful restore when the service can power on; the connected callback
	 * decides between finishing now and waiting for boot.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			/**
			 * サービスとの接続が確立した時に呼ばれる
			 * @param name コンポーネント名
			 * @param binder サービスのIBinderインタフェース
			 * 接続されたサービスと対話するためのIBinderオブジェクト
			 * をアクティビティ内の変数に取得する
			 */
			service = (EmoparService.ServiceBinder) binder;
			// If the service is already ON there is nothing to wait for. Otherwise the activity
			// listens for status values in onValueChanged, and it shows the wait dialog only while
			// the service reports that it is booting.
			EmoparStateManager.EmoparState state = service.getState();

			if (state == EmoparStateManager.EmoparState.ON) {
				// 待たない
				unbindAndFinish();
			} else {
				service.registerEmoparStatusListener(RestoreSelectActivity.this);

				if(service.isBooting()){
					showBootWaitDialog();
				}else{
					unbindAndFinish();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Losing the service also ends the wait: the listener is removed, the flow moves on to
			// the last screen, and the unbind is attempted with any IllegalArgumentException
			// ignored.
			service.unregisterEmoparStatusListener(RestoreSelectActivity.this);
			goToLastScreen();

			try {
				// サービスとの接続を解除する(サービスのクリーンナップ処理に影響を与えないようにするため）
				RestoreSelectActivity.this.unbindService(serviceConnection);
			} catch(IllegalArgumentException e) {
				// エラー処理なし
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restore_select_activity);

		Intent intent = getIntent();
		fromSource = intent.getStringExtra("from");

		appContext = getApplicationContext();
		this.fragmentManager = getSupportFragmentManager();
		// Resolved before BackupStateManager is built, so the Drive query uses the stored account
		// or the first account on the device.
		googleAccountName = findDefaultGoogleAccount();

		//Voicepfの起動待ちの時に
		handler = new Handler(Looper.getMainLooper());

		backupManager = new BackupStateManager( appContext, googleAccountName );
		backupManager.setActivity(this);

		listView = (ListView) findViewById(R.id.listView);
		items = new ArrayList() {
			@Override
			public boolean contains(Object o) {
				// Any non-String argument, including a RestoreItem itself, gives false here.
				if (o instanceof String) {
					for (int i = 0; i < this.size(); i++) {
						if(((RestoreItem) this.get(i)).tag.equals(o)) {
                            return true;
                        }
					}
				}

				return false;
			}

			@Override
			public int indexOf(Object o) {
				// Gives -1 when no row has the tag or the argument is not a String, matching the
				// List.indexOf contract for a missing element.
				int result = -1;
				if (o instanceof String) {
					for (int i = 0; i < this.size(); i++) {
						if (((RestoreItem) this.get(i)).tag.equals(o)) {
							result = i;
							break;
						}
					}
				}

				return result;
			}
		};

		// True only when opened from the settings screen; the row titles and the window setup
		// further down depend on it.
		boolean setup = TextUtils.equals(fromSource, SettingDataActivity2.class.getSimpleName());
		// Rows are added in this fixed order, so the list positions are 0 for cocoro_id, 1 for
		// google_drive and 2 for sd when that row is present.
		items.add(new RestoreItem("cocoro_id",
				setup?getString(R.string.backup_item_cocoroid):getString(R.string.backup_item_restore_cocoroid),
				getString(R.string.backup_item_cocoroid_restore),
				true));
		// The Drive summary starts empty; onBackupStatus fills it from the account name and the
		// backup date.
		items.add(new RestoreItem("google_drive",
				setup?getString(R.string.backup_item_googledrive):getString(R.string.backup_item_restore_drive),
				"",
				true));
		// The "sd" row exists only when SD backup is enabled. onBackupStatus checks that the row
		// is in the list before looking it up, because items.get(-1)
		// throws.
		if (BackupHelper.isSdCardAvailable(appContext)) {
			// SD カードバックアップが有効な場合のみ表示
			items.add(new RestoreItem("sd",
					setup?getString(R.string.restore_backupSD):getString(R.string.backup_item_restore_backupsd),
					"",
					true));
		}
		adapter = new RestoreItemAdapter(this, R.layout.backup_select_item, items);
		listView.setAdapter(adapter);
		// Enables the button as soon as any row is checked. Only enabled rows reach this listener,
		// because the adapter wires clicks only for those rows.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				ListView listView = (ListView) adapterView;
				if (listView.getCheckedItemCount() > 0) {
					restoreButton.setEnabled(true);
				} else {
					restoreButton.setEnabled(false);
				}
			}
		});
		restoreButton = (Button) findViewById(R.id.restoreButton);
		restoreButton.setOnClickListener(view -> onRestoreButtonClick(view));
		// Stays disabled until a row is checked.
		restoreButton.setEnabled(false);

		// From settings, the action bar stays and the backupstart_b view is hidden. During
		// startup, the window goes full screen, extends into the display cutout on short edges,
		// hides the action bar and pads for the bottom inset.
		if(setup){
			View settingLayout = findViewById(R.id.backupstart_b);
			settingLayout.setVisibility(View.GONE);

			AppThemeKt.applyActionBarIcon(appContext,
                    this.getSupportActionBar());

			((TextView)findViewById(R.id.titleTextView)).setText(R.string.restore_select_title);

		}else{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// use the full screen even with the display cutout, if possible
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.layoutInDisplayCutoutMode =
					WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			View decorView = window.getDecorView();
			int flags = decorView.getSystemUiVisibility();
			flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			decorView.setSystemUiVisibility(flags);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}

			AppThemeKt.applyBottomInsetPadding(findViewById(R.id.restoreselect_r));
		}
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Note: レスポンスの順番は不定なため、すべて判定を行う。
		if (!PermissionUtils.hasAllPermissions(this, permissions)) {
			// A request that still has any permission missing ends here without selecting a
			// source, so a partial grant never triggers an automatic restore.
			return;
		}


		// Each code marks a source: 250 is storage for SD, 275 is account access for Drive, and
		// 280 is phone permissions for Cocoro ID. The selection takes effect when onBackupStatus
		// next arrives.
		if (requestCode == 250) {
			selectSource("sd");
		}else if (requestCode == 275) {
			// The account is looked up again now that access has been granted, and handed to the
			// manager before the Drive check.
			googleAccountName = findDefaultGoogleAccount();
			backupManager.setAccount(googleAccountName);

			// If checkCertification(-1) returns 0, Drive is selected. Any other result calls it
			// again with 200, the code that onActivityResult treats as the Drive authentication
			// result. Both calls run on a separate thread.
			new Thread(){
				@Override
				public void run() {
					if(backupManager.checkCertification(-1) == 0){
						selectSource("google_drive");
					}else{
						backupManager.checkCertification(200);
					}
				}
			}.start();
		} else if (requestCode == 280) {
			selectSource("cocoro_id");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, including the return from permission dialogs and from screens
		// started for a result, so the rows are refreshed and any pending selection is picked up
		// by onBackupStatus.
		backupManager.queryBackupStatusAsync(
				false,
				true, // Cocoro ID データの確認
				true, // Google Drive 上のデータの確認
				true, // SD カードのデータの確認
				true, // Google Backup の有無を確認
				this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Stops the readiness poll so that no callback runs after destroy.
			handler.removeCallbacksAndMessages(null);
		}
		if (service != null) {
			service.unregisterEmoparStatusListener(this);
		}
		// unbindService throws IllegalArgumentException when this connection is not bound, which
		// is the case when no bind was made or it was already undone.
		try {
			unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			// エラー処理なし
		}
	}

	@Override
	public void onBackupStatus(final BackupStateManager.BackupStatus backupStatus) {
		// 0 より大きい値はバックアップあり、負の値は状態コード
		RestoreItem cocoroItem = (RestoreItem) items.get(items.indexOf("cocoro_id"));
		cocoroItem.status = backupStatus.getCocoro();

		// For the Cocoro row, -1 and -88 disable and uncheck the row, -4 keeps it enabled so a tap
		// opens sign-in, and -3 keeps it enabled so a tap starts the permission flow. Any other
		// non-positive value leaves the summary and enabled flag unchanged.
		if (cocoroItem.status > 0) {
			cocoroItem.summary = BackupStateManager.BackupDateFormatter.formatBackupDate(this, cocoroItem.status);
			cocoroItem.enabled = true;

			// Starts automatically only when a permission or sign-in step selected this source
			// just before; the Cocoro ID entry passes null as its source string.
			if(isSourceSelected("cocoro_id")){
				//Cocoroから選択されていたら、auto
				startRestoreActivity(new BackupStateManager.BackupEntry(null, cocoroItem.status,
						BackupStateManager.BackupType.COCORO_ID, true, true, true, true));
			}
		}else if (cocoroItem.status == -1) {
			cocoroItem.summary = this.getString(R.string.backup_no_backup);
			cocoroItem.enabled = false;

			// Check-state changes are posted to the main thread, because only the main thread may
			// change the list view, whichever thread delivers the status.
			runOnUiThread(() ->uncheckCocoroIdOnUi());
		}else if (cocoroItem.status == -88) {
			cocoroItem.summary = this.getString(R.string.backup_no_data);
			cocoroItem.enabled = false;

			runOnUiThread(() -> uncheckCocoroIdItem());
		}else if (cocoroItem.status == -4){
			cocoroItem.summary = this.getString(R.string.backup_item_cocoroid_restore);
			cocoroItem.enabled = true;
		}else if (cocoroItem.status == -3){
			cocoroItem.summary = this.getString(R.string.permission_denied1);
			cocoroItem.enabled = true;//これをtrueにしないとクリックリスナーがかけられない
		}

		RestoreItem driveItem = (RestoreItem) items.get(items.indexOf("google_drive"));
		driveItem.status = backupStatus.getDrive();

		// Account line put in front of most Drive summaries. For example, with an account name set
		// and a positive status, the summary reads the name, a newline, then the formatted date.
		// The -4 case leaves it out.
		String subText = "";
		if (googleAccountName != null) {
			subText = googleAccountName + "\n";
		}
		if (driveItem.status > 0) {
			driveItem.summary = subText + BackupStateManager.BackupDateFormatter.formatBackupDate(this, driveItem.status);
			driveItem.enabled = true;
			// The extra bundle holds, under the row's tag, the string passed as the first
			// BackupEntry argument when the restore starts.
			driveItem.sources = backupStatus.getExtra();

			if(isSourceSelected("google_drive")){
				//Google Driveから選択していたら、auto
				startRestoreActivity(new BackupStateManager.BackupEntry(driveItem.sources.getString("google_drive"), driveItem.status,
						BackupStateManager.BackupType.GOOGLE_DRIVE, true, true, true, true));
			}
		} else if (driveItem.status == -1) {
			driveItem.summary = subText + this.getString(R.string.backup_no_backup);
			driveItem.enabled = false;

			runOnUiThread(() -> uncheckGoogleDriveOnUi());
		} else if (driveItem.status == -88) {
			driveItem.summary = subText + this.getString(R.string.backup_no_data);
			driveItem.enabled = false;

			runOnUiThread(() -> uncheckGoogleDriveWarning());
		} else if (driveItem.status == -4) {
			// On the Drive row, -4 disables the row and shows an error text, unlike the Cocoro
			// row, where -4 keeps the row usable for sign-in.
			driveItem.summary = this.getString(R.string.backup_error_72);
			driveItem.enabled = false;

			runOnUiThread(() -> uncheckGoogleDriveItem());
		}else if (driveItem.status == -3){
			driveItem.summary = subText + this.getString(R.string.permission_denied1);
			driveItem.enabled = true;
		}

		if (items.contains("sd")) {
			RestoreItem sdItem = (RestoreItem) items.get(items.indexOf("sd"));
			sdItem.status = backupStatus.getSd();

			// The SD row handles only positive, -88 and -3 codes; any other value leaves the row
			// as it was.
			if (sdItem.status > 0) {
				sdItem.summary = BackupStateManager.BackupDateFormatter.formatBackupDate(this, sdItem.status);
				sdItem.enabled = true;
				sdItem.sources = backupStatus.getExtra();

				if(isSourceSelected("sd")){
					//SDカードから選択していたら、auto
					startRestoreActivity(new BackupStateManager.BackupEntry(sdItem.sources.getString("sd"), sdItem.status,
							BackupStateManager.BackupType.SD, true, true, true, true));
				}
			}else if (sdItem.status == -88) {
				sdItem.summary = this.getString(R.string.backup_no_data);
				sdItem.enabled = false;

				runOnUiThread(() -> uncheckSdItem());
			}else if (sdItem.status == -3){
				sdItem.summary = this.getString(R.string.permission_denied1);
				sdItem.enabled = true;
			}
		}

		// Clears every selection flag whether it was used or not, so each selection causes at most
		// one automatic restore.
		resetSelections();
		// Re-renders the rows with the new summaries and disables the button if the unchecks above
		// left nothing checked.
		runOnUiThread(() -> updateRestoreButton());
	}

	private void onRestoreButtonClick(View view) {
		startSelectedRestore();
	}

	/**
	 * Acts on the checked row's tag and status code. -3 starts a permission step, -4 on Cocoro ID
	 * opens sign-in, and any other code builds a restore entry from the row. With no row checked
	 * it does nothing.
	 */
	private void startSelectedRestore() {
		if (listView.getCheckedItemCount() == 0)
		{
			return;
		}

		// The checked list position equals the index in items, because the adapter shows items in
		// order.
		RestoreItem restoreItem = (RestoreItem) items.get(listView.getCheckedItemPosition());

		if(restoreItem.tag.equals("sd")){
			// For SD, -3 with the storage permissions already granted leaves only the
			// storage-access request made through permissionHelper; its result comes back as 1001.
			if(restoreItem.status == -3){
				if(!PermissionUtils.hasAllPermissions(this, BackupStateManager.BackupDateFormatter.getStoragePermissions())){
					if(!firstPermissionAsk) {
						showPermissionDeniedDialog(250);
					}else{
						firstPermissionAsk = false;
						showPermissionRequestDialog(250,
								PermissionUtils.getMissingPermissions(this, BackupStateManager.BackupDateFormatter.getStoragePermissions()));
					}

				}else{
					permissionHelper.requestAccess(this);
				}

			}else if (restoreItem.sources != null) {
				//sd backupをrestoreする
				startRestoreActivity(new BackupStateManager.BackupEntry(restoreItem.sources.getString("sd"),
						restoreItem.status, BackupStateManager.BackupType.SD,
						true, true, true, true));
			}
		}else if(restoreItem.tag.equals("google_drive")) {
			if(restoreItem.status == -3){
				// With account permissions granted, the Drive authentication check runs directly
				// with 200. Without them, the settings dialog appears only when the system would
				// not show a rationale and a prompt has already been made.
				if(PermissionUtils.hasAllPermissions(this, BackupStateManager.accountPermissions)) {
					new Thread(){
						@Override
						public void run() {
							backupManager.checkCertification(200);
						}
					}.start();
				}else if(!PermissionUtils.shouldShowRationale(this, BackupStateManager.accountPermissions) &&
						!firstPermissionAsk){
					showPermissionDeniedDialog(275);
				}else{
					firstPermissionAsk = false;
					showPermissionRequestDialog(275,
							PermissionUtils.getMissingPermissions(this, BackupStateManager.accountPermissions));
				}

			}else if (restoreItem.sources != null) {
				//GoogleDrive backupをrestoreする
				startRestoreActivity(new BackupStateManager.BackupEntry(restoreItem.sources.getString("google_drive"),
						restoreItem.status, BackupStateManager.BackupType.GOOGLE_DRIVE,
						true, true, true, true));
			}
		}else if(restoreItem.tag.equals("cocoro_id")){
			// -4 means the Cocoro ID needs sign-in. The login screen returns under 150, and the
			// "extra" value is added only when the activity was opened from settings.
			if(restoreItem.status == -4){
				DebugLog.d("RestoreSelectActivity", "to CocoroIDLoginActivity");
				////Cocoro LoginActivityへ
				pendingIntent = new Intent();
				pendingIntent.setClass(this, CocoroIDLoginActivity.class);
				pendingIntent.putExtra("from", CocoroIDLoginActivity.LoginEntryPoint.STARTUPRESTORE.ordinal());
				if(TextUtils.equals(fromSource, SettingDataActivity2.class.getSimpleName())){
					pendingIntent.putExtra("extra", fromSource);
				}
				startActivityForResult(pendingIntent, 150);
			}else if(restoreItem.status == -3){
				// Same choice as for Drive: the settings dialog once prompting has happened and no
				// rationale applies, otherwise the rationale-and-request dialog.
				if(!PermissionUtils.shouldShowRationale(this, BackupStateManager.BackupDateFormatter.getPhonePermissions()) &&
						!firstPermissionAsk) {
					showPermissionDeniedDialog(280);
				}else{
					firstPermissionAsk = false;
					showPermissionRequestDialog(280,
							PermissionUtils.getMissingPermissions(this, BackupStateManager.BackupDateFormatter.getPhonePermissions()));

				}
			}else {
				//cocoro restoreをする
				startRestoreActivity(new BackupStateManager.BackupEntry(null, restoreItem.status,
						BackupStateManager.BackupType.COCORO_ID,
						true, true, true, true));
			}
		}else if(restoreItem.tag.equals("google_backup")){
			startRestoreActivity(new BackupStateManager.BackupEntry(null, restoreItem.status,
					BackupStateManager.BackupType.GOOGLE_BACKUP,
					true, true, true, true));
		}
	}

	/**
	 * Unknown source strings count as not selected.
	 */
	private boolean isSourceSelected(String source) {
		switch (source) {
			case "google_drive":
				return googleDriveSelected;
			case "cocoro_id":
				return cocoroIdSelected;
			case "sd":
				return sdSelected;
		}
		return false;
	}

	/**
	 * Sets exactly one flag for a known source and clears the other two; an unknown string changes
	 * nothing.
	 */
	private void selectSource(String source) {
		switch (source) {
			case "google_drive":
				sdSelected = false;
				cocoroIdSelected = false;
				googleDriveSelected = true;
				break;
			case "cocoro_id":
				sdSelected = false;
				cocoroIdSelected = true;
				googleDriveSelected = false;
				break;
			case "sd":
				sdSelected = true;
				cocoroIdSelected = false;
				googleDriveSelected = false;
				break;
		}
	}

	/**
	 * Only one request dialog at a time: a call made while one is shown is ignored. The dialog is
	 * given the missing permissions and the request code, and it cannot be cancelled by tapping
	 * outside.
	 */
	private void showPermissionRequestDialog(int requestCode, String[] permissions){
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.findFragmentByTag("permissionRequestDialog") != null) {
			return;
		}
		String message = PermissionRationaleFragment.buildPermissionMessage(this, permissions);
		DialogFragment dialogFragment =
				PermissionRationaleFragment.newInstance(message, permissions, requestCode);
		dialogFragment.setCancelable(false);
		dialogFragment.show(fragmentManager, "permissionRequestDialog");
	}

	/**
	 * Same single-instance rule under its own tag. 250 picks the storage message, and every other
	 * code, 275 or 280, picks the Google message.
	 */
	private void showPermissionDeniedDialog(int requestCode){
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.findFragmentByTag("permissionNotGrantedDialog") != null) {
			return;
		}
		String message = null;
		if(requestCode == 250){
			//外部ストレージ
			message = getString(R.string.permission_denied_backup_sd);

		}else{
			//google
			message = getString(R.string.permission_denied_backup_google);

		}
		DialogFragment dialogFragment =
				AppSettingsFragment.newInstance(message, requestCode);
		dialogFragment.setCancelable(false);
		dialogFragment.show(fragmentManager, "permissionNotGrantedDialog");
	}

	/**
	 * Dismissing the settings dialog only logs; the row keeps its permission-denied state until
	 * the next status query.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		DebugLog.d("RestoreSelectActivity", "onPermissionNotGrantedDialogCancel:from=" + fromSource);

	}

	@Override
	public void onNegative(DialogInterface dialog, int which) {
		DebugLog.d("RestoreSelectActivity", "onPermissionNotGrantedDialogNegativeButtonClick:from=" + fromSource);
	}

	/**
	 * Opens the Google account picker with the current account preselected, always showing the
	 * chooser; the result returns under request code 1.
	 */
	public void accountSetting(View view) {
		Account selectedAccount = null;
		if (googleAccountName != null) {
			selectedAccount = new Account(googleAccountName, "com.google");
		}
		Intent intent = AccountPicker.newChooseAccountIntent(new AccountPicker.AccountChooserOptions.Builder()
				.setAllowableAccountsTypes(Collections.singletonList("com.google"))
				.setSelectedAccount(selectedAccount)
				.setAlwaysShowAccountPicker(true)
				.build());
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugLog.d("RestoreSelectActivity", "Fragment onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is handled only on RESULT_OK. A cancelled picker falls through to the
		// other branches, and none of them match 1.
		if(requestCode == 1 &&
				resultCode == RESULT_OK){
			DebugLog.d("RestoreSelectActivity", "REQUEST_CODE_SELECT_GOOGLE_ACCOUNT");
			onAccountSelected(resultCode, data);

		}else {
			// 50 is the restore screen started by startRestoreActivity.
			if (requestCode == 50) {
				DebugLog.d("RestoreSelectActivity", "DATA_RESTORE_REQUEST_CODE");


				if (TextUtils.equals(fromSource, SettingDataActivity2.class.getSimpleName())) {
					// 設定からのバックアップは待たない
					if (RESULT_OK == resultCode) {
						finish();
					}
					return;
				}

				// After a startup restore the service is bound with flags 0, so this bind does not
				// create the service. The connection callbacks then decide when to leave.
				if (RESULT_OK == resultCode) {
					Intent intent = new Intent(appContext, EmoparService.class);

					if(EmoparService.canPowerOn(getApplicationContext())) {
						bindService(intent, serviceConnection, 0);

					}else{
						Toast.makeText(this, R.string.cannot_power_on,
								Toast.LENGTH_LONG).show();
					}

				}else{
					//リストアできなかったので
					PreferenceStore sharedata = new PreferenceStore(this);
					// Records that no restore is pending after a failed or cancelled restore.
					sharedata.setPendingRestore(false);
				}

			} else if (requestCode == 150) {

				// Both extras stay false when the login screen returns no data.
				boolean hasCocoroData = false;
				boolean backNologin = false;
				if (data != null) {
					hasCocoroData = data.getBooleanExtra("KEY_HAS_COCORODATA", false);
					backNologin = data.getBooleanExtra("KEY_BACK_NOLOGIN", false);
				}
				DebugLog.d("RestoreSelectActivity", "LOGIN_COCORO_REQUEST_CODE:" + hasCocoroData + "," + backNologin);
				if (RESULT_OK == resultCode) {

					// restore call
					if (TextUtils.equals(fromSource, SettingDataActivity2.class.getSimpleName())) {
						// From settings, a successful sign-in only records the login state and,
						// when data was found, selects Cocoro ID so that the next onBackupStatus
						// starts its restore.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean(appContext.getString(R.string.cocoroid_is_login_key), true);
						edit.apply();

						if (hasCocoroData) {
							//ログインでデータが存在しているのでcocoroを選択済みとする。
							selectSource("cocoro_id");
						}

					} else {
						// During startup, found data leads to StartupCocoroRestoreActivity under
						// 100. With no data, the user-name step runs and a toast reports that
						// there is no data.
						if (hasCocoroData) {
							//ログインでデータが存在しているので続ける。

							Intent i = new Intent();
							i.setClass(appContext, StartupCocoroRestoreActivity.class);
							startActivityForResult(i, 100);
						} else {
							// cocoroidログインはしたが、データが存在しないので、保存設定だけしとく
							fetchCocoroUserName();

							Toast.makeText(appContext, R.string.backup_no_data, Toast.LENGTH_LONG).show();

						}
					}
				}
			} else if (requestCode == 100) {
				// A missing or empty KEY_FROMCOCOROREQ counts as "BACK", so a null data Intent,
				// for example, is handled like a back press.
				String fromCocoroReq = null;
				if (data != null && data.hasExtra("KEY_FROMCOCOROREQ")) {
					fromCocoroReq = data.getStringExtra("KEY_FROMCOCOROREQ");
				} else {
					fromCocoroReq = "BACK";
				}

				if (TextUtils.isEmpty(fromCocoroReq)) {
					fromCocoroReq = "BACK";
				}

				DebugLog.d("RestoreSelectActivity", "DATA_RESTORE_BY_COCORO_REQUEST_CODE(" + resultCode + "):" + fromCocoroReq);

				// Every path except RESULT_OK with "DONE" unlinks the Cocoro ID. join blocks this
				// thread until the unlink thread ends, and an interrupt only stops the waiting.
				if (RESULT_OK == resultCode) {
					if (fromCocoroReq.equals("BACK")) {
						LoginHelperThread loginHelperThread = new LoginHelperThread(appContext, LoginHelper.Step.UNLINK, 3);
						loginHelperThread.start();
						try {
							loginHelperThread.join();
						} catch (final InterruptedException e) {

						}
					} else if (fromCocoroReq.equals("DONE")) {
						// RESULT_OK with "DONE" is the only result under 100 that goes on to bind
						// the service.
						fetchCocoroUserName();
						Intent intent = new Intent(appContext, EmoparService.class);

						if(EmoparService.canPowerOn(getApplicationContext())) {
							bindService(intent, serviceConnection, 0);

						}else{
							Toast.makeText(this, R.string.cannot_power_on,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					if (fromCocoroReq.equals("BACK")) {
						LoginHelperThread loginHelperThread = new LoginHelperThread(appContext, LoginHelper.Step.UNLINK, 3);
						loginHelperThread.start();
						try {
							loginHelperThread.join();
						} catch (final InterruptedException e) {

						}
					} else if (fromCocoroReq.equals("DONE")) {
						LoginHelperThread loginHelperThread = new LoginHelperThread(appContext, LoginHelper.Step.UNLINK, 3);
						loginHelperThread.start();
						try {
							loginHelperThread.join();
						} catch (final InterruptedException e) {

						}
					}
				}
			}else if (requestCode == 200) {
				// Google Drive の認証結果
				if (resultCode == RESULT_OK)
				{
					// 200 is the code passed to checkCertification; success selects Drive for the
					// next status update.
					selectSource("google_drive");
				}
			}else if (requestCode == 250) {
				// SD カードの権限確認
				if (PermissionUtils.hasAllPermissions(this, BackupStateManager.BackupDateFormatter.getStoragePermissions())) {
					// Checks the permissions again instead of relying on resultCode, and selects
					// SD only when all of them are now held.
					selectSource("sd");
				}
			}
			else if (requestCode == 275){
				// Google Drive の権限確認
				if (PermissionUtils.hasAllPermissions(this, BackupStateManager.accountPermissions)) {
					// Same certification sequence as for 275 in onRequestPermissionsResult.
					new Thread() {
						@Override
						public void run() {
							if(backupManager.checkCertification(-1) == 0){
								selectSource("google_drive");
							}else {
								backupManager.checkCertification(200);
							}
						}
					}.start();
				}
			}else if (requestCode == 280) {
				// Cocoro ID の権限確認
				if (PermissionUtils.hasAllPermissions(this, BackupStateManager.BackupDateFormatter.getPhonePermissions())) {
					selectSource("cocoro_id");

				}
			}else if (requestCode == 1001){
				// SD カードへのアクセス結果
				if(permissionHelper.onAccessResult(appContext, resultCode, data) == 0){
					// A return value of 0 from onAccessResult counts as access granted here.
					selectSource("sd");
				}
			}
		}
		// Cleared after every result, whatever the request code.
		pendingIntent = null;
	}

	@Override
	public void onValueChanged(int value) {
		// 0 shows the wait dialog, 1 or 3 start the readiness poll, and other values are ignored.
		if(value==0){
			showBootWaitDialog();
		}else if(value==1 || value ==3){
			waitForServiceReady();
		}
	}

	/**
	 * One list row. tag identifies the source, status holds the latest code from BackupStatus,
	 * enabled controls whether the adapter wires a click, and sources holds the extra bundle for
	 * the Drive and SD rows.
	 */
	public class RestoreItem {
		private String tag;
		private String title;
		private String summary;
		private long status = 0;
		private boolean enabled;
		private Bundle sources = null;

		RestoreItem(String tag, String title, String summary, boolean enabled) {
			this.tag = tag;
			this.title = title;
			this.summary = summary;
			this.enabled = enabled;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public String getSummary() {
			return summary;
		}

		public String getTitle() {
			return title;
		}
	}

	/**
	 * Reuses convertView when given and binds each row through BackupSelectItem. Clicks on an
	 * enabled row's container are forwarded to ListView.performItemClick, so check state and the
	 * item listener behave as for a normal row tap. Disabled rows get a null listener, so a
	 * recycled view drops the old one.
	 */
	private static class RestoreItemAdapter extends ArrayAdapter {
		private final LayoutInflater inflater;
		private final int layoutResId;

		public RestoreItemAdapter(Context context, int resource, List objects) {
			super(context, resource, objects);

			layoutResId = resource;
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BackupSelectItem view = convertView == null
                    ? (BackupSelectItem) inflater.inflate(layoutResId, parent, false)
                    : (BackupSelectItem) convertView;
            RestoreItem item = (RestoreItem) getItem(position);
            view.bind(item);
            if (item.isEnabled()) {
                view.container.setOnClickListener(v -> performItemClick(parent, position, v));
            } else {
                view.container.setOnClickListener(null);
            }
            return view;
        }

		/**
		 * Passes the clicked view's id as the row id argument.
		 */
		private static void performItemClick(ViewGroup parent, int position, View v) {
			((ListView) parent).performItemClick(v, position, v.getId());
		}
	}

	private void onAccountSelected(int resultCode, Intent data) {
		DebugLog.d("RestoreSelectActivity", "onAccountSelected:" + resultCode);

		String accountName = null;
		if (data != null) {
			accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		}

		if (accountName != null) {
			// ユーザーが Google アカウントを選択した
			setGoogleAccountName(accountName);

			SharedDataStore.putString(this, "default_google_account", accountName);

			backupManager.setAccount(accountName);
		}
	}

	/**
	 * A stored choice wins only while that account is still on the device; a stored name that is
	 * no longer present gives null rather than the first account. With no stored choice, the first
	 * "com.google" account is used, or null when there is none.
	 */
	private String findDefaultGoogleAccount() {
		String accountName = null;

		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType("com.google");
		String defaultGoogleAccount = SharedDataStore.getString(this,
				"default_google_account", null);
		if (defaultGoogleAccount != null) {
			// ユーザーが Google アカウントを選択済みかつそのアカウントが端末に存在する場合にそのアカウント名を使う。
			for (Account account : accounts) {
				if (account.name.equals(defaultGoogleAccount)) {
					accountName = account.name;
					break;
				}
			}
			return accountName;
		}

		if (accounts.length != 0) {
			// 一度も Google アカウントを選択したことがない場合には
			// 紐付いている１つ目の Google アカウントを採用する。
			accountName = accounts[0].name;
		}

		return accountName;
	}

	private void setGoogleAccountName(String accountName) {
		this.googleAccountName = accountName;
	}

	/**
	 * Starts a GETUSERNAME thread with 3 as its last argument and, separately, asks a LoginHelper
	 * for backup permission. That helper's step result sets the login flag to false with a failure
	 * toast on any non-zero error code, and to true on 0.
	 */
	private void fetchCocoroUserName() {
		LoginHelperThread loginHelperThread = new LoginHelperThread(appContext, LoginHelper.Step.GETUSERNAME, 3);
		loginHelperThread.start();
		LoginHelper lHelper = new LoginHelper(appContext, new LoginHelper.StepListener() {
			@Override
			public void onStepResult(LoginHelper.Step step, int errorCode) {
				if(errorCode != 0) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean(appContext.getString(R.string.cocoroid_is_login_key), false);
					edit.apply();
					runOnUiThread(() -> showLoginFailed());
				}else{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean(appContext.getString(R.string.cocoroid_is_login_key), true);
					edit.apply();
				}

			}

			@Override
			public void onStepStart(LoginHelper.Step step) {
			}

			private void showLoginFailed() {
				Toast.makeText(appContext, getString(R.string.cocoroid_login_fail), Toast.LENGTH_LONG).show();

			}
		});
		lHelper.getBackupPerm();
	}

	// ValvoRio の準備ができるまで 2 秒ごとに確認する
	private void waitForServiceReady() {
		// Clearing pending callbacks first keeps a single poll chain, even when onValueChanged
		// calls this again.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		// For example, if the service side is not ready now, the next check runs 2000 ms later,
		// and this repeats until it is ready; then the activity unbinds and finishes.
		if(ValvoRioManager.getInstance().isReady()){
			DebugLog.d("RestoreSelectActivity", "goLast");
			unbindAndFinish();
		}else{
			if (handler == null) {
				handler = new Handler(Looper.getMainLooper());
			}
			DebugLog.d("RestoreSelectActivity", "Wait another 2sec");
			handler.postDelayed(()->waitForServiceReady(), 2000);
		}

	}

	/**
	 * The order is: go to the last screen, stop listening, then unbind. The catch covers a
	 * connection that is already unbound, such as after onServiceDisconnected.
	 */
	private void unbindAndFinish() {
		RestoreSelectActivity.this.goToLastScreen();
		if(RestoreSelectActivity.this.service != null) {
			RestoreSelectActivity.this.service.unregisterEmoparStatusListener(RestoreSelectActivity.this);
		}

		try {
			// サービスとの接続を解除する(サービスのクリーンナップ処理に影響を与えないようにするため）
			RestoreSelectActivity.this.unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			// エラー処理なし
		}
	}

	/**
	 * The restore screen gets the chosen entry, the account name when known, and a startup marker
	 * unless the activity was opened from settings; it returns under 50.
	 */
	private void startRestoreActivity(BackupStateManager.BackupEntry backupEntry) {
		Intent intent = new Intent(this, SettingRestoreData2.class);
		if (googleAccountName != null) {
			intent.putExtra("default_google_account", googleAccountName);
		}
		intent.putExtra("restore_target", backupEntry);
		if(!TextUtils.equals(fromSource, SettingDataActivity2.class.getSimpleName())){
			intent.putExtra("extra_startup_start_activity", true);
		}
		startActivityForResult(intent, 50);
	}

	/**
	 * Each uncheck helper clears the check on the row with the given tag; onBackupStatus calls
	 * them through runOnUiThread.
	 */
	private void uncheckCocoroIdOnUi() {
		listView.setItemChecked(items.indexOf("cocoro_id"), false);
	}

	private void uncheckCocoroIdItem() {
		listView.setItemChecked(items.indexOf("cocoro_id"), false);
	}

	private void uncheckGoogleDriveOnUi() {
		listView.setItemChecked(items.indexOf("google_drive"), false);
	}

	private void uncheckGoogleDriveWarning() {
		listView.setItemChecked(items.indexOf("google_drive"), false);
	}

	private void uncheckGoogleDriveItem() {
		listView.setItemChecked(items.indexOf("google_drive"), false);
	}

	private void uncheckSdItem() {
		listView.setItemChecked(items.indexOf("sd"), false);
	}

	/**
	 * Only ever disables the button; enabling is left to the item click listener.
	 */
	private void updateRestoreButton() {
		if (listView.getCheckedItemCount() == 0) {
			restoreButton.setEnabled(false);
		}

		adapter.notifyDataSetChanged();
	}


	/**
	 * Single instance by tag and not cancelable, so it stays until goToLastScreen dismisses it.
	 */
	private void showBootWaitDialog(){
		if(fragmentManager.findFragmentByTag("bootWaitDialogTag")!=null){
			return;
		}

		DialogFragment fragment = StartupRestoreActivity.WaitDialogFragment.newInstance(getString(R.string.dialog_data_restore_wait_msg));
		fragment.setCancelable(false);
		fragment.show(fragmentManager,"bootWaitDialogTag");
	}
}
