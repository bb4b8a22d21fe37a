/*
 * Lists the user's saved rail routes as cards and lets the user add, edit or remove them. onCreate
 * loads the active routes from RailRouteDao, sorts them oldest first and builds each card through
 * the static populateCard, which draws stations, circles and line names for every LineSection. One
 * OnClickListener handles both add buttons and every card's menu button. The card menu either
 * marks or deletes the route, refreshes push subscriptions and renumbers the cards, or reopens the
 * search screen with the card's stations. A deck-reload flag passed in the intent is kept in
 * AppPreferences so that a later key-up for key code 4 can restart DeckActivity2.
 */
package jp.co.welrirel.android.emopar.preference.railroute;

import app.db.RailRouteDao;

import app.device.AppThemeKt;

import app.util.DebugLog;

import settings.AppPreferences;

import app.view.lines.SectionColorView;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.deck2.DeckActivity2;
import jp.co.welrirel.android.environment.EnvFirebaseMessagingService;
import jp.co.welrirel.android.environment.db.data.LineSection;
import jp.co.welrirel.android.environment.db.data.RailLineRoute;

public class RailRouteSettingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Same object as the activity, set in onCreate; used for DAO calls and toasts.
     */
    private Context context;
    private LinearLayout cardContainer;
    private Button addButton;

    private ImageButton addIconButton;

    /**
     * Active routes sorted by ascending timestamp. Only onCreate reads this list to build cards;
     * later emptiness checks query the DAO again.
     */
    private ArrayList<RailLineRoute> routes;
    private LayoutInflater inflater;

    /**
     * Callback target for the subscription update after a card is deleted. On success it stores
     * the current time under IsSuccessDownloadTime and resets IsSuccessReturn to 0. On failure
     * nothing is written, so both keys keep their previous values.
     */
    private static void recordDeckSync(boolean success) {
        if (success) {
            long now = System.currentTimeMillis();

            AppPreferences.getInstance().putLong(
                    "IsSuccessDownloadTime",
                    now
            );
            AppPreferences.getInstance().putLong(
                    "IsSuccessReturn",
                    0L
            );
        }
    }

    /**
     * Orders routes by ascending timestamp, oldest first. It compares with < and > instead of
     * subtracting, so large differences cannot overflow. Equal timestamps return 0, and because
     * Collections.sort is stable they stay in the order the DAO returned.
     */
    private static class RouteTimestampComparator implements Comparator<RailLineRoute> {
        private RouteTimestampComparator() {
        }

        @Override // java.util.Comparator
        public int compare(RailLineRoute r1, RailLineRoute r2) {
            return r1.getTimestamp() < r2.getTimestamp() ? -1 : (r1.getTimestamp() > r2.getTimestamp() ? 1 : 0);
        }
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rail_route_setting);

        this.inflater = getLayoutInflater();
        this.context = this;

        AppThemeKt.applyActionBarIcon(this, getSupportActionBar());

        this.cardContainer = (LinearLayout) findViewById(R.id.setting_card_container);
        this.addIconButton = (ImageButton) findViewById(R.id.add_button_ic);
        this.addIconButton.setOnClickListener(this);

        this.addButton = (Button) findViewById(R.id.add_button_ok);
        this.addButton.setOnClickListener(this);
        // Card order and numbering both follow this sort, so the oldest route becomes card 1.
        this.routes = RailRouteDao.getActiveRoutes(this.context);
        Collections.sort(this.routes, new RouteTimestampComparator());


        // Empty state: the no_info message and the text add button are shown and the icon button
        // is hidden; the else branch does the reverse.
        if (this.routes.isEmpty()) {
            findViewById(R.id.no_info).setVisibility(View.VISIBLE);
            this.addButton.setVisibility(View.VISIBLE);
            this.addIconButton.setVisibility(View.GONE);
        } else {
            this.addButton.setVisibility(View.GONE);
            this.addIconButton.setVisibility(View.VISIBLE);
            // count advances only when a card is actually added, so a route with no sections is
            // skipped without leaving a gap. For example, routes with 0, 3 and 2 sections get
            // titles ending in 1 and 2.
            int count = 1;
            Iterator<RailLineRoute> it = this.routes.iterator();
            while (it.hasNext()) {
                RailLineRoute route = it.next();
                // Inflated against the container without being attached, so its layout params come
                // from the container; it is added only after populateCard succeeds.
                RailRouteCardView cv = (RailRouteCardView) this.inflater.inflate(R.layout.rail_route_card, (ViewGroup) this.cardContainer, false);


                // The card keeps the route id so the menu handler can look the route up and then
                // update or delete it.
                cv.setCardID(route.getId());
                RailRouteCardView cv2 = populateCard(this.context, cv, route.getLineSections());
                if (cv2 != null) {
                    // Every card's menu button shares the activity listener, and onClick tells it
                    // apart from the add buttons by view id.
                    ImageButton imageButton = (ImageButton) cv2.findViewById(R.id.menu_button);
                    imageButton.setOnClickListener(this);

                    TextView cardTitle = (TextView) cv2.findViewById(R.id.card_title);
                    // The title is the string resource followed directly by the number, with no
                    // separator.
                    cardTitle.setText(getResources().getString(R.string.drawer_rail_route) + count);
                    this.cardContainer.addView(cv2);
                    count++;
                }
            }
        }
        Intent intent = getIntent();
        // The reload flag is copied to preferences so it outlives this intent and onKeyUp can read
        // it. Without the extra, whatever value was stored earlier stays.
        if (intent != null && intent.hasExtra("PERFORM_DECK_RELOAD")) {
            DebugLog.debugLog("RailRouteSettingActivity", "[DEBUG]intent has extra.");
            boolean bRefreshDeck = intent.getBooleanExtra("PERFORM_DECK_RELOAD", false);
            AppPreferences.getInstance().putBoolean("PERFORM_DECK_RELOAD", bRefreshDeck);
            DebugLog.debugLog("RailRouteSettingActivity", "[DEBUG]EXTRA_PERFORM_DECK_RELOAD = " + bRefreshDeck);
        }
    }

    /**
     * Fills the card's card_eers area with a route diagram and returns the same card, or logs and
     * returns null when the list is null or empty. Each section i adds its ride-on station, a
     * circle at row i and its line name; the last section also adds its get-off station and a
     * circle at row i+1. Two sections therefore give three stations and three circles on rows 0 to
     * 2, plus two line names. The first ride-on and last get-off stations are also recorded on the
     * card for the edit flow.
     */
    static RailRouteCardView populateCard(Context context, RailRouteCardView cv, ArrayList<LineSection> sectionList) {
        if (sectionList != null && !sectionList.isEmpty()) {
            SectionColorView sectionColorView = new SectionColorView(context, sectionList);
            RelativeLayout layoutCardEers = (RelativeLayout) cv.findViewById(R.id.card_eers);
            // The cast requires card_eers to use margin layout params. Its height is set to the
            // height the SectionColorView reports.
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) layoutCardEers.getLayoutParams();
            param.height = (int) sectionColorView.getViewHeight();
            layoutCardEers.setLayoutParams(param);
            layoutCardEers.addView(sectionColorView);
            for (int i = 0; i < sectionList.size(); i++) {
                TextView textViewRideOn = new TextView(context);


                textViewRideOn.setTextSize(16.0f);
                textViewRideOn.setMinHeight(context.getResources().getDimensionPixelSize(R.dimen.medium_icon_size));
                RelativeLayout.LayoutParams rd = new RelativeLayout.LayoutParams(-2, -2);
                rd.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.route_station_left_margin);
                // Row offset is the top margin plus one route_section_height per earlier section.
                // With a top margin of 8 px and a section height of 60 px, section 2 sits at 128
                // px.
                rd.topMargin = context.getResources().getDimensionPixelSize(R.dimen.cardview_rail_route_station_top_margin) + (context.getResources().getDimensionPixelSize(R.dimen.route_section_height) * i);
                textViewRideOn.setLayoutParams(rd);

                textViewRideOn.setText(sectionList.get(i).getRideStation());
                if (i == 0) {
                    cv.setStartStation(sectionList.get(i).getRideStation());
                }

                textViewRideOn.setTextColor(context.getColor(R.color.route_station_code));

                textViewRideOn.setGravity(19);
                layoutCardEers.addView(textViewRideOn);
                ImageView imageViewRideOn = new ImageView(context);

                imageViewRideOn.setImageResource(R.drawable.circle);
                // The circle sits in the diagram column at the same row offset as its station
                // label, so the two line up.
                RelativeLayout.LayoutParams ric = new RelativeLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.medium_icon_size), context.getResources().getDimensionPixelSize(R.dimen.medium_icon_size));
                ric.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.route_diagram_left_margin);
                ric.topMargin = context.getResources().getDimensionPixelSize(R.dimen.cardview_rail_route_station_top_margin) + (context.getResources().getDimensionPixelSize(R.dimen.route_section_height) * i);
                imageViewRideOn.setLayoutParams(ric);

                layoutCardEers.addView(imageViewRideOn);
                // Only the last section adds the final get-off station, one row below its own
                // ride-on row; the get-off stations of earlier sections are not drawn separately.
                if (i == sectionList.size() - 1) {
                    TextView textViewGetOff = new TextView(context);


                    textViewGetOff.setTextSize(16.0f);
                    textViewGetOff.setMinHeight(context.getResources().getDimensionPixelSize(R.dimen.medium_icon_size));
                    RelativeLayout.LayoutParams rd2 = new RelativeLayout.LayoutParams(-2, -2);
                    rd2.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.route_station_left_margin);
                    rd2.topMargin = context.getResources().getDimensionPixelSize(R.dimen.cardview_rail_route_station_top_margin) + (context.getResources().getDimensionPixelSize(R.dimen.route_section_height) * (i + 1));
                    textViewGetOff.setLayoutParams(rd2);

                    textViewGetOff.setText(sectionList.get(i).getGetOffStation());
                    cv.setEndStation(sectionList.get(i).getGetOffStation());


                    // The destination label is dimmed and uses the secondary text colour, unlike
                    // the ride-on labels.
                    textViewGetOff.setAlpha(0.54f);
                    textViewGetOff.setTextColor(context.getColor(R.color.ui_text_secondary_color));
                    textViewGetOff.setGravity(19);
                    layoutCardEers.addView(textViewGetOff);
                    ImageView imageViewGetOff = new ImageView(context);

                    imageViewGetOff.setImageResource(R.drawable.circle);
                    RelativeLayout.LayoutParams dic = new RelativeLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.medium_icon_size), context.getResources().getDimensionPixelSize(R.dimen.medium_icon_size));
                    dic.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.route_diagram_left_margin);
                    dic.topMargin = context.getResources().getDimensionPixelSize(R.dimen.cardview_rail_route_station_top_margin) + (context.getResources().getDimensionPixelSize(R.dimen.route_section_height) * (i + 1));
                    imageViewGetOff.setLayoutParams(dic);

                    layoutCardEers.addView(imageViewGetOff);
                }
                TextView textViewLine = new TextView(context);


                textViewLine.setTextSize(18.0f);
                textViewLine.setMinHeight(context.getResources().getDimensionPixelSize(R.dimen.medium_icon_size));
                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(-2, -2);
                rl.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.cardview_rail_route_section_line_left_margin);
                // Line names use their own margins and step by cardview_rail_route_section_height,
                // independently of the station rows.
                rl.topMargin = context.getResources().getDimensionPixelSize(R.dimen.cardview_rail_route_section_line_top_margin) + (context.getResources().getDimensionPixelSize(R.dimen.cardview_rail_route_section_height) * i);
                textViewLine.setLayoutParams(rl);

                textViewLine.setText(sectionList.get(i).getLine());

                // Black and blank line colours are replaced with readable theme colours
                int color = sectionList.get(i).getLineColorInt() - 16777216;
                // Worked case: a stored value of 0 gives -16777216 and takes the first branch. A
                // result that matches neither constant is used unchanged as the text colour.
                if (color == -16777216) {
                    color = context.getColor(R.color.route_section_black);
                } else if (color == -1499549) {
                    color = context.getColor(R.color.route_section_blank);
                }
                textViewLine.setTextColor(color);

                textViewLine.setGravity(19);
                layoutCardEers.addView(textViewLine);
            }
            return cv;
        }
        // Callers treat null as a route to skip, so onCreate adds no card for it.
        DebugLog.logError("RailRouteSettingActivity", "sectionList is empty");
        return null;
    }

    @Override // android.app.Activity, android.view.KeyEvent.Callback
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // For key code 4, when the stored reload flag is set, DeckActivity2 is started with
            // FLAG_ACTIVITY_CLEAR_TOP and the flag is cleared so the reload happens only once.
            // super.onKeyUp still runs in every case.
            case 4:
                AppPreferences sp = AppPreferences.getInstance();
                if (sp.getBoolean("PERFORM_DECK_RELOAD", false)) {
                    DebugLog.debugLog("RailRouteSettingActivity", "[DEBUG]onKeyUp KeyCode_BACK");
                    Intent intent = new Intent(this, DeckActivity2.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    sp.putBoolean("PERFORM_DECK_RELOAD", false);
                    break;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(final View v) {
        int viewId = v.getId();
        // Both add buttons open RailRouteSearchActivity by class name, without the CHANGEID extra
        // that the edit path sets.
        if (viewId == R.id.add_button_ic || viewId == R.id.add_button_ok) {
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), getPackageName() + ".preference.railroute.RailRouteSearchActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (viewId == R.id.menu_button) {
            // The popup is anchored to the tapped menu button, and that same view is passed on so
            // onCardMenuItem can find its card.
            PopupMenu p = new PopupMenu(v.getContext(), v, Gravity.RIGHT);



            p.getMenuInflater().inflate(R.menu.rail_route_card_menu, p.getMenu());
            p.setOnMenuItemClickListener(item -> RailRouteSettingActivity.this.onCardMenuItem(v, item));
            p.show();
        }
    }

    /**
     * Handles the card popup. Both items locate the card by walking three parents up from the menu
     * button, so this depends on the view nesting inside rail_route_card, and a layout change
     * there breaks the cast.
     */
    private boolean onCardMenuItem(View v, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete_card /* 2131362799 */:
                RailRouteCardView cv2 = (RailRouteCardView) v.getParent().getParent().getParent();
                EnvFirebaseMessagingService.SubscriptionUpdater updater = EnvFirebaseMessagingService.SubscriptionUpdater.getInstance(getApplicationContext());
                // The snapshot is taken before the route changes, and the subscription update
                // starts only after the change, so this order must be kept.
                updater.snapshotRescueCodes();
                int s2 = RailRouteDao.getRoute(this.context, cv2.getCardID()).getStatus();
                // Routes with status 1 or 2 are only marked with status 5 and not removed; a route
                // with any other status is deleted outright.
                if (s2 == 1 || s2 == 2) {
                    RailRouteDao.updateRouteStatus(this.context, cv2.getCardID(), 5);
                } else {
                    RailRouteDao.deleteRoute(this.context, cv2.getCardID());
                }
                updater.updateSubscriptionsAsync(success2 -> recordDeckSync(success2));

                // After the view is removed, titles are renumbered from 1 by position, so deleting
                // card 2 of 3 turns the old card 3 into card 2.
                this.cardContainer.removeView(cv2);
                for (int i = 0; i < this.cardContainer.getChildCount(); i++) {
                    TextView cardTitle = (TextView) ((RailRouteCardView) this.cardContainer.getChildAt(i)).findViewById(R.id.card_title);
                    cardTitle.setText(getResources().getString(R.string.drawer_rail_route) + (i + 1));
                }
                Toast.makeText(this.context, R.string.route_delete, Toast.LENGTH_SHORT).show();
                // The DAO is queried again instead of using the cached list, and the empty state
                // is restored when no active route remains.
                if (RailRouteDao.getActiveRoutes(this.context).isEmpty()) {
                    ((TextView) findViewById(R.id.no_info)).setVisibility(View.VISIBLE);
                    this.addButton.setVisibility(View.VISIBLE);
                    this.addIconButton.setVisibility(View.GONE);
                }
                return true;
            case R.id.menu_correct_card /* 2131362798 */:
                RailRouteCardView cv = (RailRouteCardView) v.getParent().getParent().getParent();

                // The edit path passes the card's start and end stations and its id as CHANGEID;
                // RailRouteStationSelectActivity reads the same key and RouteSearchThread forwards
                // it.
                Intent intent = new Intent();
                intent.putExtra("STARTSTATION", cv.getStartStation());
                intent.putExtra("ENDSTATION", cv.getEndStation());
                intent.putExtra("CHANGEID", cv.getCardID());
                intent.setClassName(getPackageName(), getPackageName() + ".preference.railroute.RailRouteSearchActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            default:
                return false;
        }
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // The flag is reset on the activity's own intent, so a later resume of this instance does
        // not repeat the toast.
        if (intent.getBooleanExtra("SHOWTOAST", false)) {
            Toast.makeText(this.context, R.string.route_add, Toast.LENGTH_SHORT).show();
            intent.putExtra("SHOWTOAST", false);
        }
    }

    @Override // androidx.appcompat.app.AppCompatActivity, android.app.Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        // This fixed item id finishes the activity; any other item goes to the superclass.
        if (item.getItemId() == 16908332) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
