/*
 * Shows each candidate route passed in as JSON as a card. When a card's button is pressed, it
 * saves that route through RailRouteDao, starts a subscription update and returns to the route
 * settings screen. onCreate parses the "linesections" extra into the routes list and builds one
 * card per route, and onClick maps the pressed button back to its route through the card id. With
 * a CHANGEID extra, the chosen sections replace that stored route instead of being inserted as a
 * new one.
 */
package jp.co.welrirel.android.emopar.preference.railroute;

import app.db.RailRouteDao;
import app.device.AppThemeKt;
import app.util.DebugLog;
import settings.AppPreferences;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.EnvFirebaseMessagingService;
import jp.co.welrirel.android.environment.db.data.LineSection;
import jp.co.welrirel.android.environment.db.data.RailLineRoute;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RailRouteSelectActivity extends AppCompatActivity implements View.OnClickListener {
    private LayoutInflater inflater;
    private LinearLayout container;
    /**
     * Holds RailLineRoute items whose ids equal their list positions, so a card id can serve as an
     * index.
     */
    private ArrayList routes;
    private Context context;

    /**
     * -1 means the choice is stored as a new route.
     */
    private long changeId = -1;

    /**
     * Callback for the async subscription update. On success it stores the current time and resets
     * the return value to 0; on failure it leaves both preferences unchanged.
     */
    private static void recordDownloadSuccess(boolean succeeded) {
        if (succeeded) {
            long nowMillis = System.currentTimeMillis();
            AppPreferences.getInstance().putLong("IsSuccessDownloadTime", nowMillis);
            AppPreferences.getInstance().putLong("IsSuccessReturn", 0L);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.snttCardRyutouButton:
                // Disabling the button stops a second tap from saving the same route again.
                view.setEnabled(false);
                // Relies on the card layout nesting the button exactly two levels inside the
                // RailRouteCardView.
                RailRouteCardView cardView = (RailRouteCardView) view.getParent().getParent();
                RailLineRoute routeItem = (RailLineRoute) routes.get((int) cardView.getCardID());
                EnvFirebaseMessagingService.SubscriptionUpdater subscriptionUpdater = EnvFirebaseMessagingService.SubscriptionUpdater.getInstance(getApplicationContext());
                // Runs before any route is written, while the stored routes are still the old
                // ones; the async update starts only after the writes.
                subscriptionUpdater.snapshotRescueCodes();
                if (this.changeId != -1) {
                    // Status values 1 and 2 take the branch that keeps the old sections, and any
                    // other status simply overwrites them.
                    int routeStatus = RailRouteDao.getRoute(this.context, this.changeId).getStatus();
                    if (routeStatus == 1 || routeStatus == 2) {
                        // keep the previous sections as a separate route before replacing them
                        RailLineRoute prevRoute = RailRouteDao.getRoute(this.context, this.changeId);
                        // The old sections are saved as a new route with status 5, and only then
                        // does the changed route get the new sections and status 4; doing the
                        // replace first would lose the old sections.
                        RailRouteDao.insertRoute(this.context, prevRoute.getLineSections(), 5);
                        RailRouteDao.replaceRoute(this.context, this.changeId, routeItem.getLineSections());
                        RailRouteDao.updateRouteStatus(this.context, this.changeId, 4);
                    } else {
                        RailRouteDao.replaceRoute(this.context, this.changeId, routeItem.getLineSections());
                    }
                } else {
                    // With no route to change, the choice is inserted with status 3.
                    RailRouteDao.insertRoute(this.context, routeItem.getLineSections(), 3);
                }
                subscriptionUpdater.updateSubscriptionsAsync(RailRouteSelectActivity::recordDownloadSuccess);
                Intent intent = new Intent();
                intent.putExtra("SHOWTOAST", true);
                intent.setClassName(getPackageName(), getPackageName() + ".preference.railroute.RailRouteSettingActivity");
                // CLEAR_TOP removes activities above an existing instance of the settings screen
                // in its task, so this list is not left behind it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_select);
        AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());
        inflater = getLayoutInflater();
        context = this;
        container = (LinearLayout) findViewById(R.id.snttLinearLayout);
        Intent intent = getIntent();
        // Written by SearchTask as an array of routes, each an array of section objects.
        String sectionListJson = intent.getStringExtra("linesections");
        if (TextUtils.isEmpty(sectionListJson)) {
            DebugLog.logError("RailRouteSelectActivity", "intent has no data");
            finish();
            return;
        }
        this.changeId = intent.getLongExtra("CHANGEID", -1);
        try {
            // For example, [[{..},{..}],[{..}]] yields two routes with two sections and one
            // section; a missing key or a wrong type in any section throws JSONException and
            // closes the screen.
            JSONArray routeList = new JSONArray(sectionListJson);
            routes = new ArrayList();
            for (int i = 0; i < routeList.length(); i++) {
                JSONArray routeJson = routeList.getJSONArray(i);
                ArrayList<LineSection> routeSections = new ArrayList<LineSection>();
                for (int j = 0; j < routeJson.length(); j++) {
                    JSONObject sectionJson = routeJson.getJSONObject(j);
                    LineSection section = new LineSection(
                            sectionJson.getLong("id"),
                            sectionJson.getString("rideon"),
                            sectionJson.getString("rideon_code"),
                            sectionJson.getString("getoff"),
                            sectionJson.getString("getoff_code"),
                            sectionJson.getString("line"),
                            sectionJson.getString("color"),
                            sectionJson.getString("rescue_code"),
                            sectionJson.getString("rescue_name"),
                            sectionJson.getString("read_name"));
                    routeSections.add(section);
                }
                // The loop index becomes the route id, which later ties a card to its position in
                // routes.
                routes.add(new RailLineRoute((long) i, routeSections, 12345L, 0));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            DebugLog.logError("RailRouteSelectActivity", "intent has no data");
            finish();
            return;
        }
        // An empty top-level array parses without error but leaves no routes, so the screen closes
        // here too.
        if (routes != null && !routes.isEmpty()) {
            for (Object objRouteItem : routes) {
                RailLineRoute routeItem = (RailLineRoute) objRouteItem;
                RailRouteCardView cardView = (RailRouteCardView) inflater.inflate(R.layout.partssntt_routecard, container, false);
                cardView.setCardID(routeItem.getId());
                // A route for which populateCard returns null gets no card and no click listener.
                View v = RailRouteSettingActivity.populateCard(context, cardView, routeItem.getLineSections());
                if (v != null) {
                    Button button = (Button) v.findViewById(R.id.snttCardRyutouButton);
                    button.setOnClickListener(this);
                    TextView routeNumText = (TextView) v.findViewById(R.id.snttCardScheduleTextView);
                    // Numbering starts at 1, so the route with id 0 is labelled with the course
                    // text followed by 1.
                    routeNumText.setText(getResources().getString(R.string.settings_route_course) + (routeItem.getId() + 1));
                    container.addView(v);
                }
            }
        } else {
            DebugLog.logError("RailRouteSelectActivity", "intent has no data");
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // The up button closes this screen without saving anything.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
