/*
 * Intent base that stores the given error code as a long extra named error_code.
 */
package api;

import android.content.Intent;

public abstract class ErrorIntent extends Intent {
    protected ErrorIntent(long errorCode) {
        putExtra("error_code", errorCode);
        setAction("");
    }
}
