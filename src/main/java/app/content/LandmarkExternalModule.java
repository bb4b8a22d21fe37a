package app.content;

import android.content.Context;

/**
 * The landmark database (Landmark.db) that LandmarkInternalProvider serves. It counts as installed
 * once the provider has created or copied the file.
 */
public class LandmarkExternalModule {
    private final Context context;

    public LandmarkExternalModule(Context context) {
        this.context = context;
    }

    public boolean isInstalled() {
        return context.getDatabasePath("Landmark.db").exists();
    }
}
