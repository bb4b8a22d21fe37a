/*
 * Watches package broadcasts for one weather widget app and, each time it is added, replaced or
 * changed, sends its current version code as an event. onCatcherStart registers the receiver and
 * onCatcherStop unregisters it, so the two calls must come in pairs.
 */
package jp.co.welrirel.android.environment.catcher.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

/**
 * 天気アプリの更新センサー。
 * Sends the weather widget app's version code as a "WeatherUpdateCatcher" event when the app is
 * installed, updated or switched on; WeatherPlanner waits for version 14 or higher.
 */
public class WeatherUpdateCatcher extends AbstractCatcher {

    private static final String PACKAGE = "jp.co.yahoo.android.weather.keyguardwidget";

    public static String getCatcherName() {
        return "WeatherUpdateCatcher";
    }

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri data = intent.getData();
            // A package URI carries the package name as its scheme-specific part, so broadcasts
            // about every other app are ignored here.
            if (data != null && PACKAGE.equals(data.getSchemeSpecificPart())) {
                sendVersion();
            }
        }
    };

    private void sendVersion() {
        int versionCode = 0;
        try {
            // The version is read from the package manager at send time, not from the intent, so
            // the event holds the version installed now.
            PackageInfo info = getContext().getPackageManager().getPackageInfo(PACKAGE, 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Removed: version 0.
        }
        Bundle bundle = new Bundle();
        bundle.putInt("data_key_weather_version_code", versionCode);
        dispatchEvent(getCatcherName(), bundle);
    }

    @Override
    protected int onCatcherStart() {
        IntentFilter filter = new IntentFilter();
        // Removal is not among these actions, so an uninstall sends no event.
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: data URI, and a filter without this scheme would not
        // match them.
        filter.addDataScheme("package");
        getContext().registerReceiver(packageReceiver, filter, Context.RECEIVER_EXPORTED);
        return super.onCatcherStart();
    }

    @Override
    protected int onCatcherStop() {
        getContext().unregisterReceiver(packageReceiver);
        return super.onCatcherStop();
    }
}
