/*
 * Lists file names of content images whose expiry falls before now plus 364 days, by asking
 * ImageStore for those image ids and mapping each id to its file name. Tapping an item does
 * nothing.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.db.ImageStore;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * コンテンツ画像のファイル名一覧を取得するクラス。
 * <p>
 * 有効期限が「現在時刻＋364日」よりも前の画像のファイル名を取出す。
 */
public class ContentsImageDbReader implements DbReader {

    @Override
    public List readItems(final Context context) {
        List<String> list = new ArrayList<String>();
        // 364 days is 31,449,600,000 ms; the L suffix makes the final multiply long so the product
        // does not overflow int.
        List<String> imageIds = ImageStore.getExpiredImageIds(context, System.currentTimeMillis() + (364 * 24 * 60 * 60 * 1000L));
        for (String imageId : imageIds) {
            list.add(ImageStore.getImageFileName(context, imageId));
        }
        return list;
    }

    @Override
    public void openItem(final Context context, final int position) {
    }

    @Override
    public String getTitle() {
        return "コンテンツ画像";
    }

}
