/*
 * Keeps a registry of catcher classes keyed by name, creates and starts instances of them on
 * request, and answers queries by asking the running instances. A static map filled when the class
 * loads (partly depending on build checks) plus entries added by each constructor supplies the
 * classes. The first startCatcher creates one HandlerThread. Start, stop, update and ordinary
 * command work is posted to it, so that work runs one item at a time in the order it was posted.
 * Running instances sit in a per-manager map guarded by this object's monitor, and the public
 * getters scan that map for the first useful answer.
 */
package jp.co.welrirel.android.environment.catcher;

import app.device2.Logger2;
import app.device2.BuildCheck;
import app.device2.CatcherManager;
import app.device2.VellaNixPowerManager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.welrirel.android.environment.catcher.activetrigger.ActiveTriggerCatcher;
import jp.co.welrirel.android.environment.catcher.alarm.AlarmCatcher;
import jp.co.welrirel.android.environment.catcher.aperiodic.AperiodicCatcher;
import jp.co.welrirel.android.environment.catcher.appliance.ApplianceCatcher;
import jp.co.welrirel.android.environment.catcher.battery.BatteryCatcher;
import jp.co.welrirel.android.environment.catcher.battery.ChargerLessTimeCatcher;
import jp.co.welrirel.android.environment.catcher.blacklist.ScrapingContentsBlacklistCatcher;
import jp.co.welrirel.android.environment.catcher.broadcast.BroadcastRepeaterCatcher;
import jp.co.welrirel.android.environment.catcher.calltrigger.CallTriggerCatcher;
import jp.co.welrirel.android.environment.catcher.cinema.CinemaCatcher;
import jp.co.welrirel.android.environment.catcher.config.ConfigCatcher;
import jp.co.welrirel.android.environment.catcher.dataupdate.DataUpdateCatcher;
import jp.co.welrirel.android.environment.catcher.daytype.DayTypeCatcher;
import jp.co.welrirel.android.environment.catcher.diskusage.DiskUsageCatcher;
import jp.co.welrirel.android.environment.catcher.displaystate.DisplayStateCatcher;
import jp.co.welrirel.android.environment.catcher.download.ServerFileCatcher;
import jp.co.welrirel.android.environment.catcher.emomemo.EmoMemoTriggerCatcher;
import jp.co.welrirel.android.environment.catcher.event2.EventInfo2Catcher;
import jp.co.welrirel.android.environment.catcher.externaltrigger.ExternalTriggerCatcher;
import jp.co.welrirel.android.environment.catcher.fortune.FortuneCatcher;
import jp.co.welrirel.android.environment.catcher.getoffstation.GetOffStationCatcher;
import jp.co.welrirel.android.environment.catcher.getoffstation.GetOffStationCatcherbyAwareness;
import jp.co.welrirel.android.environment.catcher.gourmet.GourmetCatcher;
import jp.co.welrirel.android.environment.catcher.gourmet.GourmetLocalCatcher;
import jp.co.welrirel.android.environment.catcher.habit.ActivateCatcher;
import jp.co.welrirel.android.environment.catcher.habit.WakeupSleepCatcher;
import jp.co.welrirel.android.environment.catcher.handset.ClamStateCatcher;
import jp.co.welrirel.android.environment.catcher.handset.DropCatcher;
import jp.co.welrirel.android.environment.catcher.handset.GripCatcher;
import jp.co.welrirel.android.environment.catcher.handset.HeadsetCatcher;
import jp.co.welrirel.android.environment.catcher.handset.LightDetectionCatcher;
import jp.co.welrirel.android.environment.catcher.handset.putdown.PutDownCatcher;
import jp.co.welrirel.android.environment.catcher.handset.shake.ShakeCatcher;
import jp.co.welrirel.android.environment.catcher.home.HomeCatcher;
import jp.co.welrirel.android.environment.catcher.home.HomeInoutCatcher;
import jp.co.welrirel.android.environment.catcher.image.ContentsImageCatcher;
import jp.co.welrirel.android.environment.catcher.interests.InterestsCatcher;
import jp.co.welrirel.android.environment.catcher.landmark.LandmarkInternalProvider;
import jp.co.welrirel.android.environment.catcher.localnews.LocalNewsCatcher;
import jp.co.welrirel.android.environment.catcher.location.LocationCatcher;
import jp.co.welrirel.android.environment.catcher.mostfarvisit.MostFarVisitCatcher;
import jp.co.welrirel.android.environment.catcher.mostfarvisit.MostFarVisitMonthCatcher;
import jp.co.welrirel.android.environment.catcher.music.MusicInfoCatcher;
import jp.co.welrirel.android.environment.catcher.myelement.MyElementCatcher;
import jp.co.welrirel.android.environment.catcher.network.NetworkUsageCatcher;
import jp.co.welrirel.android.environment.catcher.news.NewsCatcher;
import jp.co.welrirel.android.environment.catcher.notification.NotificationCallerCatcher;
import jp.co.welrirel.android.environment.catcher.operation.OperatingTimeCatcher;
import jp.co.welrirel.android.environment.catcher.pedometer.PedometerCatcher;
import jp.co.welrirel.android.environment.catcher.pedometer.PedometerGoalCatcher;
import jp.co.welrirel.android.environment.catcher.pedometer.WeightScaleManualTriggerCatcher;
import jp.co.welrirel.android.environment.catcher.photopa.PhotopaCatcher;
import jp.co.welrirel.android.environment.catcher.pickup.PickUpCatcher;
import jp.co.welrirel.android.environment.catcher.poke.PokeCatcher;
import jp.co.welrirel.android.environment.catcher.prefvisit.PrefVisitCatcher;
import jp.co.welrirel.android.environment.catcher.programrating.ProgramRatingCatcher;
import jp.co.welrirel.android.environment.catcher.syvivex.SyviVexCatcher;
import jp.co.welrirel.android.environment.catcher.railroute.RailRouteCatcher;
import jp.co.welrirel.android.environment.catcher.raise.RaiseCatcher;
import jp.co.welrirel.android.environment.catcher.restingtime.RestingTimeCatcher;
import jp.co.welrirel.android.environment.catcher.valvavio.ValvaVioManipulationCatcher;
import jp.co.welrirel.android.environment.catcher.valvavio.ValvaVioStateCatcher;
import jp.co.welrirel.android.environment.catcher.robot.RobotCatcher;
import jp.co.welrirel.android.environment.catcher.servo.ServoCatcher;
import jp.co.welrirel.android.environment.catcher.speakableplace.SpeakablePlaceCatcher;
import jp.co.welrirel.android.environment.catcher.spot2.Spot2Catcher;
import jp.co.welrirel.android.environment.catcher.stayingcount.StayingCountCatcher;
import jp.co.welrirel.android.environment.catcher.stop.StopCatcher;
import jp.co.welrirel.android.environment.catcher.stopdetect.IntervalStopCatcher;
import jp.co.welrirel.android.environment.catcher.strike.StrikeCatcher;
import jp.co.welrirel.android.environment.catcher.topic.GoogleTrendCatcher;
import jp.co.welrirel.android.environment.catcher.tumble.TumbleCatcher;
import jp.co.welrirel.android.environment.catcher.upsidedown.UpsideDownCatcher;
import jp.co.welrirel.android.environment.catcher.vehicle.VehicleCatcher;
import jp.co.welrirel.android.environment.catcher.vehicle.VehicleCatcherbyAwareness;
import jp.co.welrirel.android.environment.catcher.visitcount.VisitCountCatcher;
import jp.co.welrirel.android.environment.catcher.tormevan.TormeVanTriggerCatcher;
import jp.co.welrirel.android.environment.catcher.weather.WeatherCatcher;
import jp.co.welrirel.android.environment.catcher.weather.WeatherUpdateCatcher;
import jp.co.welrirel.android.environment.catcher.wifi.WifiCatcher;

