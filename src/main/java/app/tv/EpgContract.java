/*
 * Builds the content URI of the EPG program table from the shared authority.
 */
package app.tv;

import android.net.Uri;

/**
 * テレビ放送のEPG用のコンテントプロバイダに直接アクセスする場合に使用する
 */
public abstract class EpgContract implements EpgColumns {

    public static final Uri contentUri = Uri.parse("content://" + authority + "/epg_program");
}
