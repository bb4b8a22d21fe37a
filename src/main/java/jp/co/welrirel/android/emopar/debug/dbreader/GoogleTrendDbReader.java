/*
 * Shows cached Google trend words with their rank, reading, publish time, traffic and read state,
 * and lets a selected word be marked unread again. readItems replaces the trends list that
 * openItem indexes into, so positions refer to the latest listing.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.db.GoogleTrendCache;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.welrirel.android.environment.db.data.GoogleTrendData;

public class GoogleTrendDbReader implements DbReader {

   private List<GoogleTrendData> trends = new ArrayList<>();

   /**
    * The dialog and button arguments are not used; only the word is passed to the cache.
    */
   private static void markAsUnread(Context context, String word, DialogInterface di, int which) {
      GoogleTrendCache.unmarkWordRead(context, word);
   }

   @Override
   public List readItems(Context context) {
      trends.clear();

      List<String> result=new ArrayList<>();
      // Replaces the list, so later openItem positions follow the order of this result.
      this.trends = GoogleTrendCache.getTrends(context);

      Map<String,Long> times=GoogleTrendCache.getReadTimestamps(context);

      SimpleDateFormat sdf=new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());

      for (int i = 0; i < trends.size(); i++) {
         GoogleTrendData data = trends.get(i);
         StringBuilder str=new StringBuilder();
         str.append(data.getIndex()).append("位 : ").append(data.getWord());
         str.append("\n読み : ").append(data.getWordKana());
         str.append("\n公開日時 : ").append(sdf.format(data.getPubDate()));
         str.append("\n検索数 : ").append(data.getTraffic());
         // A word counts as read when it has any entry in the timestamp map, whatever the stored
         // time is.
         String t = times.containsKey(data.getWord()) ? "既読" : "未読";
         str.append(" " + t);

         data.getWord();
         data.getWordKana();
         result.add(str.toString());
      }

      return result;
   }

   @Override
   public void openItem(final Context context, int position) {
      // Positions beyond the current list are ignored instead of throwing.
      if (position<trends.size()) {
         GoogleTrendData data = trends.get(position);
         final String word=data.getWord();

         // Only the positive button clears the read mark; "いいえ" just closes the dialog.
         new AlertDialog.Builder(context)
                 .setTitle(word)
                 .setMessage("未読にしますか？")
                 .setPositiveButton("はい", (di, i) -> {
                    markAsUnread(context, word, di, i);
                 })
                 .setNegativeButton("いいえ", null)
                 .create()
                 .show();
      }
   }

   @Override
   public String getTitle() {
      return "Googleトレンド";
   }
}