public class EnvironmentCatcherManager {
    private static final String LOG_TAG = "EnvironmentCatcherManager";
    /**
     * Maps a catcher name to the Class that startCatcherInstance instantiates reflectively. It is
     * static, so it is shared by every manager and filled once per class load, and nothing here
     * removes from it. A later put with an existing key replaces that entry. The keys must equal
     * the strings callers pass to startCatcher, because lookup is plain string equality.
     */
    private static Map catcherClasses = new HashMap();

    static {
        // Entries from here down to the build checks are registered in every build, each under the
        // name its class's static getter returns.
        catcherClasses.put(LocationCatcher.getTag(), LocationCatcher.class);
        catcherClasses.put(WeatherCatcher.getCatcherName(), WeatherCatcher.class);
        catcherClasses.put(HomeCatcher.getCatcherName(), HomeCatcher.class);
        catcherClasses.put(VisitCountCatcher.getCatcherName(), VisitCountCatcher.class);
        catcherClasses.put(PrefVisitCatcher.getCatcherName(), PrefVisitCatcher.class);
        catcherClasses.put(DiskUsageCatcher.getTag(), DiskUsageCatcher.class);
        catcherClasses.put(NetworkUsageCatcher.getCatcherName(), NetworkUsageCatcher.class);
        catcherClasses.put(OperatingTimeCatcher.getCatcherName(), OperatingTimeCatcher.class);
        catcherClasses.put(FortuneCatcher.getCatcherName(), FortuneCatcher.class);
        catcherClasses.put(PedometerCatcher.getCatcherName(), PedometerCatcher.class);
        catcherClasses.put(NewsCatcher.getCatcherName(), NewsCatcher.class);
        catcherClasses.put(ShakeCatcher.getCatcherName(), ShakeCatcher.class);
        catcherClasses.put(DropCatcher.getTag(), DropCatcher.class);
        catcherClasses.put(WakeupSleepCatcher.getTag(), WakeupSleepCatcher.class);
        catcherClasses.put(BatteryCatcher.getCatcherName(), BatteryCatcher.class);
        catcherClasses.put(GoogleTrendCatcher.getCatcherName(), GoogleTrendCatcher.class);

        catcherClasses.put(CinemaCatcher.getCinemaName(), CinemaCatcher.class);
        catcherClasses.put(MusicInfoCatcher.getCatcherName(), MusicInfoCatcher.class);
        catcherClasses.put(HeadsetCatcher.getCatcherName(), HeadsetCatcher.class);
        catcherClasses.put(HomeInoutCatcher.getCatcherName(), HomeInoutCatcher.class);
        catcherClasses.put(ProgramRatingCatcher.getCatcherName(), ProgramRatingCatcher.class);
        catcherClasses.put(WeatherUpdateCatcher.getCatcherName(), WeatherUpdateCatcher.class);
        catcherClasses.put(InterestsCatcher.getCatcherName(), InterestsCatcher.class);
        catcherClasses.put(WifiCatcher.getEventName(), WifiCatcher.class);
        catcherClasses.put(DayTypeCatcher.getDayTypeName(), DayTypeCatcher.class);
        catcherClasses.put(MostFarVisitCatcher.getMostFarVisitName(), MostFarVisitCatcher.class);
        catcherClasses.put(SpeakablePlaceCatcher.getCatcherName(), SpeakablePlaceCatcher.class);
        catcherClasses.put(LightDetectionCatcher.getCatcherName(), LightDetectionCatcher.class);
        catcherClasses.put(EmoMemoTriggerCatcher.getTag(), EmoMemoTriggerCatcher.class);
        catcherClasses.put(RestingTimeCatcher.getCatcherName(), RestingTimeCatcher.class);
        catcherClasses.put(ConfigCatcher.getConfigName(), ConfigCatcher.class);
        catcherClasses.put(ClamStateCatcher.getTag(), ClamStateCatcher.class);
        catcherClasses.put(PedometerGoalCatcher.getCatcherName(), PedometerGoalCatcher.class);
        // BatteryCatcher is put again through the same getter. If that returns the same string,
        // the put replaces the earlier entry with the same class and changes nothing.
        catcherClasses.put(BatteryCatcher.getCatcherName(), BatteryCatcher.class);
        catcherClasses.put(MostFarVisitMonthCatcher.getMostFarVisitMonthName(), MostFarVisitMonthCatcher.class);
        catcherClasses.put(ChargerLessTimeCatcher.getCatcherName(), ChargerLessTimeCatcher.class);
        catcherClasses.put(MyElementCatcher.getCatcherName(), MyElementCatcher.class);
        catcherClasses.put(AlarmCatcher.getCatcherName(), AlarmCatcher.class);
        catcherClasses.put(GripCatcher.getTag(), GripCatcher.class);
        catcherClasses.put(PutDownCatcher.getTag(), PutDownCatcher.class);
        catcherClasses.put(ActivateCatcher.getTag(), ActivateCatcher.class);
        catcherClasses.put(NotificationCallerCatcher.getCatcherName(), NotificationCallerCatcher.class);
        catcherClasses.put(RailRouteCatcher.Companion.getCatcherName(), RailRouteCatcher.class);
        catcherClasses.put(SyviVexCatcher.getCatcherName(), SyviVexCatcher.class);
        catcherClasses.put(ApplianceCatcher.getTypeName(), ApplianceCatcher.class);
        catcherClasses.put(BroadcastRepeaterCatcher.getTAG(), BroadcastRepeaterCatcher.class);

        // These keys are literals rather than getter results, so a caller must use exactly these
        // spellings.
        catcherClasses.put("EventInfo2", EventInfo2Catcher.class);
        catcherClasses.put("Spot2", Spot2Catcher.class);
        catcherClasses.put("Gourmet", GourmetCatcher.class);
        catcherClasses.put("GourmetLocal", GourmetLocalCatcher.class);

        catcherClasses.put("ScrapingContentsBlacklist", ScrapingContentsBlacklistCatcher.class);
        catcherClasses.put(ExternalTriggerCatcher.getTriggerName(), ExternalTriggerCatcher.class);
        catcherClasses.put("LocalNews", LocalNewsCatcher.class);

        // Registered only when BuildCheck.isDisabled() is true. This check and the isEnabled()
        // check below are evaluated separately, so each block depends only on its own call.
        if(BuildCheck.isDisabled()) {
            catcherClasses.put(RobotCatcher.getCatcherName(), RobotCatcher.class);
            catcherClasses.put(UpsideDownCatcher.getName(), UpsideDownCatcher.class);
            catcherClasses.put(StrikeCatcher.getCatcherName(), StrikeCatcher.class);
            catcherClasses.put(PickUpCatcher.getCatcherName(), PickUpCatcher.class);
            catcherClasses.put(AperiodicCatcher.getCatcherName(), AperiodicCatcher.class);
            catcherClasses.put(ServoCatcher.getServoName(), ServoCatcher.class);
            // PutDownCatcher was already registered above. Re-putting it here overwrites that
            // entry with the same class.
            catcherClasses.put(PutDownCatcher.getTag(), PutDownCatcher.class);
            catcherClasses.put(RaiseCatcher.getCatcherName(), RaiseCatcher.class);
            catcherClasses.put(TumbleCatcher.getName(), TumbleCatcher.class);
            catcherClasses.put(StopCatcher.getCatcherName(), StopCatcher.class);
            catcherClasses.put(PokeCatcher.getCatcherName(), PokeCatcher.class);
            catcherClasses.put(StayingCountCatcher.getCatcherName(), StayingCountCatcher.class);
            catcherClasses.put(DataUpdateCatcher.getDataUpdatedName(), DataUpdateCatcher.class);

        }

        // Registered only when BuildCheck.isEnabled() returns true at class-load time.
        if(BuildCheck.isEnabled()) {
            catcherClasses.put(ServerFileCatcher.getTag(), ServerFileCatcher.class);
            catcherClasses.put(WeightScaleManualTriggerCatcher.getCatcherName(), WeightScaleManualTriggerCatcher.class);
            catcherClasses.put(PhotopaCatcher.getName(), PhotopaCatcher.class);
            catcherClasses.put(CallTriggerCatcher.getCatcherName(), CallTriggerCatcher.class);
            catcherClasses.put("ActiveTrigger", ActiveTriggerCatcher.class);
            catcherClasses.put(TormeVanTriggerCatcher.getCatcherName(), TormeVanTriggerCatcher.class);
            catcherClasses.put(ContentsImageCatcher.getCatcherName(), ContentsImageCatcher.class);
            catcherClasses.put(ValvaVioStateCatcher.getCatcherName(), ValvaVioStateCatcher.class);
            catcherClasses.put(ValvaVioManipulationCatcher.getCatcherName(), ValvaVioManipulationCatcher.class);
            catcherClasses.put(IntervalStopCatcher.getTag(), IntervalStopCatcher.class);
            catcherClasses.put(DisplayStateCatcher.getTAG(), DisplayStateCatcher.class);
        }
    }

