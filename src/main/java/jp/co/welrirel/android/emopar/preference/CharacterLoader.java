package jp.co.welrirel.android.emopar.preference;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;

/**
 * キャラクター情報をバックグランドでロードするLoader. It initializes the character store (the
 * default characters are set up when missing; the callback, if any, is told first) and delivers it.
 */
public class CharacterLoader extends AsyncTaskLoader<CharacterStore> {

    private final CharacterStore.ChangeCallback callback;

    public CharacterLoader(Context context, CharacterStore.ChangeCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public CharacterStore loadInBackground() {
        CharacterStore characterStore = CharacterRepositoryProvider.getInstance(getContext());
        characterStore.addCallback(callback);
        return characterStore;
    }
}
