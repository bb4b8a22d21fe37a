/*
 * Builds, for one listener object, the set of changes it can receive, and delivers each change to
 * it. The constructor walks the HELPERS table in order. For every row whose listener type the
 * object implements, it creates that row's helper through its no-argument constructor, attaches it
 * to the context and files it under the helper's change name. getKeys reports those names, and
 * shouldRelease and onChange look a change name up so that the matching helper calls the listener.
 * The helpers map is filled only in the constructor, so the set of changes is fixed for the life
 * of the instance.
 */
package app.environment.listener;

import helper.ListenerChangeHelper;

import jp.co.welrirel.android.environment.listener.helper.*;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The change names that one listener takes, found from the listener types it implements, and the
 * change helpers that turn each named change into that type's callback.
 */
public class ListenerKeys {

    /**
     * Each listener type and the helper of the change it receives.
     */
    private static final Class[][] HELPERS = {
            {StartStopListener.class, ActivateChangeHelper.class},
            {BeginEndListener.class, AlarmListenerChangeHelper.class},
            {TripleStringListener.class, AnniversaryChangeHelper.class},
            {PairStringListener.class, ApplianceChangeHelper.class},
            {TripleListener.class, BatteryChangeHelper.class},
            {IdTextListener.class, CallTriggerChangeHelper.class},
            {RefreshListener.class, CinemaChangeHelper.class},
            {CodeListener.class, ClamChangeHelper.class},
            {SixValueListener.class, DiskUsageChangeHelper.class},
            {CountedListener.class, DisplayStateChangeHelper.class},
            {PreparedListener.class, EventInfo2ChangeHelper.class},
            {UpdateListener.class, FinanceChangeHelper.class},
            {QueryResultListener.class, FortuneChangeHelper.class},
            {TimestampListener.class, GetoffStationListenerHelper.class},
            {AvailabilityListener.class, GourmetChangeHelper.class},
            {SelectionListener.class, GourmetLocalChangeHelper.class},
            {HomeLandmarkListener.class, HomeChangeHelper.class},
            {IndexedFlagListener.class, HomeInoutListenerHelper.class},
            {LocationStateListener.class, IntervalStopChangeHelper.class},
            {FinishedListener.class, LocalNewsChangeHelper.class},
            {LocationListener2.class, LocationChangeAlwaysHelper.class},
            {TimedLocationListener.class, LocationChangeHelper.class},
            {ActionListener.class, MusicInfoChangeHelper.class},
            {EnabledListener.class, MyElementChangeHelper.class},
            {NetworkUsageListener.class, NetworkUsageChangeHelper.class},
            {CountListener.class, NewsChangeHelper.class},
            {BundleListener.class, NotificationCallerChangeHelper.class},
            {TimeListener.class, OperatingTimeChangeHelper.class},
            {CompletionListener.class, PedometerGoalListenerHelper.class},
            {StatusListener.class, PutDownChangeHelper.class},
            {ListListener.class, ServerFileChangeHelper.class},
            {SwitchListener.class, SpeakablePlaceChangeHelper.class},
            {ReadyListener.class, Spot2ChangeHelper.class},
            {DataListener.class, SyviVexChangeHelper.class},
            {SignalListener.class, TormeVanTriggerChangeHelper.class},
            {IndexedBundleListener.class, ValvaVioManipulationChangeHelper.class},
            {NamedFlagListener.class, ValvaVioManipulationStateChangeHelper.class},
            {FlagListener.class, ValvaVioStateChangeHelper.class},
            {VehicleDataListener.class, VehicleDataChangeHelper.class},
            {VehicleActionListener.class, VehicleDataChangeHelper.class},
            {LandmarkListener.class, VisitCounterChangeHelper.class},
            {RangeListener.class, WakeupChangeListenerHelper.class},
            {ListUpdateListener.class, WeatherChangeHelper.class},
            {IntEventListener.class, WeightScaleManualTriggerListenerHelper.class},
            {TimedValueListener.class, WifiConnectHelper.class},
    };

    /**
     * Change name to its helper, in the order of HELPERS.
     */
    private final Map helpers = new LinkedHashMap();

    /**
     * A listener that implements none of the table's types ends with no helpers, so getKeys
     * returns an empty list and every change is refused.
     */
    public ListenerKeys(EnvListener listener, Context context) {
        for (Class[] row : HELPERS) {
            // Class.isInstance is false for null, so a null listener also ends with no helpers.
            if (!row[0].isInstance(listener)) {
                continue;
            }
            ListenerChangeHelper helper;
            try {
                // Every helper class in the table needs an accessible no-argument constructor. A
                // missing constructor, or one that throws, surfaces as IllegalStateException and
                // aborts building the whole instance.
                helper = (ListenerChangeHelper) row[1].getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // A listener of two types that share one change gets that change once.
            if (!helpers.containsKey(helper.getName())) {
                // Only the first helper of a name is attached to the context. Take an object that
                // is both a VehicleDataListener and a VehicleActionListener: it gets a second
                // VehicleDataChangeHelper, which is dropped without being attached.
                helper.attach(context);
                helpers.put(helper.getName(), helper);
            }
        }
    }

    public List getKeys() {
        // Returns a new list in table order, so callers may change it without touching the
        // helpers.
        return new ArrayList(helpers.keySet());
    }

    public List getTypes() {
        // Gives the same names as getKeys, in a new list on each call.
        return getKeys();
    }

    /**
     * Hands the change to the listener through its helper. True when a helper took it, so that
     * the caller has nothing left to deliver and releases its wake lock.
     */
    public boolean shouldRelease(String event, Bundle bundle, EnvListener listener) {
        // The event must equal a helper's change name exactly. A null or unknown name finds no
        // helper, so the method returns false and the listener is not called.
        ListenerChangeHelper helper = (ListenerChangeHelper) helpers.get(event);
        if (helper == null) {
            return false;
        }
        helper.notifyListener(listener, bundle);
        return true;
    }

    public void onChange(String type, Bundle bundle, EnvListener listener) {
        // The result that says whether a helper took the change is discarded here.
        shouldRelease(type, bundle, listener);
    }
}