    /**
     * Holds only instances whose start() returned 0. It is guarded by this object's monitor.
     */
    private Map catchers = new HashMap();
    /**
     * Given to each new instance through setSensor before its start() runs.
     */
    private final CatcherManager host;
    private final Context context;
    /**
     * Given to each new instance through setListener, so every catcher reports to the same
     * handler.
     */
    private final AbstractCatcher.EventHandler listener;
    /**
     * The same Bundle reference from construction is handed to every instance through setBundle.
     * It is a different bundle from the per-request extras that handleUpdateRequest receives.
     */
    private final Bundle extras;

    /**
     * Null until the first startCatcher call creates and starts it. It is never replaced after
     * that.
     */
    private HandlerThread catcherThread;
    /**
     * Bound to catcherThread's looper. Every method that posts work checks it for null except
     * startCatcher, which creates it first. It is read and written only inside synchronized code.
     */
    private Handler handler;

    /**
     * Stores the collaborators used when instances are built. It also extends the shared static
     * registry with one of two vehicle/get-off-station class pairs, depending on VellaNix
     * availability.
     */
    public EnvironmentCatcherManager(Context context,
                                     CatcherManager host,
                                     AbstractCatcher.EventHandler listener,
                                     Bundle extras) {
        this.context = context;
        this.host = host;
        this.listener = listener;
        this.extras = extras;

        // Each construction re-runs this check and adds to the static map. The pair added here
        // stays registered for every manager in the process.
        if (VellaNixPowerManager.isVellaNixAvailable(context)) {
            catcherClasses.put(VehicleCatcher.getName(), VehicleCatcher.class);
            catcherClasses.put(GetOffStationCatcher.getCatcherName(), GetOffStationCatcher.class);
        } else {
            catcherClasses.put(VehicleCatcherbyAwareness.getTypeName(), VehicleCatcherbyAwareness.class);
            catcherClasses.put(GetOffStationCatcherbyAwareness.getTag(), GetOffStationCatcherbyAwareness.class);
        }
    }

