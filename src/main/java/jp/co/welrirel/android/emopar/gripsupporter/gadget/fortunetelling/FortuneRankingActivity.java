/*
 * Lists the zodiac ranking and returns the chosen sign to the caller. onCreate queries the fortune
 * content provider sorted by ranking and fills two lists in one loop: RankInfo objects for the
 * result and maps for the SimpleAdapter rows. Because both lists grow together, a row's position
 * is also its index into the RankInfo list. Tapping a row puts the rank, sign name and sign key
 * into the result extras and finishes with RESULT_OK. On one edition the window also gets scroll
 * indicator labels and the list is set up for scroll control.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.fortunetelling;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import scroll.ScrollControlHelper;
import indicator.ScrollIndicatorHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.contact.Fortune;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class FortuneRankingActivity extends AppCompatActivity {

    /**
     * Holds RankInfo items in query order. Each index matches the row at the same position in
     * mRowList.
     */
    private ArrayList mRankList = new ArrayList();
    private List mRowList = new ArrayList();
    private ListView mListView;

    private boolean loadRanking() {
        final Uri uri = Fortune.URI;
        final String[] projection = {
                "RANKING",
                "CONSTELLATION",
                "CONSTELLATION_NAME"
        };

        final Cursor cr = getContentResolver().query(uri, projection, null, null, "RANKING ASC");
        if (cr == null) {
            return false;
        }
        // An empty result closes the cursor and returns false. onCreate ignores the flag, so the
        // list simply stays empty.
        if (cr.getCount() == 0 || !cr.moveToFirst()) {
            cr.close();
            return false;
        }

        RankInfo rankInfo;
        do {
            // The term is looked up by the CONSTELLATION value, so it is null when that value is
            // not one of the converter's twelve names.
            rankInfo = new RankInfo(cr.getInt(cr.getColumnIndex("RANKING")),
                                    cr.getString(cr.getColumnIndex("CONSTELLATION_NAME")),
                                    cr.getString(cr.getColumnIndex("CONSTELLATION")),
                                    FortuneTellingTermConverter.getTermPeriod(cr.getString(cr.getColumnIndex("CONSTELLATION")))
                                    );
            mRankList.add(rankInfo);

            Map map = new HashMap();
            // Row text: rank 3 becomes "3位". The second field joins the CONSTELLATION value with
            // its term in parentheses.
            map.put("RANKING", rankInfo.rank + "位");
            map.put("CONSTELLATION_NAME", rankInfo.constellation + " (" + rankInfo.term + ")");
            mRowList.add(map);
        } while (cr.moveToNext());
        cr.close();

        return true;
    }

    private void selectRank(int position) {
        // Positions past the end are ignored. Negative positions are not checked.
        if (position >= mRankList.size()) {
            return;
        }
        final RankInfo rankInfo = (RankInfo)mRankList.get(position);

        final Intent intent = new Intent();
        final Bundle extras = new Bundle();
        extras.putInt("RANKING", rankInfo.rank);
        extras.putString("CONSTELLATION_NAME", rankInfo.constellationName);
        extras.putString("CONSTELLATION", rankInfo.constellation);
        intent.putExtras(extras);

        // The result extras use the keys the detail screen reads back: RANKING and CONSTELLATION.
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onItemClicked(AdapterView parent, View v, int position, long id) {
        selectRank(position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fortune_ranking);

        mListView = (ListView)findViewById(R.id.ranking_list);
        mListView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(parent, view, position, id));

        // Loaded before the adapter is created, so the adapter starts with the filled row list.
        loadRanking();

        final SimpleAdapter adapter = new SimpleAdapter(
                this,
                mRowList,
                R.layout.fortune_ranking_row,
                new String[] {"RANKING", "CONSTELLATION_NAME"},
                new int[] {R.id.ranking, R.id.constellation}
        );

        mListView.setAdapter(adapter);


        // Slots 1 and 2 are blanked and hidden, and slots 3 and 4 show up and down arrows. apply
        // is called only after all four slots are set.
        if(EditionUtility.isNfpEdition(this)){
            ScrollIndicatorHelper helper = ScrollIndicatorHelper.of(getWindow());
            helper.setLabel(1, "");
            helper.setVisible(1, false);
            helper.setLabel(2, "");
            helper.setVisible(2, false);
            helper.setLabel(3, "▲");
            helper.setVisible(3, true);
            helper.setLabel(4, "▼");
            helper.setVisible(4, true);
            helper.apply();

            ScrollControlHelper touchHelper = ScrollControlHelper.getInstance();
            touchHelper.setEnabled(mListView, true);
            touchHelper.setDirection(mListView, 1);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes explicitly and then passes the key on. Every other key returns false
        // without the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * Serializable holder for one ranking entry. toString joins the rank, sign key and term, but
     * the list rows are built from the maps instead.
     */
    private class RankInfo implements Serializable {
        //順位
        public int rank;
        //星座名
        public String constellationName;
        //星座（占い結果を表示する場合に必要）
        public String constellation;
        //期間
        public String term;

        public RankInfo(int rank, String constellationName, String constellation, String term) {
            this.rank = rank;
            this.constellationName = constellationName;
            this.constellation = constellation;
            this.term = term;
        }

        @Override
        public String toString() {
            return Integer.toString(this.rank) + "位　" + this.constellation + "      (" + this.term + ")";
        }
    }

}
