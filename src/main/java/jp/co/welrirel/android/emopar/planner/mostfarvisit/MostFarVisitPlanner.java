/*
 * Picks the incoming far-visit record most worth speaking about and keeps it in AppPreferences
 * until it is spoken. onNamedBundle ranks each bundle first by period, with longer periods
 * winning, then by type, where total distance beats a single compass direction, then by its value
 * normalized against home. A winner replaces typeRank, periodRank and bestValue. Only winners of
 * period PAST_3MONTH or longer are stored and raise priority to HIGH. onMessage writes the stored
 * record to DistanceHistoryDb and clears the candidate.
 */
package jp.co.welrirel.android.emopar.planner.mostfarvisit;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.DistanceHistoryDb;
import app.db.HomesDao;

import app.environment.listener.NamedBundleListener;

import app.util.DebugLog;

import settings.AppPreferences;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.HashMap;

import jp.co.welrirel.android.environment.db.contact.MostFarVisit;
import jp.co.welrirel.android.environment.db.data.LandmarkData;

/**
 * 今までで最も離れた場所への移動
 */
public class MostFarVisitPlanner extends AbstractSpeechAgent implements NamedBundleListener {

    // ----------------------------------------------------------------------
    private AppPreferences prefs;
    private double bestValue;
    private int typeRank, periodRank; // 現在の候補の種類・期間ランク

    // 移動の期間(Period)は、期間が長いほど話題として優先とするため。
    private static final HashMap periodRanks = new HashMap();

    static {
        // Rank 0 is the empty state set by onResume and onMessage, so the first bundle always
        // wins.
        periodRanks.put(MostFarVisit.Period.DAILY.toString(), 1);
        periodRanks.put(MostFarVisit.Period.PAST_3MONTH.toString(), 2);
        periodRanks.put(MostFarVisit.Period.ENTIRE.toString(), 3);
    }

    // 移動の種類(Type)を表すランク
    private static final HashMap typeRanks = new HashMap();

    static {
        // Each of the four directions ranks below Distance.
        typeRanks.put("Dir-w", 1);
        typeRanks.put("Dir-s", 1);
        typeRanks.put("Dir-e", 1);
        typeRanks.put("Dir-n", 1);
        typeRanks.put("Distance", 2);
    }


    // ----------------------------------------------------------------------
    static public double normalizeValue(Context context, String type, double value) {
        // Returns -1.0 when there is no home record or the type matches none of the five cases. A
        // null type throws NullPointerException at the switch.
        double result = -1.0;
        LandmarkData home = HomesDao.getHomeRecord(context);
        if (home != null) {
            switch (type) {
                case "Distance":
                    result = value;
                    break;
                case "Dir-w":
                case "Dir-e":
                    // The value is compared with home's longitude or latitude, giving the absolute
                    // gap in degrees. For example, home longitude 139.7 and a value of 140.2 give
                    // 0.5.
                    result = Math.abs(value - home.getLocation().getLongitude());
                    break;
                case "Dir-n":
                case "Dir-s":
                    result = Math.abs(value - home.getLocation().getLatitude());
                    break;
            }
        }
        return result;
    }

    private void updateResult(int typeRank, int periodRank, Bundle bundle, double value) {
        this.typeRank = typeRank;
        this.periodRank = periodRank;
        this.bestValue = value;

        // 優先度の変更
        if ( periodRank >= 2 ) {
            // A DAILY winner still updates the ranks, so weaker bundles keep being rejected. Its
            // stored record is cleared, though, and nothing is spoken.
            setPriority(SpeechPriority.HIGH);
        }
        else {
            setPriority(SpeechPriority.INVISIBLE);
            bundle = null;
        }
        // Store
        storeResult(bundle);
    }

