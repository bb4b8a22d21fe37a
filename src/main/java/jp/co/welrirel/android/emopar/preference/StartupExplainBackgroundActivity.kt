/*
 * Shows an explanation screen for background location with allow and deny buttons, and records how
 * far the user got as an integer preference that only ever rises. onCreate wires the buttons.
 * onResume checks whether activity recognition and background location are already held, then
 * either finishes or asks for activity recognition once through a rationale dialog.
 * onRequestPermissionsResult sends the system's answer either to finishing or to a settings
 * dialog. The button handlers and the settings dialog callbacks each record their own state number
 * through savePermissionState.
 */
package jp.co.welrirel.android.emopar.preference

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.device.PermissionUtils
import app.permission.dialog.AppSettingsFragment
import app.permission.dialog.PermissionRationaleFragment
import app.permission.dialog.SettingsDialogFragment
import app.device2.VellaNixPowerManager
import jp.co.welrirel.android.emopar.R
import app.util.ProductCheck

/**
 * 位置情報の許可ダイアログ表示用アクティビティ
 */
class StartupExplainBackgroundActivity : AppCompatActivity(),
    SettingsDialogFragment.SettingsListener {
    /**
     * Lets requestPermissionOrFinish show the rationale dialog only on the first resume of this
     * instance that finds activity recognition missing; any later such resume finishes the screen
     * instead.
     */
    private var firstRequest = true
    /**
     * Set by the allow button so that the resume following the system background location prompt
     * skips the granted-and-finish check once; onResume clears it again.
     */
    private var backgroundRequested = false
    override fun onCreate(
        savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.explain_background)
        var btn: Button
        btn = findViewById(R.id.buttonAllowBackgroundLocation)
        btn.setOnClickListener(this::onAllowClick)
        btn = findViewById(R.id.buttonDenyBackgroundLocation)
        btn.setOnClickListener(this::onDenyClick)
        // Records state 1 on every creation; because savePermissionState only raises the stored
        // value, a recreation after a higher state leaves it unchanged.
        savePermissionState(1)
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray){
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )
        // Activity recognition is checked first. When it is missing and the system would no longer
        // show a rationale for the returned permissions, the app settings dialog is shown;
        // otherwise the screen just closes.
        if(!isActivityRecognitionGranted()) {
            if(!PermissionUtils.shouldShowRationale(this,permissions)){
                showPermissionNotGrantedDialog()
                return
            }
            finish()
            return
        }

        // When fine and background location are both held the screen closes; the request code
        // check below still runs, but it acts only on a denied first result.
        if(isBackgroundLocationGranted()) {
            finish()
        }
        if (requestCode == REQUEST_BACKGROUND_LOCATION) {
            // grantResults can be empty when the request is interrupted, so its size is checked
            // before the first entry is read.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                showBackgroundDeniedDialog()
            }
        }
    }

    public override fun onResume(){
        super.onResume()
        var granted = isActivityRecognitionGranted()
        var bgGranted = isBackgroundLocationGranted()
        // Example: after the allow button, backgroundRequested is true, so this resume only clears
        // it and does not finish even if both checks pass; the next resume with both held records
        // state 7 and finishes.
        if(backgroundRequested){
            backgroundRequested = false
        }else if(granted && bgGranted){
            savePermissionState(7)
            finish()
        }
        // The activity recognition request is skipped while a dialog tagged
        // permissionNotGrantedDialog is present. That covers both the app settings dialog and the
        // background denied dialog, since they share the tag.
        if(!granted) {
            val mgr = supportFragmentManager
            val permissionDialog =
                mgr.findFragmentByTag("permissionNotGrantedDialog")
            if (permissionDialog != null) return
            requestPermissionOrFinish()
        }
    }

    private fun requestPermissionOrFinish(){
        if (firstRequest) {
            firstRequest = false
            showPermissionDialog()
        } else {
            finish()
        }
    }

    /**
     * Asks only for the entries of requiredPermissions that are still missing, builds the message
     * from them, and shows a non-cancelable rationale dialog; the tag check keeps a second copy
     * from being added.
     */
    private fun showPermissionDialog(){
        val fragmentManager = supportFragmentManager
        val permissionDialog =
            fragmentManager.findFragmentByTag("permission_request_dialog")
        if (permissionDialog != null) { return }
        val permissions = PermissionUtils.getMissingPermissions(
            applicationContext,
            requiredPermissions
        )
        val message = PermissionRationaleFragment.buildPermissionMessage(
            this,
            permissions
        )
        val df = PermissionRationaleFragment.newInstance(
            message,
            permissions,
            REQUEST_PERMISSION
        )
        df.setCancelable(false)
        df.show(fragmentManager, "permission_request_dialog")
    }

    /**
     * Shows a non-cancelable app settings dialog with REQUEST_APP_SETTINGS, at most one at a time
     * by tag.
     */
    private fun showPermissionNotGrantedDialog(){
        val mgr = supportFragmentManager
        val permissionDialog =
            mgr.findFragmentByTag("permissionNotGrantedDialog")
        if(permissionDialog != null){
            return
        }
        val message = this.getString(R.string.permission_message_message)
        val df = AppSettingsFragment.newInstance(message, REQUEST_APP_SETTINGS)
        df.setCancelable(false)
        df.show(mgr, "permissionNotGrantedDialog")
    }

    /**
     * Counts as granted when either of the two device checks passes, so the runtime permission is
     * consulted only when both are false.
     */
    private fun isActivityRecognitionGranted(): Boolean {
        return ProductCheck.isUnlistedDevice(applicationContext)
                || VellaNixPowerManager.isVellaNixAvailable(
            applicationContext
        )
                || checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Requires both fine and background location; background alone returns false.
     */
    private fun isBackgroundLocationGranted(): Boolean {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun showBackgroundDeniedDialog(){
        // Records state 4 before showing the dialog, so the stored value reaches at least 4 even
        // if the dialog is never answered.
        savePermissionState(4)
        // Formats the ARGB color int as eight hex digits and drops the first two (alpha), so the
        // message gets six RGB digits; for example, 0xFF808080 gives "ff808080" and then "808080".
        val color = String.format("%08x", ContextCompat.getColor(applicationContext,
            R.color.gray2))
        val message = this.getString(R.string.permission_background_message,color.substring(2))
        val df = SettingsDialogFragment.newInstance(message, REQUEST_BACKGROUND_LOCATION)
        // Shares its tag with the app settings dialog, so onResume and
        // showPermissionNotGrantedDialog treat it as already showing. Unlike that dialog it stays
        // cancelable, and its answers come back through the onSettings callbacks.
        df.show(supportFragmentManager, "permissionNotGrantedDialog")
    }

    private fun onAllowClick(view: View){
        savePermissionState(3)
        backgroundRequested = true
        // The system prompt is requested only when the system reports that a rationale should be
        // shown; in every other case the settings dialog is shown instead.
        if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)){
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                REQUEST_BACKGROUND_LOCATION
            )
        }else{
            showBackgroundDeniedDialog()
        }
    }

    /**
     * Records state 2 and closes without requesting anything.
     */
    private fun onDenyClick(view: View){
        savePermissionState(2)
        finish()
    }

    /**
     * A positive answer from the settings dialog records state 6; a negative answer and a cancel
     * both record 5.
     */
    override fun onSettingsPositive(
        dialog: DialogInterface,
        which: Int){
        savePermissionState(6)
    }

    override fun onSettingsNegative(
        dialog: DialogInterface,
        which: Int){
        savePermissionState(5)
    }

    override fun onSettingsCancel(
        dialog: DialogInterface
    ){
        savePermissionState(5)
    }

    /**
     * Writes state only when it exceeds the stored value, which defaults to 0, so the preference
     * never decreases. With 4 stored, a call with 2 or 4 writes nothing and a call with 6 writes
     * 6. apply() writes asynchronously.
     */
    private fun savePermissionState(state: Int) {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val current = pref.getInt("preference_background_permission", 0)
        if(current < state){
            pref.edit().putInt("preference_background_permission",state).apply()
        }
    }

    /**
     * The request codes are passed to the dialogs and the system; REQUEST_BACKGROUND_LOCATION is
     * the only one the result handler tests directly.
     */
    companion object {
        private const val REQUEST_PERMISSION = 100
        private const val REQUEST_APP_SETTINGS = 200
        private const val REQUEST_BACKGROUND_LOCATION = 600
        private val requiredPermissions =
                arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
    }
}
