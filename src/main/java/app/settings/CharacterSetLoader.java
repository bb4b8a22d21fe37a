/*
 * Applies a chosen character on a loader background thread: starting the loader forces a load,
 * stopping or resetting cancels it, and loadInBackground asks the character store for its current
 * package and enables the named character only when it differs. The loader produces no data and
 * always delivers null.
 */
package app.settings;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import app.character.CharacterFormatException;

import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;

/**
 * キャラクターをバックグランドでロードするLoader
 */
public class CharacterSetLoader extends AsyncTaskLoader<Void> {

    private final String characterName;

    /**
     * コンストラクタ
     *
     * @param context       コンテクスト
     * @param characterName キャラクター名
     */
    public CharacterSetLoader(Context context, String characterName) {
        super(context);
        this.characterName = characterName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStartLoading() {
        // No result is cached, so every start runs a fresh load.
        forceLoad();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onReset() {
        super.onReset();
        cancelLoad();
    }

    /**
     * 現在のキャラクターと異なる場合に、指定したキャラクターを反映する
     *
     * @return null
     */
    @Override
    @SuppressWarnings("CatchMayIgnoreException")
    public Void loadInBackground() {
        CharacterStore characterStore = CharacterRepositoryProvider.getInstance(getContext());

        try {
            String currentPackage = characterStore.getCurrentPackage();

            // Skips enableNotification when the named character is already current; a null current
            // package counts as different.
            if (!characterName.equals(currentPackage)) {
                characterStore.enableNotification(characterName);
            }
        } catch (CharacterFormatException e) {
            // A format error is logged and swallowed, and the loader still completes with null.
            e.printStackTrace();
        }

        return null;
    }
}
