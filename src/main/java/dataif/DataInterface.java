package dataif;

import android.content.Context;

/**
 * 環境データのアクセスデータインターフェースの基底クラス.
 * DataRegistry creates one instance of each subclass with its no-argument constructor and calls
 * init once with the context.
 */
public abstract class DataInterface {
    /** init で渡されたコンテキスト */
    protected Context context;

    /**
     * 初期化.
     * @param context コンテキスト
     */
    public void init(Context context) {
        this.context = context;
    }
}
