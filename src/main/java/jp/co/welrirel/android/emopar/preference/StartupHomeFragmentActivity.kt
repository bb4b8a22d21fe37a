/*
 * Full-screen screen for choosing a home location on a map child fragment tagged HomeChild and
 * saving it when the decide button is pressed. Each resume checks location permission, which may
 * itself show a request, rationale or settings dialog. It then either creates the map fragment
 * with the stored home or last location or updates the existing one, and tells the fragment it has
 * focus; pause tells it focus is gone. A granted permission result, or a resume that finds
 * permission held, moves on to a check that location is switched on. The button re-runs the
 * permission check with forced prompting; if permission is held, it saves the map's location as
 * home and finishes, or shows an error dialog.
 */
package jp.co.welrirel.android.emopar.preference

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.db.HomesDao
import app.db.LocationDb
import app.device.MaterialDialogs
import app.device.PermissionUtils
import app.permission.dialog.AppSettingsFragment
import app.permission.dialog.PermissionRationaleFragment
import app.permission.dialog.PermissionRequestFragment
import app.device2.LorroDorManager
import app.home.LocationPermissionFragment
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.util.app.MobileStepper
import jp.co.welrirel.android.systemwrapper.SecureSettingsWrapper
import settings.AppPreferences
import app.util.DebugLog
import app.util.LocationModeUtils

/**
 * 位置情報の許可ダイアログ表示用アクティビティ
 *
 * 全画面を使用してダイアログ表示する。
 *
 *
 */
