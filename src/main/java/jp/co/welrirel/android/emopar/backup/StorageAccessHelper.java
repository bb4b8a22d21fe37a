package jp.co.welrirel.android.emopar.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import app.util.DebugLog;
import jp.co.welrirel.android.emopar.R;

/**
 * Access to the root of the SD card through the Storage Access Framework, for backups there.
 * requestSdCardAccess explains the step, then opens the system's folder picker on the SD card
 * (request code 1001); onAccessResult keeps the granted root. Results: 0 granted, -1 cancelled,
 * -2 a folder other than the card's root was picked (ask again).
 */
public class StorageAccessHelper {
    private static final String TAG = "StorageAccessHelper";
    public static final int REQUEST_CODE = 1001;

    /**
     * The explanation shown before the picker. The activity that asks is told through Listener
     * when the user cancels or the dialog goes away.
     */
    public static class StorageAccessRequestDialog {
        public interface Listener {
            void onRequestCancelled(DialogInterface dialog);

            default void onRequestDismissed(DialogInterface dialog) {
            }
        }

        static void show(final Activity activity, final Intent pickerIntent) {
            final Listener listener = activity instanceof Listener ? (Listener) activity : null;
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.gaps_storage_access_request_message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) ->
                            activity.startActivityForResult(pickerIntent, REQUEST_CODE))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        if (listener != null) {
                            listener.onRequestCancelled(dialog);
                        }
                    })
                    .setOnDismissListener(dialog -> {
                        if (listener != null) {
                            listener.onRequestDismissed(dialog);
                        }
                    })
                    .show();
        }
    }

    private static StorageVolume findSdCard(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) {
            return null;
        }
        for (StorageVolume volume : sm.getStorageVolumes()) {
            if (volume.isRemovable() && volume.getUuid() != null) {
                return volume;
            }
        }
        return null;
    }

    /**
     * True when an SD card is in and its root has not been granted yet, so access must be asked
     * for.
     */
    public static boolean checkRootUriGranted(Context context) {
        StorageVolume card = findSdCard(context);
        if (card == null) {
            return false;
        }
        String rootId = card.getUuid() + ":";
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            Uri uri = permission.getUri();
            if (permission.isWritePermission() && DocumentsContract.isTreeUri(uri)
                    && rootId.equals(DocumentsContract.getTreeDocumentId(uri))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isRootUriNotGranted(Context context) {
        return checkRootUriGranted(context);
    }

    /** Explains the step and opens the picker on the SD card; nothing happens without a card. */
    public void requestSdCardAccess(Activity activity) {
        StorageVolume card = findSdCard(activity);
        if (card == null) {
            DebugLog.debugLog(TAG, "no SD card");
            return;
        }
        StorageAccessRequestDialog.show(activity, card.createOpenDocumentTreeIntent());
    }

    public void requestAccess(Activity activity) {
        requestSdCardAccess(activity);
    }

    /** Keeps the granted root of the SD card; see the class comment for the results. */
    public int onAccessResult(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return -1;
        }
        Uri tree = data.getData();
        StorageVolume card = findSdCard(context);
        if (card == null || !DocumentsContract.isTreeUri(tree)
                || !(card.getUuid() + ":").equals(DocumentsContract.getTreeDocumentId(tree))) {
            DebugLog.debugLog(TAG, "not the SD card root: " + tree);
            return -2;
        }
        context.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return 0;
    }
}
