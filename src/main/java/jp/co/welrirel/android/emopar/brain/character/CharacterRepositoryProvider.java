/*
 * Lazily creates one shared CharacterStore, a CharacterManager built from the first caller's
 * context, and returns it thereafter.
 */
package jp.co.welrirel.android.emopar.brain.character;

import android.content.Context;

public abstract class CharacterRepositoryProvider {
    private static CharacterStore instance = null;

    public static synchronized CharacterStore getInstance(Context context) {
        if (instance == null) {
            instance = new CharacterManager(context);
        }
        return instance;
    }
}
