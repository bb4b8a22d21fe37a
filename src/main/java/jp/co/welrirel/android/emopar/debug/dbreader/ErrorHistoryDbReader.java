/*
 * Shows the recent error history from ErrorHistoryRepository; tapping an item does nothing.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import android.content.Context;

import java.util.List;

import app.db.ErrorHistoryRepository;

/**
 * エラー履歴データを読み出すクラス。
 */
public class ErrorHistoryDbReader implements DbReader {
    @Override
    public List readItems(final Context context) {
        // The repository's list is returned as is, with no formatting here.
        return ErrorHistoryRepository.getRecentErrors(context);
    }

    @Override
    public void openItem(final Context context, final int position) {
    }

    @Override
    public String getTitle() {
        return "エラー履歴";
    }
}
