/*
 * Runs one step of a MobileStepper flow in which the user sets the location for one place kind: 1
 * home, 2 work or 3 default, taken from the "type" argument. On focus entry it checks location
 * permissions. It then creates a child picker once, HomeLocationFragment on the NFP edition and
 * HomeMapFragment otherwise, seeds it with the best known location and forwards focus events to
 * it. On back-press validation it reads the child's chosen location, rejects missing, (0, 0) or,
 * for home, default-pin positions, stores it through HomesDao and shows an alert on failure.
 * Permission results are only flagged when they arrive and are acted on in onResume.
 */
package jp.co.welrirel.android.emopar.preference;

import app.db.HomesDao;
import app.db.LocationDb;

import app.device.PermissionUtils;

import app.device2.LorroDorManager;

import app.permission.dialog.AppSettingsFragment;
import app.permission.dialog.PermissionRationaleFragment;

import app.util.DebugLog;

import location.HomeOfficeDetector;

import jp.co.welrirel.android.systemwrapper.EditionUtility;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.util.app.MobileStepper;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;

/**
 * 自宅・会社設定ページ.
 * レイアウト内に、自宅・会社毎に対応するFragmentを追加しています。
 */
public class HomeFragment extends Fragment
	implements PermissionRationaleFragment.DismissListener,
		AppSettingsFragment.SettingsListener,
		MobileStepper.StepValidator,
		MobileStepper.FocusListener {

	/**
	 * Both fine and background location must be granted for hasAllPermissions to pass; the
	 * rationale dialog requests exactly this array.
	 */
	private static final String[] PERMISSIONS;

	static {
		List<String> list = new ArrayList<>();
		list.add(Manifest.permission.ACCESS_FINE_LOCATION);
		list.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		PERMISSIONS = list.toArray(new String[0]);
	}

	/**
	 * Set when the result for request code 100 arrives; onResume consumes and clears it so the
	 * follow-up runs once per result.
	 */
	private boolean permissionRequested = false;
	/**
	 * Set in onFocusEnter when a stored kind-3 record is found, and read through
	 * isUsingDefaultLandmark.
	 */
	private boolean usingDefaultLandmark = false;

	// 場所チェック有無フラグ
	private boolean locationChecked = false;
	/**
	 * Display name of the place kind, passed to the child as "FragmentType" for its messages.
	 */
	private String fragmentType;

	/**
	 * Drives the texts, the HomesDao lookup and the type stored on insert. A value other than 1, 2
	 * or 3 gets home text here, but the kind-3 lookup in onFocusEnter and the work alert texts.
	 */
	private int fragmentKind;
	/**
	 * Set in onFocusEnter when a kind-2 office record exists.
	 */
	private boolean usingHomeLandmark = false;

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate( R.layout.home_fragment, null );

		// Falls back to home when there are no arguments or no "type" key.
		fragmentKind = 1;
		Bundle bundle = getArguments();
		if (bundle != null) {
            fragmentKind = bundle.getInt("type", 1);
        }

		fragmentType = getResources().getString( R.string.txt_home );
		if ( fragmentKind == 2 ) {
			fragmentType = getResources().getString( R.string.txt_work );
		} else if ( fragmentKind == 3 ) {
			fragmentType = getResources().getString( R.string.txt_default );
		}
		getTag();
		return view;
	}

	/**
	 * Keeps title and message in arguments so the dialog can be rebuilt after recreation; OK just
	 * closes it. HomeMapFragment also uses it.
	 */
	static public class AlertMessageDialog extends DialogFragment {
		public static AlertMessageDialog newInstance(String title, String message) {
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("message", message);
			AlertMessageDialog dialogFragment = new AlertMessageDialog();
			dialogFragment.setArguments(args);
			return dialogFragment;
		}

		@Override
		@NonNull
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			String title = args.getString("title");
			String message = args.getString("message");
			return new AlertDialog.Builder( getActivity() )
					.setTitle( title )
					.setMessage( message )
					.setPositiveButton( R.string.zz_ok, null )
					.create();
		}
	}

	private void showAlert( String title, String message ) {
		FragmentManager manager = getChildFragmentManager();
		// The tag lookup stops a second alert from stacking on one already shown.
		Fragment dialog = manager.findFragmentByTag("alertDialogTag");
		if( dialog != null ){
			return;
		}
		AlertMessageDialog dialogFragment = AlertMessageDialog.newInstance(title, message);
		dialogFragment.show(manager,"alertDialogTag");
		// Runs the show transaction immediately, so a repeated call right after finds the tag and
		// returns.
		manager.executePendingTransactions();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// Only records that the request finished; the grant state is checked again in onResume.
		if (requestCode == 100) permissionRequested = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!permissionRequested) return;
		permissionRequested = false;
		if (PermissionUtils.hasAllPermissions(getActivity(), PERMISSIONS)) {
			return;
		}
		// When the helper says no rationale should be shown, the user gets the app-settings dialog
		// instead of a new request.
		if (!PermissionUtils.shouldShowRationale(getActivity(), PERMISSIONS)) {
			showPermissionNotGrantedDialog();
		} else {
			showPermissionRequestDialog();
		}
	}

	/**
	 * The dialog callbacks need no action in this step.
	 */
	@Override
	public void onCancel(DialogInterface dialogInterface) {
		// nop
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		// nop
	}

	@Override
	public void onNegative(DialogInterface dialogInterface, int which) {
		// nop
	}

	private void showPermissionNotGrantedDialog() {
		FragmentManager manager = getChildFragmentManager();
		Fragment dialog = manager
				.findFragmentByTag("permissionNotGrantedDialog");
		if (dialog != null) return;
		AppSettingsFragment.newInstance(
				AppSettingsFragment.getSummary(getActivity()),
				200)
				.show(manager, "permissionNotGrantedDialog");
	}

	private void showPermissionRequestDialog() {
		FragmentManager manager = getChildFragmentManager();
		Fragment dialog =
				manager.findFragmentByTag("permissionRequestDialog");
		if (dialog != null) return;
		// Request code 100 is the one onRequestPermissionsResult checks for.
		PermissionRationaleFragment.newInstance(
				PermissionRationaleFragment
						.buildPermissionMessage(getActivity(), PERMISSIONS),
				PERMISSIONS, 100)
				.show(manager, "permissionRequestDialog");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// An IllegalStateException from the superclass is only logged, so saving state never
		// throws from here.
		try {
			super.onSaveInstanceState(outState);
		} catch (IllegalStateException e) {
			DebugLog.logInfo( "HomeFragment", e.getMessage() );
		}
	}

	/**
	 * 現在の位置設定値を確認してDBへの保存を試みます。
	 * @return 保存に成功した場合にはtrue
	 */
	private boolean saveCurrentLocation() {
		// Reads the child that onFocusEnter registers under "HomeChild"; until that child exists,
		// saving fails.
		FragmentManager manager = getChildFragmentManager();
		LocationPreferenceBase fragmentChild =
				(LocationPreferenceBase) manager.findFragmentByTag("HomeChild");
		if (fragmentChild == null) return false;

		// 位置指定をチェック
		Location location = fragmentChild.getCurrentLocation();
		if (location == null) return false;

		// For home only, a location accepted by isBetterLocation is refused; with HomeMapFragment
		// that is anything within 10 m of its default pin, so an untouched pin cannot be saved as
		// home.
		if (fragmentKind == 1
                && fragmentChild.isBetterLocation( location )) {
			return false;
		}

		// Exactly (0, 0) is treated as no location.
		if (location.getLatitude() == 0 && location.getLongitude() == 0) {
			return false;
		}

		// 自宅登録
		HomesDao.insertHome(getActivity().getApplicationContext(),
				System.currentTimeMillis(),
				location.getLatitude(),
				location.getLongitude(),
				fragmentKind, 1);

		// 自宅設定の利用イベントを送信
		if (fragmentChild instanceof HomeLocationFragment) {
			// Only the HomeLocationFragment child sends the usage event, with the saved Location
			// under "ParamInsertLocation".
			Bundle bundle = new Bundle();
			bundle.putParcelable("ParamInsertLocation", location);
			LorroDorManager instance = LorroDorManager.getInstance(getActivity().getApplicationContext());
			instance.sendEvent("Location", "HomeSetting", bundle);
		}

		return true;
	}

	@SuppressWarnings("WeakerAccess")
	boolean isUsingHomeLandmark() {
		return usingHomeLandmark;
	}

	@SuppressWarnings("WeakerAccess")
	boolean isUsingDefaultLandmark() {
		return usingDefaultLandmark;
	}

	/**
	 * 位置情報を保存します。
	 * 保存に失敗した場合にはアラートを表示します。
	 *
	 * @return 保存に成功した場合にはtrue
	 */
	@SuppressWarnings("WeakerAccess")
	boolean checkLocationOrAlert() {
		// 場所の登録チェック
		boolean result = saveCurrentLocation();

		if (!result) {
			String title;
			String message;
			// Kind 1 uses the home error texts; every other kind uses the work texts.
			if (fragmentKind == 1) {
				title = getResources().getString(R.string.txt_home_confirm_error_msg_title);
				message = getResources().getString(R.string.txt_home_confirm_error_msg);
			} else {
				title = getResources().getString(R.string.txt_work_confirm_error_msg_title);
				message = getResources().getString(R.string.txt_work_confirm_error_msg);
			}
			showAlert(title, message);
		}
		return result;
	}

	/**
	 * Moving forward always passes; going back passes if locationChecked is set, and otherwise
	 * tries to save, showing an alert on failure.
	 */
	@Override
	public boolean validate(boolean pressBackButton) {
		// 戻るボタンでない場合は検証をスキップ
		if (!pressBackButton) return true;
		// 場所をチェック済みの場合はtrue
		if (locationChecked) return true;
		// 位置情報設定があるかチェックし警告する
		return checkLocationOrAlert();
	}

	@Override
	public void onFocusExit() {
		// Forwards only when the child exists; the cast requires the child to implement
		// FocusListener.
		FragmentManager manager = getChildFragmentManager();
		Fragment fragment = manager.findFragmentByTag("HomeChild");
		if (fragment != null) {
			((MobileStepper.FocusListener) fragment).onFocusExit();
		}
	}

	@Override
	public void onFocusEnter() {
		// Cleared on every entry, so a check from an earlier visit does not carry over.
		locationChecked = false;

		// 権限をチェック
		if (!PermissionUtils.hasAllPermissions(getActivity(), PERMISSIONS)) {
			showPermissionRequestDialog();
		}

		// 既存のFragmentが有る場合はこのメソッドをコール
		FragmentManager manager = getChildFragmentManager();
		Fragment fragment = manager.findFragmentByTag("HomeChild");
		Location lastLocation = null;
		// The child is created once and kept under "HomeChild", which saveCurrentLocation and
		// onFocusExit look up. Later focus events reuse it and only forward onFocusEnter.
		if( fragment == null ){
			// Seed order: the "FragmentLocation" argument, then the stored record for this kind,
			// then, outside the NFP edition, the last device location from LocationDb; the result
			// may still be null.
			Bundle args = getArguments();
			if (args != null) {
				lastLocation = args.getParcelable("FragmentLocation");
			}
			if (lastLocation == null) {
				LandmarkData data = null;
				if( fragmentKind == 1 ){
					data = HomesDao.getHomeRecord( getActivity() );
				} else if ( fragmentKind == 2 ) {
					data = HomesDao.getOfficeRecord( getActivity() );
					if (data != null) usingHomeLandmark = true;
				} else {
					data = HomesDao.getSpeakablePlaceRecord( getActivity() );
					if (data != null) usingDefaultLandmark = true;
				}
				if( data != null ){
					lastLocation = data.getLocation();
				}

				// On the NFP edition there is no fallback to the last device location.
				if ( lastLocation == null && !EditionUtility.isNfpEdition(getActivity())) {
					// 前回の位置を継承
					lastLocation = LocationDb.getLastLocation(getActivity());
				}
			}

			if (EditionUtility.isNfpEdition(getActivity())) {
				fragment = new HomeLocationFragment();
			} else {
				fragment = new HomeMapFragment();
			}
			Bundle bundle = new Bundle();
			bundle.putParcelable("FragmentLocation", lastLocation);
			bundle.putString("FragmentType", fragmentType);
			bundle.putInt("FragmentKind", fragmentKind);
			// A snapshot taken at creation; a later grant does not change this argument.
			bundle.putBoolean("FragmentPermissionGranted",
					PermissionUtils.hasAllPermissions(getActivity(), PERMISSIONS));
			fragment.setArguments(bundle);
			FragmentTransaction fragmentTransaction = manager.beginTransaction();
			fragmentTransaction.add( R.id.home_fragment_child, fragment, "HomeChild");
			fragmentTransaction.commit();
		}
		((MobileStepper.FocusListener) fragment).onFocusEnter();

	}

	/**
	 * Removes every kind-2 record; an unconfirmed office is first reported to HomeOfficeDetector
	 * as deleted, using its location.
	 */
	public void recordHomeChoice() {
		// 会社の登録を解除
		LandmarkHomeData office = HomesDao.getOfficeRecord(
				getActivity().getApplicationContext());
		if (office != null && !office.isConfirmed()) {
			HomeOfficeDetector.addDeletedOffice(
					getActivity().getApplicationContext(),
					office.getLocation());
		}
		// 削除
		HomesDao.deleteHomesByType(
				getActivity().getApplicationContext(),
				2 );
	}

	/**
	 * Removes every kind-3 record.
	 */
	void recordWorkChoice() {
		// 種別3の場所の登録を解除
		HomesDao.deleteHomesByType(
				getActivity().getApplicationContext(),
				3 );
	}
}
