package jp.co.welrirel.android.environment.db.contact;

/**
 * 音楽情報の定義.
 * 
 */
public final class MusicInfo {

    /** プラグイン登録種別. */
    public static final String LISTENER_TYPE = "MusicInfo";

    /** 音楽の再生状態. */
    public static final String KEY_PLAYSTATE = "PlayState";

    /** 音楽タイトル. */
    public static final String KEY_TITLE = "MusicTitle";

    /** 音楽アルバム. */
    public static final String KEY_ALBUM = "MusicAlbum";

    /** 音楽アーティスト. */
    public static final String KEY_ARTIST = "MusicArtist";

    /**
     * コンストラクタ.
     */
    private MusicInfo() {
    }
}
