/*
 * Accepts a context and a name and does nothing with either.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;

public abstract class LegacyStub {
    public static void ignore(Context context, String name) {
        // NO-OP
    }
}