class StartupHomeFragmentActivity : FragmentActivity(),
    AppSettingsFragment.SettingsListener,
    PermissionRationaleFragment.DismissListener,
    View.OnClickListener {
    /**
     * Permissions from the last REQUEST_PERMISSION result. It stays null until a result arrives
     * and is reset to null after the settings dialog is shown.
     */
    private var lastPermissions: Array<String>? = null
    private var resumeFlag = false
    /**
     * Lets the coarse-location rationale dialog show once unconditionally; after that it appears
     * only when the system says a rationale should be shown.
     */
    private var showRationale = true

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        val window = getWindow()
        // Hides the status bar and lets the layout extend under it.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val flags = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView.systemUiVisibility = flags
        setContentView(R.layout.activity_startup_home_fragment)
        val decideButton =
            findViewById<Button>(R.id.buttonDecideStartupHome)
        decideButton.setOnClickListener(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray) {
        // Only the first grant result is checked; with fine location listed first, a granted fine
        // location is enough to go on to the location-on check.
        when (requestCode) {
            REQUEST_PERMISSION -> {
                lastPermissions = permissions
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkGpsEnabled()
                }
            }
        }
    }

    public override fun onResume(){
        super.onResume()
        resumeFlag = false
        // Called with alwaysShow false, so a resume after a request has returned re-prompts only
        // when the system forbids a rationale or only coarse location is held.
        var permissionEnabled = checkLocationPermission(false)
        if(permissionEnabled){
            checkGpsEnabled()
            AppPreferences.getInstance().putBoolean(
                "ExplainBGEnable",true)
        }
        val mfName = "HomeChild"
        val fragmentManager = supportFragmentManager
        var fragmentChild = fragmentManager.findFragmentByTag(mfName)
        // Computed on every resume, so an existing fragment is moved back to the stored location
        // each time permission is held; the value may be null.
        var location = getCurrentLocation()

        if(fragmentChild == null){
            // 位置情報フラグメントが無い場合はfragment生成
            fragmentChild = StartupHomeMapFragment()
            val fragmentArgs = Bundle()
            fragmentArgs.putParcelable("FragmentLocation",location)
            fragmentArgs.putString("FragmentType", getResources().getString(R.string.home))
            // The fragment learns at creation whether permission was held; an existing fragment is
            // updated only when it is.
            fragmentArgs.putBoolean("FragmentPermissionGranted",permissionEnabled)
            fragmentChild.setArguments(fragmentArgs)
            val transaction = fragmentManager.beginTransaction()
            transaction.add(R.id.mapFragmentContainer, fragmentChild, mfName)
            transaction.commit()
        }else{
            // 既にフラグメントが有る場合は位置を更新
            if(permissionEnabled){
                // Throws ClassCastException if the HomeChild fragment is not a
                // StartupHomeMapFragment.
                val mapFragment = fragmentChild as StartupHomeMapFragment
                mapFragment.setLocation(location)
                mapFragment.enableMyLocation()
            }
        }
        // The child must implement FocusListener or this cast throws; onPause pairs this with
        // onFocusExit.
        val page = fragmentChild as MobileStepper.FocusListener
        page.onFocusEnter()
    }

    public override fun onPause(){
        val fragmentManager = supportFragmentManager
        val fragmentMain =
            fragmentManager.findFragmentByTag("HomeChild")
        // onPause tolerates a missing fragment, whereas onResume always has one by the time it
        // casts.
        if (fragmentMain != null) {
            val page = fragmentMain as MobileStepper.FocusListener
            page.onFocusExit()
        }
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // An IllegalStateException from state saving is logged and swallowed.
        try {
            super.onSaveInstanceState(outState)
        } catch (e: IllegalStateException) {
            DebugLog.logError("HomeFragment", e.message)
        }
    }

    /**
     * The settings dialog's negative and cancel answers are ignored; the next resume runs the
     * permission check again.
     */
    override fun onNegative(
        dialog: DialogInterface,
        which: Int){}

    override fun onCancel(dialog: DialogInterface){}

    /**
     * Returns true only when every permission in locationRequestPermissions is held; every other
     * path returns false after at most one dialog. Example: on the first resume lastPermissions is
     * null, so the request dialog appears. After a denial where the system still allows a
     * rationale, a resume shows the settings route only if just coarse location is held, while a
     * button press asks again.
     */
    private fun checkLocationPermission(alwaysShow: Boolean): Boolean{
        val ok = PermissionUtils.hasAllPermissions(
            applicationContext, locationRequestPermissions
        )
        if(ok){
            return true
        }

        // 要求済みの権限を再要求できない場合は設定誘導ダイアログを表示
        if(lastPermissions != null){
            // When the system would show no rationale for a returned request, asking again would
            // not show the prompt, so the settings dialog is used instead.
            if(!PermissionUtils.shouldShowRationale(
                    this, lastPermissions!!)
            ){
                showLocationPermissionDialog()
                return false;
            }
        }
        if(alwaysShow || lastPermissions == null){
            showLocationRequest()
            return false
        }

        if(hasCoarseLocationPermission()){
            showLocationPermissionDialog()
            return false
        }
        return false;
    }

    private fun checkGpsEnabled() {
        if(LocationModeUtils.isLocationOn(applicationContext)){
            // When location is on, the secure setting location_mode is written as 3 through the
            // wrapper and no dialog appears.
            SecureSettingsWrapper.putInt(applicationContext,
                "location_mode", 3
            )
            return
        }
        val fragmentManager = supportFragmentManager
        val fragment =
            fragmentManager.findFragmentByTag("GPS_PROMPT_DIALOG")
        // The location settings dialog is non-cancelable and is added only when none with its tag
        // exists.
        if (fragment == null) {
            val df: DialogFragment = LocationPermissionFragment.LocationSettingsDialog()
            df.setCancelable(false)
            df.show(fragmentManager,"GPS_PROMPT_DIALOG")
        }
    }

    /**
     * Prefers the saved home record's location and falls back to the last location in LocationDb;
     * returns null when neither has one.
     */
    private fun getCurrentLocation(): Location? {
        val record = HomesDao.getHomeRecord(applicationContext)
        var location = record?.getLocation()
        if (location == null) {
            location = LocationDb.getLastLocation(applicationContext)
        }
        return location
    }

    /**
     * Returns the newer of the last GPS and network fixes after dropping any fix whose accuracy is
     * 100 m or more. It returns null without fine location or when neither fix qualifies. Example:
     * GPS at time 1000 with accuracy 20 and network at 2000 with accuracy 50 returns the network
     * fix; with equal times the network fix wins.
     */
    private fun queryLastKnownLocation(): Location? {
        val appContext = applicationContext
        if (ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            DebugLog.debugLog(
                "StartupHomeFragment",
                "permission not granted."
            )
            return null
        }
        val manager =
            appContext.getSystemService(LOCATION_SERVICE) as LocationManager

        @SuppressLint("MissingPermission")
        var location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)

        @SuppressLint("MissingPermission")
        var network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        if (!isAccurate(location)) {
            location = null
        }
        if (!isAccurate(network)) {
            network = null
        }
        if (location != null) {
            return if (network == null || network.time < location.time) {
                location
            } else {
                network
            }
        } else if (network == null) {
            return null
        }
        return network
    }

    private fun isAccurate(location: Location?): Boolean {
        // Accuracy is in meters and must be strictly below 100; a null fix never counts.
        return location != null && location.accuracy < 100
    }

    /**
     * Always false below Android 12 (S), where coarse location is not in the requested set.
     */
    private fun hasCoarseLocationPermission(): Boolean{
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(applicationContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns false and saves nothing when the HomeChild fragment is missing or has no location,
     * when isBetterLocation returns true for that location, or when the location is exactly 0,0.
     * Otherwise it stores a last known position if one exists, inserts the home with the current
     * time, and may send an event.
     */
    private fun saveHomeLocation(): Boolean{
        val fragmentManager = supportFragmentManager
        val fragment = fragmentManager.findFragmentByTag("HomeChild")
        if (fragment == null) {
            return false
        }
        // The cast throws if the fragment is not a LocationPreferenceBase; past the tag check,
        // home is never null.
        val home = fragment as LocationPreferenceBase?
        var location = home!!.getCurrentLocation()
        if (location == null) {
            return false
        }
        if (home!!.isBetterLocation(location)) {
            return false
        }
        val validLocation =
            !(location.latitude == 0.0 && location.longitude == 0.0)
        if (!validLocation) {
            return false
        }
        // The fragment's last known location is preferred and the system query is only a fallback;
        // when both are null, nothing is stored under KEY_STARTUP_CURRENT_LOCATION.
        var lastLocation: Location? = home!!.getLastKnownLocation()
        if(lastLocation == null){
            lastLocation = queryLastKnownLocation()
        }
        if(lastLocation != null){
            AppPreferences.getInstance().putLocation(
                "KEY_STARTUP_CURRENT_LOCATION",
                lastLocation
            )
        }
        HomesDao.insertHome(
            applicationContext, System.currentTimeMillis(),
            location.getLatitude(), location.getLongitude(), 1, 1
        )
        // The location event is sent only when the fragment is a HomeLocationFragment; the home
        // row is inserted either way.
        if (home is HomeLocationFragment) {
            val b = Bundle()
            b.putParcelable("ParamInsertLocation", location)
            LorroDorManager.getInstance(applicationContext)
                .sendEvent("Location", "HomeSetting", b)
        }
        return true
    }

    /**
     * On failure a single error dialog is shown; the caller uses the result to decide whether to
     * finish.
     */
    private fun saveLocationOrShowError(): Boolean{
        var rv = saveHomeLocation()
        if(!rv) {
            val sb = resources.getString(R.string.home_no_get_location_title)
            val message = resources.getString(R.string.home_error_get_location_message)
            showAlertDialog(sb, message)
        }
        return rv
    }

    private fun showAlertDialog(title: String, message: String) {
        val fragmentManager = supportFragmentManager
        val fragment =
            fragmentManager.findFragmentByTag("alertDialogTag")
        if (fragment != null) {
            return
        }
        val df: DialogFragment = MessageDialogFragment.newInstance(
            title, message
        )
        // Running the pending transaction at once makes the tag visible to the check above, so a
        // quick second failure does not add a second dialog.
        df.show(fragmentManager, "alertDialogTag")
        // 表示を即時に確定させる
        fragmentManager.executePendingTransactions()
    }

    /**
     * Chooses between an untagged coarse-location rationale dialog and the tagged app settings
     * dialog; the tag check above only stops the settings dialog from stacking. Example: with only
     * coarse location held, the first call shows the rationale dialog and clears showRationale. A
     * later call shows it again only if the system still reports a rationale for coarse location;
     * otherwise it shows the settings dialog.
     */
    private fun showLocationPermissionDialog() {
        val mgr = supportFragmentManager
        val permissionDialog =
            mgr.findFragmentByTag("permissionNotGrantedDialog")
        if(permissionDialog != null){
            return
        }

        var message: String
        if(hasCoarseLocationPermission() &&
            (showRationale ||
                    shouldShowRequestPermissionRationale(
                        Manifest.permission.ACCESS_COARSE_LOCATION))) {
            showRationale = false
            MaterialDialogs.createDialogBuilderWithTitleRes(this,R.string.check)
                .setMessage(R.string.explain_coarse_rationale)
                .setPositiveButton(R.string.ok){
                    di, which -> onRationaleConfirmed(di,which)
                }
                .create().show()
        } else {
            message = AppSettingsFragment.getPermissionMessage(
                this.applicationContext)
            val df = AppSettingsFragment.newInstance(
                message, REQUEST_APP_SETTINGS)
            df.show(mgr, "permissionNotGrantedDialog")
            // Clearing lastPermissions sends the next checkLocationPermission call to
            // showLocationRequest rather than back to this dialog.
            lastPermissions = null
        }
    }

    /**
     * The OK button of the coarse rationale dialog requests the full location set; the answer
     * returns through onRequestPermissionsResult with REQUEST_PERMISSION.
     */
    private fun onRationaleConfirmed(di: DialogInterface, which: Int){
        ActivityCompat.requestPermissions(this,
            locationRequestPermissions, REQUEST_PERMISSION)
    }

    /**
     * Shows a non-cancelable PermissionRequestFragment for the location permissions with
     * REQUEST_PERMISSION, unless one tagged locationPermissionDialog is already present.
     */
    private fun showLocationRequest(){
        val mgr = supportFragmentManager
        val permissionDialog =
            mgr.findFragmentByTag("locationPermissionDialog")
        if (permissionDialog != null) {
            return
        }
        val df = PermissionRequestFragment.newInstance(
            locationRequestPermissions, REQUEST_PERMISSION)
        df.setCancelable(false)
        df.show(mgr, "locationPermissionDialog")
    }

    override fun onDismiss(dialog: DialogInterface){
        // 現状無処理
    }

    override fun onClick(v: View?) {
        // The order of the short-circuit matters: saving is tried only when permission is held,
        // and the screen closes only when the save succeeds.
        if(checkLocationPermission(true) && saveLocationOrShowError()){
            finish()
        }
    }

    /**
     * A simple OK dialog built from its title and message arguments; it must be created through
     * newInstance, because missing arguments or a missing title throw.
     */
    class MessageDialogFragment : DialogFragment(){
        override fun onCreateDialog(
            savedInstanceState: Bundle?): Dialog {
            val args = arguments!!
            val title = args.getString(KEY_TITLE)
            val message = args.getString(KEY_MESSAGE)
            return MaterialDialogs.createDialogBuilderWithTitle(requireActivity(), title!!)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, null)
                .create()
        }

        companion object {
            private const val KEY_TITLE = "title"
            private const val KEY_MESSAGE = "message"
            fun newInstance(title: String, message: String): MessageDialogFragment {
                val args = Bundle()
                args.putString(KEY_TITLE, title)
                args.putString(KEY_MESSAGE, message)
                val fragment = MessageDialogFragment()
                fragment.arguments = args
                return fragment
            }
        }
    }

    companion object {
        private const val REQUEST_PERMISSION = 100
        private const val REQUEST_APP_SETTINGS = 200
        /**
         * Fine location is always requested, plus coarse location on Android 12 (S) and later;
         * listOfNotNull drops the null entry on older versions.
         */
        private val locationRequestPermissions = listOfNotNull(
            Manifest.permission.ACCESS_FINE_LOCATION,
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                Manifest.permission.ACCESS_COARSE_LOCATION else null
        ).toTypedArray()
    }
}
