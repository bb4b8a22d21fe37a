package app.download2;

import android.content.Context;

import api.KeyValue;
import app.db.SharedDataStore;
import app.valbelor.IdIssueRequest;

/**
 * The app's ID at the ID server, kept in SharedDataStore as "emopa_id" and sent with each upload
 * and visit request. A missing ID is issued by the server, with the previous one
 * ("old_emopa_id") as its base; that request goes over the network, so it must not run on the
 * main thread.
 */
public abstract class ValbeLor {

    /** The stored ID, issued first when none is stored. Null when the issue fails. */
    public static synchronized String getValbeLor(Context context) {
        String id = SharedDataStore.getString(context, "emopa_id", null);
        if (id == null) {
            KeyValue result = new IdIssueRequest(context)
                    .issueId(SharedDataStore.getString(context, "old_emopa_id", null));
            if (result.getValue() == 0) {
                id = result.getKey();
                SharedDataStore.putString(context, "emopa_id", id);
            }
        }
        return id;
    }

    /**
     * The stored ID. Only with issueIfMissing (the regular upload, on its worker thread) is a
     * missing one issued; otherwise null is returned without a request.
     */
    public static String fetchValbeLor(Context context, boolean issueIfMissing) {
        if (issueIfMissing) {
            return getValbeLor(context);
        }
        return SharedDataStore.getString(context, "emopa_id", null);
    }

    /** Forgets the stored ID (the server no longer knows it); the next getValbeLor issues one. */
    public static void clearValbeLor(Context context) {
        SharedDataStore.removeKey(context, "emopa_id");
    }
}
