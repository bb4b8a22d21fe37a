/*
 * Runs regular MyElement downloads through the base download catcher and reports whether anything
 * changed. createDownloader hands this object to the download task as its callback. When a run
 * finishes, onComplete regenerates keywords, dispatches a "myelement_changed" flag and schedules
 * the next run. onCatcherStart schedules the first run, so each completed run schedules the one
 * after it.
 */
package jp.co.welrirel.android.environment.catcher.myelement;

import app.download2.ContentDownloadJob;
import app.download2.TriggerTimes;

import app.download3.MyElementDownloadTask;
import app.download3.ContentsCallback;

import android.os.Bundle;

import jp.co.welrirel.android.environment.catcher.AbstractContentsDownloadCatcher;

import app.element.ElementUpdater;

public class MyElementCatcher extends AbstractContentsDownloadCatcher implements ContentsCallback {
    public static String getCatcherName() {
        return "MyElement";
    }

    private void scheduleRegularUpdate() {
        // Gets the next trigger time from TriggerTimes and hands it to sendDownloadEvent with the
        // reason "regularly".
        final long next = TriggerTimes.nextHourlyTrigger(0, 1, 1, "MyElementCatcher");
        sendDownloadEvent(next, "regularly");
    }

    @Override
    public void onComplete(boolean result) {
        boolean generateHappened = ElementUpdater.generateKeywords(getContext());
        final Bundle extras = new Bundle();
        // The flag is true if either step reported a change, e.g. download false and keyword
        // generation true gives true.
        extras.putBoolean("myelement_changed", result || generateHappened);
        dispatchEvent(getCatcherName(), extras);
        // The next run is scheduled only from here and from onCatcherStart, so skipping this ends the
        // regular update chain.
        scheduleRegularUpdate();
    }

    @Override
    public int onCatcherStart() {
        // super.onCatcherStart runs before the first download event is scheduled.
        super.onCatcherStart();
        scheduleRegularUpdate();
        return 0;
    }

    @Override
    protected ContentDownloadJob createDownloader() {
        // Passing this as the ContentsCallback is what routes completion back to onComplete.
        return new MyElementDownloadTask(getContext(), this);
    }
}
