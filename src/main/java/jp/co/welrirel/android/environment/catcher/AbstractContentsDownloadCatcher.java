/*
 * Catcher base that owns one download job, built by the subclass on start and scheduled on a
 * shared ContentsDownloadManager when subclasses call sendDownloadEvent. Starting also registers a
 * connectivity receiver when BuildCheck.isDisabled() is true. Stopping unregisters it under the
 * same test and cancels the job, so the test must give the same answer at both times.
 */
package jp.co.welrirel.android.environment.catcher;

import app.download2.ContentDownloadJob;

import app.download2.ContentsDownloadManager;

import app.device2.AccessLog;

import app.device2.BuildCheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

public abstract class AbstractContentsDownloadCatcher extends AbstractCatcher {

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing active network counts as disconnected, so subclasses receive false rather
            // than having to handle null.
            ConnectivityManager manager = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = manager.getActiveNetworkInfo();

            onConnectivityChanged(info != null && info.isConnected());
        }
    };

    private ContentDownloadJob downloader;
    private ContentsDownloadManager manager;

    @Override
    public int onCatcherStart() {

        downloader = createDownloader();

        manager = ContentsDownloadManager.getInstance(getContext());

        if (BuildCheck.isDisabled()) {
            getContext().registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_EXPORTED);
        }

        return super.onCatcherStart();
    }

    @Override
    public int onCatcherStop() {

        if (BuildCheck.isDisabled()) {
            getContext().unregisterReceiver(connectivityReceiver);
        }

        // Relies on onCatcherStart having run, since manager and downloader are only assigned
        // there.
        manager.cancel(downloader);

        return super.onCatcherStop();
    }

    @Override
    public int onCommand(String command, Bundle bundle) {

        if ("IsPartialMode".equals(command)) {

            // Needs the job from onCatcherStart; the handled command returns 0, and any other
            // command falls back to the base result.
            downloader.setSkipped(bundle.getBoolean("IsPartialMode"));

            return 0;

        } else {
            return super.onCommand(command, bundle);
        }
    }

    protected abstract ContentDownloadJob createDownloader();

    protected void sendDownloadEvent(long triggerTime, String event) {

        // Scheduling and logging are skipped after stop, in line with the base class rule that a
        // stopped catcher emits nothing.
        if (isStarted()) {

            manager.schedule(downloader, triggerTime);

            AccessLog.logAlarm(getContext(), downloader.getName(), triggerTime, event);
        }
    }

    protected void onConnectivityChanged(boolean connected) {}
}
