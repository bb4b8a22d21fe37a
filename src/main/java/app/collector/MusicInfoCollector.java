/*
 * Publishes the artist, title, album and play count of the track object stored in AppPreferences
 * under "MusicInfoDataKey", reading it afresh on every load.
 */
package app.collector;

import android.content.Context;

import music.count.MusicInfoData;
import settings.AppPreferences;

/**
 * The track that MusicInfoPlanner last stored under "MusicInfoDataKey" and how often it was played.
 */
class MusicInfoCollector extends AbstractDataCollector {

    private final Context context;

    MusicInfoCollector(Context context) {
        this.context = context;
        addVariable(ValueType.String, "MusicArtist");
        addVariable(ValueType.String, "MusicTitle");
        addVariable(ValueType.String, "MusicAlbum");
        addVariable(ValueType.Number, "MusicPlayCount");
    }

    @Override
    void loadVariable(String key, String... args) {
        // The cast expects the stored object to be a MusicInfoData; an object of any other type
        // throws ClassCastException.
        MusicInfoData data = (MusicInfoData) AppPreferences.getInstance().getObject("MusicInfoDataKey");
        putString("MusicArtist", data == null ? null : data.getArtist());
        putString("MusicTitle", data == null ? null : data.getTitle());
        putString("MusicAlbum", data == null ? null : data.getAlbum());
        // With no stored track, all four variables become null rather than keeping earlier values;
        // the count is cast to float to match putNumber.
        putNumber("MusicPlayCount", data == null ? null : (float) data.getCount());
    }
}