    private void storeResult(Bundle result) {
        String type = null, period = null;
        long timestamp = 0L, timestamp_diff = 0L;
        double value = 0.0, value_diff = 0.0, latitude = 0.0, longitude = 0.0;
        // A null bundle stores a null type and period and zero for the numbers; this is how the
        // candidate is cleared.
        if (result != null) {
            type = result.getString("MostFarVisit_TYPE");
            period = result.getString("MostFarVisit_PERIOD");
            value = result.getDouble("MostFarVisit_VALUE");
            timestamp = result.getLong("MostFarVisit_TIMESTAMP");
            value_diff = result.getDouble("MostFarVisit_VALUE_DIFF");
            timestamp_diff = result.getLong("MostFarVisit_TIMESTAMP_DIFF");
            latitude = result.getDouble("MostFarVisit_LATITUDE");
            longitude = result.getDouble("MostFarVisit_LONGITUDE");
        }
        DebugLog.debugLog("MostFarVisitPlanner", "type:" + type + " period:" + period + " value:" + value + " timestamp:" + timestamp);

        prefs.putString("MostFarVisit_TYPE", type);
        prefs.putString("MostFarVisit_PERIOD", period);
        prefs.putDouble("MostFarVisit_VALUE", value);
        prefs.putLong("MostFarVisit_TIMESTAMP", timestamp);
        prefs.putDouble("MostFarVisit_VALUE_DIFF", value_diff);
        prefs.putLong("MostFarVisit_TIMESTAMP_DIFF", timestamp_diff);
        prefs.putDouble("MostFarVisit_LATITUDE", latitude);
        prefs.putDouble("MostFarVisit_LONGITUDE", longitude);
    }

    // ----------------------------------------------------------------------
    // AbstractSpeechAgentの実装
    // ----------------------------------------------------------------------
    @Override
    public String getAgentName() {
        return "MostFarVisit";
    }

    @Override
    public void onResume() {
        super.onResume();
        prefs = AppPreferences.getInstance();

        Handler handler = new Handler();
        getDispatcher().registerTypeListener("MostFarVisit", this, handler);

        // Reset parameters
        typeRank = 0;
        periodRank = 0;
        bestValue = 0.0;
    }

    @Override
    public void onReset() {
        getDispatcher().unregisterListener(this);
        super.onReset();
    }

    // ----------------------------------------------------------------------
    // 状態遷移の通知
    // ----------------------------------------------------------------------
    @Override
    public void onProgress(int progress) {
        // A progress of -1 hides the agent without touching the stored candidate.
        if (progress == -1) {
        	setPriority(SpeechPriority.INVISIBLE);
        }
    }

    @Override
    public void onMessage(OutputType type) {
        // A null period means no candidate is stored, so there is nothing to save.
        String period_out = prefs.getString("MostFarVisit_PERIOD");
        if (period_out == null)
            return;

        // The stored period string is turned back into the enum for the database call.
        MostFarVisit.Period period = MostFarVisit.Period.valueOf(period_out);
        String type_out = prefs.getString("MostFarVisit_TYPE");
        double value = prefs.getDouble("MostFarVisit_VALUE");
        long timestamp = prefs.getLong("MostFarVisit_TIMESTAMP");
        double latitude = prefs.getDouble("MostFarVisit_LATITUDE");
        double longitude = prefs.getDouble("MostFarVisit_LONGITUDE");

        // DB保存
        DistanceHistoryDb.saveSpeakVisit(getAppContext(), period, type_out, value, timestamp, latitude, longitude);

        // Zeroes ranks and value, sets INVISIBLE and clears the stored record, so the next bundle
        // of any rank can win.
        updateResult(0, 0, null, 0.0);
    }

    @Override
    public void onNamedBundle(String name, Bundle bundle) {
        // period and type must be keys of periodRanks and typeRanks. Otherwise get returns null
        // and the int cast throws NullPointerException.
        String type = bundle.getString("MostFarVisit_TYPE");
        String period = bundle.getString("MostFarVisit_PERIOD");
        double value = bundle.getDouble("MostFarVisit_VALUE");
        double nvalue = normalizeValue(getAppContext(), type, value);
        int newPeriodRank = (int) periodRanks.get(period);
        int newTypeRank = (int) typeRanks.get(type);
        // Compares period, then type, then normalized value, and equal values keep the earlier
        // record. E.g. while holding DAILY Distance (1, 2), a PAST_3MONTH Dir-n (2, 1) wins on
        // period and raises priority to HIGH.
        if (newPeriodRank > periodRank) {
            updateResult(newTypeRank, newPeriodRank, bundle, nvalue);
        } else if (newPeriodRank == periodRank) {
            if (newTypeRank > typeRank) {
                updateResult(newTypeRank, newPeriodRank, bundle, nvalue);
            } else if (newTypeRank == typeRank) {
                if (nvalue > bestValue) {
                    updateResult(newTypeRank, newPeriodRank, bundle, nvalue);
                }
            }
        }
    }

}
