/*
 * Manages a text-to-speech user dictionary CSV under files/hoyadict, taking the same archive name
 * from one of three delivery routes: decrypting a downloaded file, unpacking a bundled asset, or
 * unpacking from a content provider. The installed check and cleanup both act on the single file
 * userdict_jpn.csv in that folder.
 */
package app.content

import android.content.Context
import app.device.FileUtility
import app.device.InternalContentConnector
import app.util.DebugLog
import java.io.File

internal class HoyaTtsUserDictModule(private val mContext: Context) : ExternalModule {

    override fun getName(): String {
        return mContext.resources.getString(R.string.install_action_hoyatts)
    }

    fun getArchiveName(): String {
        return "udic.7z"
    }

    override fun isEnabled(): Boolean {
        return true
    }

    override fun getVersionKey(): String {
        return "TTS_USERDIC_VERSION"
    }

    override val isInstalled: Boolean
        get() {
            // The integer resource is compared with the file's size in bytes, so the dictionary
            // counts as installed only when it exists, is a regular file and has exactly that
            // length.
            val appVersionDic = mContext.resources.getInteger(R.integer.app_version_hoyatts_userdic)
                    .toLong()
            val userdic = File(dictPath, TTS_USERDIC_FILE)
            if (userdic.exists() && userdic.isFile && userdic.length() == appVersionDic) {
                return true
            }
            DebugLog.logError(TAG, "userdic file not exists")
            return false
        }

    override fun onContentsDelivered(partCount: Int, path: String) {
        val success: Boolean
        // partCount selects the route: 3 decrypts downloadDir/udic.7z, 1 extracts the asset and 2
        // extracts from the provider, while any other value does nothing. The result only decides
        // whether a log line is written.
        when (partCount) {
            3 -> {
                // when download is OBB
                success = unpackObb(path)
                if (success) {
                    DebugLog.debugLog(TAG, "onContentsDelivered obb!")
                }
            }
            1 -> {
                // when download is Assets
                success = unpackAssets()
                if (success) {
                    DebugLog.debugLog(TAG, "onContentsDelivered assets!")
                }
            }
            2 -> {
                // when download is contents
                success = unpackInternal()
                if (success) {
                    DebugLog.debugLog(TAG, "onContentsDelivered internal contents!")
                }
            }
        }
    }

    override fun cleanup() {
        // isEnabled always returns true, so the dictionary file is always deleted.
        if (isEnabled()) {
            FileUtility.deleteRecursively(File(dictPath, TTS_USERDIC_FILE))
        }
    }

    private fun unpackAssets(): Boolean {
        return InternalContentConnector.extractAssetZip(mContext, getArchiveName(), dictPath, false)
    }

    private fun unpackInternal(): Boolean {
        return InternalContentConnector.extractProviderZip(mContext, getArchiveName(), dictPath, false)
    }

    private fun unpackObb(downloadDir: String): Boolean {
        return InternalContentConnector.decryptFile(mContext, "$downloadDir/${getArchiveName()}", dictPath)
    }

    companion object {
        private const val TAG = "HoyaTtsUserDictExternalModule"
        private const val TTS_USERDIC_FILE = "userdict_jpn.csv"
    }

    /**
     * Built from filesDir when the instance is created, so every unpack target, the installed
     * check and cleanup share one absolute folder.
     */
    private val dictPath: String = File(mContext.filesDir, "hoyadict").absolutePath

}
