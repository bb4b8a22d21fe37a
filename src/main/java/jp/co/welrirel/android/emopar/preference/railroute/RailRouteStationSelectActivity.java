/*
 * Lets the user pick one ride-on and one get-off station from two candidate lists passed in the
 * intent as JSON, then runs a route search. onCreate parses each list into display names plus a
 * name-to-value map, fills a single-choice ListView for each and preselects the first entry. Item
 * clicks then update rideOnStation and getOffStation. The search button starts RouteSearchThread,
 * which reads these fields, the maps, changeId and handler straight from this activity.
 */
package jp.co.welrirel.android.emopar.preference.railroute;

import app.device.AppThemeKt;

import app.util.DebugLog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RailRouteStationSelectActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created in onCreate on the main thread; RouteSearchThread posts its error toasts here so
     * they run on that thread.
     */
    Handler handler;
    /**
     * Maps each station name to the value stored for it in the input; RouteSearchThread looks up
     * the selected names here with getString.
     */
    JSONObject rideOnStationMap = new JSONObject();
    JSONObject getOffStationMap = new JSONObject();
    /**
     * Currently selected names. Each is null when its list is empty, and the search button then
     * does nothing.
     */
    String rideOnStation;
    String getOffStation;
    /**
     * -1 means no route is being edited; any other value is forwarded as CHANGEID by
     * RouteSearchThread.
     */
    long changeId = -1;

    private Button searchButton;

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rail_route_station_select);
        AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());

        this.handler = new Handler();
        Intent intent = getIntent();
        String rideonStationsJsonString = intent.getStringExtra("rideonstations");
        String getoffStationsJsonString = intent.getStringExtra("getoffstations");
        // Both lists are required. A missing one, or JSON that will not parse, ends the activity
        // before any view is filled.
        if (rideonStationsJsonString == null || getoffStationsJsonString == null) {
            DebugLog.logError("RailRouteStationSelectActivity", "station list is null");
            finish();
            return;
        }
        JSONObject rideonObject = null;
        JSONObject getoffObject = null;
        try {
            rideonObject = new JSONObject(rideonStationsJsonString);
            getoffObject = new JSONObject(getoffStationsJsonString);
        } catch (JSONException e) {
            DebugLog.logError("RailRouteStationSelectActivity", "can not make json");
            finish();
            return;
        }
        this.changeId = intent.getLongExtra("CHANGEID", -1L);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, typedValue, true);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Row height in pixels, taken from the theme's small preferred list item height and used
        // to size lists with several entries.
        float heightValue = typedValue.getDimension(metrics);
        ListView rideonStationList = (ListView) findViewById(R.id.rideon_station_list);
        List<String> rideonList = new ArrayList<>();
        // Input is an object keyed "0", "1" and so on, and each value holds one station name
        // mapped to its value, e.g. {"0":{"A":"a1"}}. Indices run from 0 to length()-1, and a
        // missing or malformed entry is skipped silently. With keys "0" and "2" the length is 2,
        // so index 1 fails and index 2 is never read.
        for (int i = 0; i < rideonObject.length(); i++) {
            try {
                JSONObject json = (JSONObject) rideonObject.get(String.valueOf(i));
                // Only the first key of each entry is used. A repeated name appears twice in the
                // list but keeps only the later value in the map.
                String station_name = json.keys().next();
                rideonList.add(station_name);
                this.rideOnStationMap.put(station_name, json.get(station_name));
            } catch (JSONException e2) {
            }
        }

        ArrayAdapter<String> rideonStationAdapter;
        // A single station uses the plain list item. Two or more use the single-choice layout
        // under RailRouteSettingTheme and get a fixed height that fits every row.
        if (rideonList.size() == 1) {
            rideonStationAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rideonList);
        } else {
            ContextThemeWrapper wrapper =
                    new ContextThemeWrapper(this, R.style.RailRouteSettingTheme);
            rideonStationAdapter = new ArrayAdapter<>(wrapper, R.layout.select_dialog_singlechoice_material, rideonList);
            // Height is the paddings plus the dividers between rows plus the rows. For example, 3
            // rows of 48 px with 1 px dividers and no padding give 2 + 144 = 146 px.
            float newHeight = rideonStationList.getPaddingTop() + rideonStationList.getPaddingBottom() + (rideonStationList.getDividerHeight() * (rideonList.size() - 1)) + (rideonList.size() * heightValue);
            ViewGroup.LayoutParams layoutParams = rideonStationList.getLayoutParams();
            layoutParams.height = (int) newHeight;
            rideonStationList.setLayoutParams(layoutParams);
        }
        rideonStationList.setAdapter(rideonStationAdapter);
        rideonStationList.setChoiceMode(1);
        // The first row is checked up front and mirrored into rideOnStation, so a search works
        // without any tap.
        rideonStationList.setItemChecked(0, true);
        this.rideOnStation = rideonList.isEmpty() ? null : (String) rideonStationList.getItemAtPosition(0);
        rideonStationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override // android.widget.AdapterView.OnItemClickListener
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView lv = (ListView) parent;
                // Only the name is stored here; the map lookup waits until the search thread runs.
                RailRouteStationSelectActivity.this.rideOnStation = (String) lv.getItemAtPosition(position);
            }
        });
        ListView getoffStationList = (ListView) findViewById(R.id.getoff_station_list);
        List<String> getoffList = new ArrayList<>();
        // Same parsing, skipping and map rules as the ride-on list.
        for (int i2 = 0; i2 < getoffObject.length(); i2++) {
            try {
                JSONObject json2 = (JSONObject) getoffObject.get(String.valueOf(i2));
                String station_name2 = json2.keys().next();
                getoffList.add(station_name2);
                this.getOffStationMap.put(station_name2, json2.get(station_name2));
            } catch (JSONException e3) {
            }
        }

        ArrayAdapter<String> getoffStationAdapter;
        // Same sizing rule as the ride-on list.
        if (getoffList.size() == 1) {
            getoffStationAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getoffList);
        } else {
            ContextThemeWrapper wrapper =
                    new ContextThemeWrapper(this, R.style.RailRouteSettingTheme);
            getoffStationAdapter = new ArrayAdapter<>(wrapper, R.layout.select_dialog_singlechoice_material, getoffList);
            float newHeight2 = getoffStationList.getPaddingTop() + getoffStationList.getPaddingBottom() + (getoffStationList.getDividerHeight() * (getoffList.size() - 1)) + (getoffList.size() * heightValue);
            ViewGroup.LayoutParams layoutParams2 = getoffStationList.getLayoutParams();
            layoutParams2.height = (int) newHeight2;
            getoffStationList.setLayoutParams(layoutParams2);
        }
        getoffStationList.setAdapter(getoffStationAdapter);
        getoffStationList.setChoiceMode(1);
        getoffStationList.setItemChecked(0, true);
        this.getOffStation = getoffList.isEmpty() ? null : (String) getoffStationList.getItemAtPosition(0);
        getoffStationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override // android.widget.AdapterView.OnItemClickListener
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView lv = (ListView) parent;
                RailRouteStationSelectActivity.this.getOffStation = (String) lv.getItemAtPosition(position);
            }
        });
        this.searchButton = (Button) findViewById(R.id.search_button);
        this.searchButton.setOnClickListener(this);
    }

    @Override // androidx.appcompat.app.AppCompatActivity, android.app.Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        // This fixed item id finishes the activity; other items go to the superclass.
        if (item.getItemId() == 16908332) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        int viewId = view.getId();
        // The search starts only when both selections are non-empty; otherwise the click does
        // nothing.
        if (viewId == R.id.search_button && !TextUtils.isEmpty(this.rideOnStation) && !TextUtils.isEmpty(this.getOffStation)) {
            DebugLog.debugLog("RailRouteStationSelectActivity", this.rideOnStation + ":" + this.getOffStation);
            // The dialog is handed to RouteSearchThread, which dismisses it in the download
            // callback.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.route_now_loading));
            progressDialog.show();
            new RouteSearchThread(this, progressDialog).start();
        }
    }
}
