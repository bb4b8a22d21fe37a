/*
 * Process-wide cache of visit events from the last seven days, grouped into day buckets keyed by
 * each day's start in milliseconds. refreshIfStale starts a background load once more than 20
 * minutes have passed since the last one. The load reads local visits and buckets them, then
 * replaces those buckets with the cloud list when it is non-empty. getBucket maps any time to its
 * day start and returns that day's list.
 */
package app.history2;

import app.facility.CloudVisitEvent;
import app.facility.LocationEvent;
import app.facility.VisitDatabase;

import app.util.DebugLog;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VisitLogPreLoader {

    private static VisitLogPreLoader instance;
    /**
     * Zero before any load, so the first refreshIfStale call always starts one.
     */
    private volatile long lastLoad = 0;
    private static final long cacheTtlMillis = TimeUnit.MINUTES.toMillis(20);
    /**
     * Keys are boxed Long day starts; getBucket boxes its computed day start the same way, so
     * equal values find the same list.
     */
    private HashMap cache = new HashMap();

    static {
        instance = new VisitLogPreLoader();
    }

    private VisitLogPreLoader() {
    }

    private void addToBucket(long startOfDay, LocationEvent event) {
        List arrayList;
        if (cache.containsKey(startOfDay)) {
            arrayList = (List) cache.get(startOfDay);
        } else {
            arrayList = new ArrayList<>();
            cache.put(startOfDay, arrayList);
        }
        arrayList.add(event);
    }

    public static synchronized VisitLogPreLoader getInstance() {
        return instance;
    }

    private void loadAll(Context context) {
        lastLoad = System.currentTimeMillis();
        // Midnight six days back, so the window covers today and the six days before it.
        Calendar instance = Calendar.getInstance(Locale.JAPAN);
        instance.setTimeInMillis(lastLoad);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        instance.add(Calendar.DATE, -6);
        long timeInMillis = instance.getTimeInMillis();

        List localList = VisitDatabase.loadVisits(context, timeInMillis, lastLoad);
        distribute(timeInMillis, localList);

        // The cloud list holds the local visits too, and is empty when the request failed, so
        // then the local visits stay.
        List cloudList = CloudVisitEvent.fetchRecent(context, timeInMillis, lastLoad);
        if (!cloudList.isEmpty()) {
            distribute(timeInMillis, cloudList);
        }
    }

    private synchronized void distribute(long firstDay, List visits) {
        // Each call replaces all buckets, so the cloud pass discards the local pass rather than
        // merging with it.
        cache.clear();
        for (LocationEvent locationEvent : (List<LocationEvent>) visits) {
            DebugLog.debugLog( "VisitLogPreLoader", locationEvent.getName());
            long[] dayStarts = new long[7];
            for (int i = 0; i < 7; i++) {
                dayStarts[i] = firstDay + (i * 86400000);
            }
            long time = locationEvent.getTime();

            // Events before firstDay fall through every branch and are dropped; anything at or
            // after the seventh day start lands in the last bucket.
            if(dayStarts[0] <= time && time < dayStarts[1]) {
                addToBucket(dayStarts[0], locationEvent);
            } else  if(dayStarts[1] <= time && time < dayStarts[2]) {
                addToBucket(dayStarts[1], locationEvent);
            } else  if(dayStarts[2] <= time && time < dayStarts[3]) {
                addToBucket(dayStarts[2], locationEvent);
            } else  if(dayStarts[3] <= time && time < dayStarts[4]) {
                addToBucket(dayStarts[3], locationEvent);
            } else  if(dayStarts[4] <= time && time < dayStarts[5]) {
                addToBucket(dayStarts[4], locationEvent);
            } else  if(dayStarts[5] <= time && time < dayStarts[6]) {
                addToBucket(dayStarts[5], locationEvent);
            } else  if(dayStarts[6] <= time) {
                addToBucket(dayStarts[6], locationEvent);
            }
        }
    }

    public synchronized List getBucket(long time) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(time);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        long timeInMillis = instance.getTimeInMillis();
        // Null when the day has no events or lies outside the last load.
        return (List) cache.get(timeInMillis);
    }

    public void refreshIfStale(Context context) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (now - lastLoad > cacheTtlMillis) {
                // Setting lastLoad here, before the thread starts, stops callers in the next 20
                // minutes from starting a second load; loadAll sets it again.
                lastLoad = now;
                new Thread(() -> loadAll(context)).start();
            }
        }
    }
}
