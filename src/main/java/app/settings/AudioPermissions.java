/*
 * Supplies the record-audio runtime permission as a one-element array shared by all callers.
 */
package app.settings;

public abstract class AudioPermissions {
    private static final String[] permissions = {"android.permission.RECORD_AUDIO"};

    public static final String[] getPermissions() {
        return permissions;
    }
}