    /**
     * Runs on the catcher thread. A null name broadcasts the command to every running catcher. A
     * name with no running instance, including one that was never registered or whose start()
     * failed, is silently ignored. The monitor is held during onCommand, so no catcher can be
     * started or stopped midway through delivery.
     */
    private void deliverToCatchers(final String what, final String from, final Bundle extras) {
        synchronized (this) {
            if (what == null) {
                for (AbstractCatcher catcher : (Collection<AbstractCatcher>) catchers.values()) {
                    catcher.onCommand(from, extras);
                }
            } else if (catchers.containsKey(what)) {
                final AbstractCatcher catcher = (AbstractCatcher) catchers.get(what);
                catcher.onCommand(from, extras);
            }
        }
    }

    /**
     * Runs on the catcher thread through a posted Runnable and simply delegates, so all starts go
     * through the synchronized instance method.
     */
    private void startCatcherOnThread(String catcher) {
        startCatcherInstance(catcher);
    }

    /**
     * Catcher-thread counterpart of startCatcherOnThread, delegating to the synchronized stop
     * logic.
     */
    private void stopCatcherOnThread(String catcher) {
        stopCatcherInstance(catcher);
    }

    /**
     * The forced update for one catcher consists only of calling getCatcherType() on the running
     * instance. The returned value is discarded, so any effect comes from that call itself. Names
     * without a running instance are ignored.
     */
    private void updateCatcher(String catcher) {
        synchronized (this) {
            if (catchers.containsKey(catcher)) {
                final AbstractCatcher catchObj = (AbstractCatcher) catchers.get(catcher);
                catchObj.getCatcherType();
            }
        }
    }

