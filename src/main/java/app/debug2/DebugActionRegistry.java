/*
 * Holds every debug menu item keyed by its getKey string and dispatches to them. create builds the
 * registry, registering caller-supplied items first and then the fixed built-in set; the menu can
 * list items via getActions, turn a displayed title into a key with getKeyByTitle, and run one
 * with runAction, which hands the item the current speech agent before opening its dialog.
 */
package app.debug2;

import app.model.AbstractSpeechAgent;

import android.content.Context;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DebugActionRegistry {

    /**
     * LinkedHashMap keeps registration order, so getActions iterates caller items first, then
     * built-ins in the order listed below.
     */
    private final Map actions;

    private DebugActionRegistry(final Context context, final List list) {
        actions = new LinkedHashMap();
        if (list != null) {
            // Each element is cast to DebugItem, so a list holding anything else fails here with
            // ClassCastException; a null list just skips this loop.
            for (Object item : list) {
                register((DebugItem) item);
            }
        }

        // Built-ins go in after the caller items, so a built-in with the same key replaces that
        // item's value while keeping the earlier slot in iteration order.
        register(new LowBatteryDebug(context));
        register(new BatteryChargeMenu(context));
        register(new DropAction(context));
        register(new WifiDebugItem(context));
        register(new NotificationCaller(context));
        register(new TodayStepcountAction(context));
        register(new YesterdayStepCount(context));
        register(new SyviVexDebug(context));
        register(new OperatingTimeAction(context));
        register(new NetworkUsageDebugItem(context));
        register(new ExternalStorageUsage(context));
        register(new HomeDistanceDebug(context));
        register(new StationDebugItem(context));
        register(new GetoffStationEstimate(context));
        register(new ConvenienceStoreAction(context));
        register(new CafeMenu(context));
        register(new AtmDebugItem(context));
        register(new KeyDebugItem(context));
        register(new NightViewMenu(context));
        register(new FamousSpotFeature(context));
        register(new RecommendAlarmDebug(context));
        register(new ShakeDebugItem(context));
        register(new ParkingNavigationAction(context));
        register(new SetTimeSpeakDebug(context));
        register(new StayTimeDebugItem(context));
        register(new OverlayDebugItem(context));
        register(new InterviewDebug(context));
        register(new NewsDebugItem(context));
        register(new NewsSpeakMenu(context));
        register(new WeatherMenu(context));
        register(new CinemaRankingAction(context));
        register(new GoogleTrendDemo(context));
        register(new StockFinanceDemo(context));
        register(new LocalNewsPlanner2(context));
        register(new AnniversaryDebugItem(context));
        register(new FortuneTellingRegister(context));
        register(new SolarTermDebugItem(context));
        register(new TodayFlowerDialog(context));
        register(new TvRecommendDebugItem(context));
        register(new KeyboardDebugItem(context));
        register(new UpdateInfoMenu(context));
        register(new GpsRecommendDebug(context));
        register(new EncounterAction(context));
        register(new PermissionLostDaysPlanner(context));
        register(new PrefVisitDialog(context));
        register(new MostFarVisitDebugItem(context));
        register(new PedometerWeekAction(context));
        register(new PedometerGoalAction(context));
        register(new MostFarVisitDebug(context));
        register(new RailEstimationPlanner2(context));
    }

    public static DebugActionRegistry create(final Context context, final List list) {
        return new DebugActionRegistry(context, list);
    }

    /**
     * put overwrites any item already stored under the same key, so the map never holds two items
     * for one key.
     */
    public void register(DebugItem item) {
        actions.put(item.getKey(), item);
    }

    /**
     * Linear scan in registration order; the first item whose title matches wins. When nothing
     * matches, the title itself is returned, so callers may pass either a title or a key and feed
     * the result to runAction.
     */
    public String getKeyByTitle(String title) {
        Iterator it = actions.values().iterator();
        while (it.hasNext()) {
            DebugItem item = (DebugItem) it.next();
            if (item.getTitle().equals(title)) {
                return item.getKey();
            }
        }
        return title;
    }

    /**
     * Returns the map's live values view, not a copy, so later register calls show up in it.
     */
    public Collection getActions() {
        return actions.values();
    }

    /**
     * An unknown key is ignored silently. The store is set before showDialog because actions call
     * getStore inside it.
     */
    public void runAction(String actionKey, AbstractSpeechAgent store) {
        DebugItem item = (DebugItem) actions.get(actionKey);
        if (item != null) {
            item.setStore(store);
            item.showDialog();
        }
    }
}
