/*
 * Screen that asks for background location and records in default shared preferences how far the
 * user got, as a numeric stage. Grant either opens the system request or, when the rationale check
 * is false, shows the settings dialog. A denial in the request result also leads to that dialog,
 * whose three callbacks record their own stages. Each time the screen resumes, it closes itself
 * once fine and background location are both granted. savePermissionStage only raises the stored
 * stage, so the value reflects the furthest step reached.
 */
package jp.co.welrirel.android.emopar.preference

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.permission.dialog.SettingsDialogFragment
import jp.co.welrirel.android.emopar.R

/**
 * バックグラウンド位置情報取得を許可画面
 */
class ExplainBackgroundActivity : AppCompatActivity(),
    SettingsDialogFragment.SettingsListener {

    /**
     * Set by the grant button. When the launch intent carries EXTRA_SKIP_PERMISSION_CHECK, the
     * permission check in onResume runs only after this flag is true.
     */
    private var requestedBackgroundPermission: Boolean = false

    private fun savePermissionStage(stage: Int) {
        val drPreference = PreferenceManager.getDefaultSharedPreferences(this)
        // Missing values read as 0. Lower or equal stages are ignored: with 4 stored, saving 3
        // keeps 4, while saving 6 stores 6.
        if (drPreference.getInt(PREF_BACKGROUND_PERMISSION, 0) < stage) {
            drPreference.edit { putInt(PREF_BACKGROUND_PERMISSION, stage) }
        }
    }

    private fun onGrantClick(view: View) {
        savePermissionStage(PREF_BACKGROUND_PERMISSION_STAGE_GRANT)

        requestedBackgroundPermission = true
        // The system request is issued only when this check returns true; otherwise the settings
        // dialog is shown directly.
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                PERMISSION_REQUEST_CODE
            )
        } else {
            showPermissionDeniedDialog()
        }
    }

    private fun onSkipClick(view: View) {
        savePermissionStage(PREF_BACKGROUND_PERMISSION_STAGE_SKIP)
        finish()
    }

    private fun showPermissionDeniedDialog() {
        savePermissionStage(PREF_BACKGROUND_PERMISSION_STAGE_DENY_DIALOG)

        @SuppressLint("ResourceType") val appCommonColor1ARGBStringId =
            ContextCompat.getColor(applicationContext, R.color.emopa_color_app_common_active)
        // %08x prints the ARGB color as eight hex digits, and substring(2) drops the alpha pair.
        // For example, 0xFF3366CC becomes "ff3366cc" and then "3366cc", which is passed into the
        // message string.
        val text = String.format("%08x", appCommonColor1ARGBStringId)
        val message = getString(R.string.permit_background_location_need_permission, text.substring(2))
        SettingsDialogFragment.newInstance(message, PERMISSION_REQUEST_CODE)
            .show(supportFragmentManager, "permissionNotGrantedDialog")
    }

    override fun onSettingsNegative(dialog: DialogInterface, which: Int) {
        savePermissionStage(PREF_BACKGROUND_PERMISSION_STAGE_DENY_NEGATIVE)
    }

    override fun onSettingsPositive(dialog: DialogInterface, which: Int) {
        savePermissionStage(PREF_BACKGROUND_PERMISSION_STAGE_DENY_POSITIVE)
    }

    override fun onSettingsCancel(dialog: DialogInterface) {
        savePermissionStage(PREF_BACKGROUND_PERMISSION_STAGE_DENY_CANCEL)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_permission_explain_background)

        findViewById<Button>(R.id.permission_grant_button).setOnClickListener(::onGrantClick)
        findViewById<Button>(R.id.permission_skip_button).setOnClickListener(::onSkipClick)

        // Runs on every creation but stores stage 1 only when no higher stage has been recorded.
        savePermissionStage(PREF_BACKGROUND_PERMISSION_STAGE_SHOWN)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                // 要求が中断された場合は結果が空になる
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showPermissionDeniedDialog()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val intent = intent
        // Without the extra, the check runs on every resume, so a user who already has both
        // permissions leaves at once.
        if (intent != null && intent.hasExtra(EXTRA_SKIP_PERMISSION_CHECK)) {
            if (!requestedBackgroundPermission) return
        }

        // Fine location must be granted as well as background location before the screen finishes
        // with stage 7.
        if (
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            savePermissionStage(PREF_BACKGROUND_PERMISSION_STAGE_ALREADY_ALLOWED)
            finish()
        }
    }

    companion object {
        private const val PERMISSION_REQUEST_CODE = 600
        private const val PREF_BACKGROUND_PERMISSION = "preference_background_permission"
        private const val EXTRA_SKIP_PERMISSION_CHECK = "skip_permission_check"

        private const val PREF_BACKGROUND_PERMISSION_STAGE_SHOWN = 1
        private const val PREF_BACKGROUND_PERMISSION_STAGE_SKIP = 2
        private const val PREF_BACKGROUND_PERMISSION_STAGE_GRANT = 3
        private const val PREF_BACKGROUND_PERMISSION_STAGE_DENY_DIALOG = 4
        private const val PREF_BACKGROUND_PERMISSION_STAGE_DENY_NEGATIVE = 5
        private const val PREF_BACKGROUND_PERMISSION_STAGE_DENY_CANCEL = 5
        private const val PREF_BACKGROUND_PERMISSION_STAGE_DENY_POSITIVE = 6
        private const val PREF_BACKGROUND_PERMISSION_STAGE_ALREADY_ALLOWED = 7
    }
}