    /**
     * Same as updateCatcher, but for every running instance, while holding the monitor.
     */
    private void updateAllCatchers() {
        synchronized (this) {
            for (AbstractCatcher catcherObj : (Collection<AbstractCatcher>) catchers.values()) {
                catcherObj.getCatcherType();
            }
        }
    }

    /**
     * Starting a name that already has a running instance does nothing, and so does a name with no
     * registered class. Either way the caller gets no signal.
     */
    private synchronized void startCatcherInstance(String catcher) {
        if (catchers.containsKey(catcher))
            return;

        final Class classObj = (Class) catcherClasses.get(catcher);
        if (classObj != null) {
            try {
                // Needs an accessible no-argument constructor. Other exceptions from the
                // constructor, the setters or start() are not caught here and reach the catcher
                // thread.
                final AbstractCatcher instance = (AbstractCatcher) classObj.newInstance();
                // Context, bundle, sensor host and listener are set before start() so the catcher
                // has them while starting.
                instance.attachContext(context);
                instance.setBundle(extras);
                instance.setSensor(host);
                instance.setListener(listener);

                Logger2.debug(LOG_TAG, "startImpl(" + catcher + ")");

                // start() runs while this monitor is held, so queries from other threads wait
                // until it returns. Any nonzero result drops the instance and never puts it in the
                // map, so it is never stopped later.
                if (instance.start() == 0) {
                    catchers.put(catcher, instance);
                }
            } catch (InstantiationException e) {
                Logger2.debug(LOG_TAG, "Failed to create instance of " + catcher + ". " + e.getMessage());
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                Logger2.debug(LOG_TAG, "Cannot create instance of " + catcher + ". " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Names that were never started, or whose start() returned nonzero, have no map entry and are
     * ignored here.
     */
    private synchronized void stopCatcherInstance(String catcher) {
        if (!catchers.containsKey(catcher))
            return;

        final AbstractCatcher catchObj = (AbstractCatcher) catchers.get(catcher);
        // Removal comes after stop(). If stop() throws, the entry stays in the map.
        catchObj.stop();
        catchers.remove(catcher);
    }

    /**
     * Filters the map by isStarted(), so an instance whose start() returned 0 but that no longer
     * reports itself started is left out. The list follows HashMap order, unlike the sorted
     * getCatcherNames.
     */
    public synchronized List getRunningCatcherNames() {
        List list = new ArrayList();
        AbstractCatcher catcherObj;

        Iterator iterator = catchers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            catcherObj = (AbstractCatcher) entry.getValue();
            if (catcherObj.isStarted()) {
                list.add((String) entry.getKey());
            }
        }

        return list;
    }

    /**
     * Returns the first answer that differs from def, scanning in unspecified HashMap order.
     * Example: with def=false, if one catcher returns false and another true, the result is true.
     * If no catcher is running, def comes back. A catcher whose real value equals def looks the
     * same as one that does not know the key.
     */
    public synchronized boolean getBooleanValue(String where, boolean def) {
        for (AbstractCatcher catcher : (Collection<AbstractCatcher>) catchers.values()) {
            final boolean value = catcher.getBoolean(where, def);
            if (value != def)
                return value;
        }
        return def;
    }

    /**
     * Same first-non-default rule. Example: with def=-1, if catchers return -1 and 42, the result
     * is 42. If two catchers return 5 and 7, map order decides which one wins.
     */
    public synchronized int getIntValue(String where, int def) {
        for (AbstractCatcher catcher : (Collection<AbstractCatcher>) catchers.values()) {
            final int value = catcher.getInt(where, def);
            if (value != def)
                return value;
        }
        return def;
    }

    /**
     * Long version of the same rule: the first value not equal to def wins, otherwise def is
     * returned.
     */
    public synchronized long getLongValue(String where, long def) {
        for (AbstractCatcher catcher : (Collection<AbstractCatcher>) catchers.values()) {
            final long value = catcher.getLong(where, def);
            if (value != def)
                return value;
        }
        return def;
    }

    /**
     * Copies every key, started or not, while holding the monitor, then sorts the copy in natural
     * String order after releasing it. This keeps the sort outside the lock.
     */
    public List getCatcherNames() {
        List list = new ArrayList();

        synchronized (this) {
            for (String catcher : (Set<String>) catchers.keySet()) {
                list.add(catcher);
            }
        }

        Collections.sort(list);
        return list;
    }

    /**
     * Returns the first non-null array any running catcher gives for the key, or null if none
     * does. Which catcher answers first follows map order.
     */
    public String[] getStringArrayValue(String where) {
        synchronized (this) {
            for (AbstractCatcher catcher : (Collection<AbstractCatcher>) catchers.values()) {
                final String[] array = catcher.getStringArray(where);
                if (array != null)
                    return array;
            }
        }
        return null;
    }

    /**
     * If where names a running catcher, its toString() is returned. Otherwise where is treated as
     * a key, and the first non-null getString answer from any catcher is returned, or null if
     * there is none.
     */
    public String getCatcherDescription(String where) {
        synchronized (this) {
            final AbstractCatcher catchObj = (AbstractCatcher) catchers.get(where);
            if (catchObj != null) {
                return catchObj.toString();
            } else {
                for (final AbstractCatcher it : (Collection<AbstractCatcher>) catchers.values()) {
                    final String text = it.getString(where);
                    if (text != null)
                        return text;
                }
            }
        }
        return null;
    }

    /**
     * The flags are checked in a fixed order: ForceUpdate first, then ForceNotify, then the
     * LandmarkManager route, then ordinary delivery. A bundle with both flags therefore only
     * updates. extras must not be null, because getBoolean is called on it straight away.
     */
    public synchronized void handleUpdateRequest(final String what, final String from, final Bundle extras)
    {
        if (extras.getBoolean("ForceUpdate", false)) {
            Logger2.debug(LOG_TAG, "force update to " + (what == null ? "all catchers" : what) + " from " + from);
            if (what == null) {
                // The force update is posted to the catcher thread, so it runs after any start
                // already queued. Like the other posts, it is dropped if no handler exists yet.
                forceUpdateAll();
            } else {
                forceUpdateCatcher(what);
            }
        } else if (extras.getBoolean("ForceNotify", false)) {
            Logger2.debug(LOG_TAG, "force notify to " + (what == null ? "all catchers" : what) + " from " + from);
            if (what == null) {
                // Unlike the other branches, notification runs right away on the caller's thread
                // while holding the monitor. Each catcher dispatches under its own map key, with
                // the request's extras.
                for (Map.Entry entry : (Set<Map.Entry>) catchers.entrySet()) {
                    final AbstractCatcher catcher = (AbstractCatcher) entry.getValue();
                    catcher.dispatchEvent((String) entry.getKey(), extras);
                }
            } else if (catchers.containsKey(what)) {
                final AbstractCatcher catcher = (AbstractCatcher) catchers.get(what);
                catcher.dispatchEvent(what, extras);
            }
        } else if ("LandmarkManager".equals(what)) {
            // LandmarkManager宛てのリクエストはLandmarkInternalProviderに直接渡す
            LandmarkInternalProvider.setParameters(context, from, extras);
        } else {
            // Ordinary commands are queued to the catcher thread. Before the first startCatcher()
            // call there is no handler, so they are dropped.
            if (handler != null)
                handler.post(() -> deliverToCatchers(what, from, extras));
        }
    }

    /**
     * Returns before the catcher actually starts, so getCatcherNames called straight after may not
     * list it yet. Failures such as a missing class or a nonzero start() are only logged or
     * silently dropped on the catcher thread.
     */
    public synchronized void startCatcher(final String catcher)
    {
        // The monitor makes sure two concurrent first calls cannot create two threads or two
        // handlers.
        if (catcherThread == null) {
            Logger2.debug(LOG_TAG, "start catcher thread.");
            catcherThread = new HandlerThread("CatcherThread");
            catcherThread.start();
            handler = new Handler(catcherThread.getLooper());
        }

        Logger2.debug(LOG_TAG, "startCatcher(" + catcher + ")");
        handler.post(() -> startCatcherOnThread(catcher));
    }

    /**
     * A stop posted before any startCatcher() call is dropped, because no handler exists yet.
     */
    public synchronized void stopCatcher(final String catcher)
    {
        // Because stops share the start queue, a stop posted after a start for the same name runs
        // after that start has finished.
        Logger2.debug(LOG_TAG, "stopCatcher(" + catcher + ")");
        if (handler != null)
            handler.post(() -> stopCatcherOnThread(catcher));
    }

    /**
     * The name is resolved only when the posted update runs, so a catcher started by an earlier
     * post is found.
     */
    public synchronized void forceUpdateCatcher(String name)
    {
        if (handler != null)
            handler.post(() -> updateCatcher(name));
    }

    /**
     * Posts one task that updates every catcher running at the time it executes, not at the time
     * of the call.
     */
    public synchronized void forceUpdateAll()
    {
        if (handler != null)
            handler.post(() -> updateAllCatchers());
    }
}
