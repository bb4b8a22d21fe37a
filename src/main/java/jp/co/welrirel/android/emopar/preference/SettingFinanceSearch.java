/*
 * Lets the user search finance instruments by typed text and returns the chosen entry to the
 * calling activity as a result. Each text change is normalized, and a changed query reschedules a
 * search that runs 100 ms later on the shared handler. The search client reports back through
 * searchListener, and showResults either issues a deferred search again or rebuilds the results
 * list that backs the adapter. Searching stays off until the "STOCK" data preparation reports
 * ready, either at once from onCreate or later through onStockChanged, which also prepares "FX"
 * and then reschedules a search. Tapping an entry with an id copies its fields into the result
 * bundle and finishes.
 */
package jp.co.welrirel.android.emopar.preference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.device.AppThemeKt;
import result.ResultListAdapter;
import app.util.JapaneseText;
import finance.search.FinanceSearch;
import finance.search.ListCallback;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.finance.FinanceListView;
import jp.co.welrirel.android.environment.db.data.FinanceData;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class SettingFinanceSearch extends AppCompatActivity {

    private Context context;
    private Handler handler;
    FinanceSearch financeSearchClient;
    ResultListAdapter resultAdapter;

    /**
     * Latest normalized query text. onCreate sets it to "" and the watcher compares against it, so
     * it must be non-null before the first text change.
     */
    private String query;
    private ImageView clearButton;
    private TextView statusView;

    /**
     * The same list object is passed to the adapter in onCreate, so every clear and add here must
     * be followed by notifyDataSetChanged for the list view to match.
     */
    List results;

    /**
     * Set when the client answers 1; the next delivered result is then dropped and a new search
     * runs with the current query, so the last text typed gets a search of its own.
     */
    boolean pendingSearch = false;

    /**
     * Turned on when "STOCK" preparation returns 3 in onCreate, or later in onStockChanged; while
     * it is false the runnable never calls the search client.
     */
    private boolean searchEnabled = false;

    /**
     * Runs the debounced search. An empty query or disabled search only clears the list, a result
     * of 1 defers display, and -1 clears the list and shows the too-many-requests message.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (query.isEmpty() || !searchEnabled) {
                showResults(-1, -1, null);
                return;
            }

            // Passing the shared handler lets the client deliver on the same handler that
            // scheduleSearch uses.
            final int result = financeSearchClient.search(query,
                    searchListener, handler);

            if (result == 1) {
                pendingSearch = true;
            } else if (result == -1){
                showResults(-1, -1, null);
                statusView.setText(context.getResources().getString(R.string.category_finance_too_many_search_requests));
            }
        }
    };

    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Normalizing before the comparison means inputs that normalize to the same text do
            // not trigger a new search.
            final String query = JapaneseText.normalize(s.toString());
            if (!SettingFinanceSearch.this.query.equals(query)) {
                // The search is scheduled before the field below is updated, but it runs 100 ms
                // later, so it reads the new query.
                scheduleSearch();
            }
            SettingFinanceSearch.this.query = query;

            // The clear button is hidden and made unclickable while the query is empty, so it
            // cannot fire on an already empty box.
            if (TextUtils.isEmpty(query)) {
                clearButton.setVisibility(View.INVISIBLE);
                clearButton.setClickable(false);
            } else {
                clearButton.setVisibility(View.VISIBLE);
                clearButton.setClickable(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Receives search results from the client and moves them onto the handler before touching any
     * views.
     */
    private final ListCallback searchListener = new ListCallback() {
        private void notifyResults(int reqId, int resultNum, List resultList) {
            // The status line is formatted with reqId before showResults runs; showResults may
            // then overwrite it when it clears the list.
            statusView.setText(context.getResources().getString(R.string.finance_search_count, reqId));
            showResults(reqId,resultNum,resultList);
        }


        @Override
        public void onResults(final int reqId, int resultNum, List resultList) {
                handler.post(() -> notifyResults(reqId,resultNum,resultList));
        }
    };

    /**
     * Looks up the tapped position in results and returns its map values under the same keys, then
     * ends the activity with RESULT_OK.
     */
    private void returnSelectedItem(AdapterView parent, View view, int position, long id) {
        // Rows without an id are ignored, so the activity stays open and no result is set.
        if((String)((Map)results.get(position)).get("id") == null) return;

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("id", (String)((Map)results.get(position)).get("id"));
        bundle.putString("code", (String)((Map)results.get(position)).get("code"));
        bundle.putString("name", (String)((Map)results.get(position)).get("name"));
        bundle.putString("short_name", (String)((Map)results.get(position)).get("short_name"));
        bundle.putString("japanese_name", (String)((Map)results.get(position)).get("japanese_name"));
        bundle.putString("type", (String)((Map)results.get(position)).get("type"));
        bundle.putString("url", (String)((Map)results.get(position)).get("url"));
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Called when "STOCK" data becomes ready. It enables searching and prepares "FX", whose
     * callback schedules a search so that any text already typed is searched.
     */
    private void onStockChanged(String providedId) {
        searchEnabled = true;
        FinanceSearch.getInstance(getApplicationContext()).prepare("FX", id -> onFxChanged(id), new Handler());
    }

    private void onFxChanged(String s) {
        scheduleSearch();
    }

    /**
     * Removing the pending runnable first debounces typing. If three keystrokes arrive 40 ms
     * apart, only the run 100 ms after the last one happens.
     */
    private void scheduleSearch() {
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 100);
    }

    /**
     * A queryID and resultNum of -1 are the clear signal used throughout this class; any other
     * call with a non-empty query is treated as real results.
     */
    private void showResults(int queryID, int resultNum, List resultList) {
        if (queryID >= 0 && resultNum >= 0 && !query.isEmpty()) {
            // A deferred search is re-run here instead of showing this now stale result set. Only
            // a -1 answer clears the list.
            if (pendingSearch) {
                final int result = financeSearchClient.search(query, searchListener, handler);
                pendingSearch = false;

                if (result == -1){
                    showResults(-1, -1, null);
                    statusView.setText(context.getResources().getString(R.string.category_finance_too_many_search_requests));
                }
                return;
            }

            // The adapter is reset and the list is rebuilt as string maps keyed "name", "code",
            // "id", "short_name", "japanese_name", "type" and "url". The adapter shows "name" and
            // "code", and returnSelectedItem reads all seven.
            this.results.clear();
            resultAdapter.reset();
            for(int i = 0;i < resultList.size();i++) {
                Map<String,String> builtHashMap = new HashMap<>();
                builtHashMap.put("name",((FinanceData)resultList.get(i)).getName());
                builtHashMap.put("code",((FinanceData)resultList.get(i)).getCode());
                builtHashMap.put("id",((FinanceData)resultList.get(i)).getId());
                builtHashMap.put("short_name",((FinanceData)resultList.get(i)).getShortName());
                builtHashMap.put("japanese_name",((FinanceData)resultList.get(i)).getYomi());
                builtHashMap.put("type",((FinanceData)resultList.get(i)).getType());
                builtHashMap.put("url",((FinanceData)resultList.get(i)).getUrl());
                this.results.add(builtHashMap);
            }
            resultAdapter.notifyDataSetChanged();
        } else {
            // Before data is ready the status reads "no results". Once search is enabled, an empty
            // query shows a blank status.
            if (!searchEnabled) {
                statusView.setText(context.getString(R.string.no_results));
            } else {
                statusView.setText("");
            }
            this.results.clear();
            resultAdapter.reset();
            resultAdapter.notifyDataSetChanged();
            // Clearing also drops any deferred search, so a later result cannot re-issue a search
            // for text that is gone.
            pendingSearch = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_city_search);
        AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());
        final EditText queryInput = findViewById(R.id.editbox_query);

        if (EditionUtility.isLargeFontEnabled(getApplicationContext())) {
            queryInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        }
        queryInput.addTextChangedListener(new SearchTextWatcher());
        clearButton = findViewById(R.id.btn_query_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryInput.getEditableText().clear();
                clearButton.setVisibility(View.INVISIBLE);
                clearButton.setClickable(false);
            }
        });

        statusView = findViewById(R.id.text_status);

        final FinanceListView resultListView = findViewById(R.id.list_result);
        // context and handler must be set before any search is scheduled, because the runnable and
        // the listener use both.
        context = this;
        handler = new Handler();
        financeSearchClient = FinanceSearch.getInstance(context);

        query = "";

        results = new ArrayList();

        // Each row maps "name" to text1 and "code" to text2 of the two-line platform layout.
        resultAdapter = new ResultListAdapter(
                context,
                this.results,
                android.R.layout.simple_list_item_2,
                new String[]{"name", "code"},
                new int[]{android.R.id.text1, android.R.id.text2});

        resultListView.setAdapter(resultAdapter);
        resultListView.setOnItemClickListener((parent, view, position, id) -> returnSelectedItem(parent, view, position, id));

        // 3 means the data is ready for searching
        searchEnabled = FinanceSearch.getInstance(getApplicationContext()).prepare("STOCK", id -> onStockChanged(id), handler)
                == 3;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action-bar home button closes the activity without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
