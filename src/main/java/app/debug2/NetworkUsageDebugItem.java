/*
 * Resets network-usage test data. It stores a fixed TimeSpan and a not-today flag, clears the
 * usage table, then inserts one row.
 */
package app.debug2;

import app.model3.TimeSpan;

import app.db.NetworkUsageRepository;

import android.content.Context;
import android.widget.Toast;

import jp.co.welrirel.android.environment.db.contact.NetworkUsage;

import settings.AppPreferences;

public class NetworkUsageDebugItem extends DebugItem {
    public NetworkUsageDebugItem(Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "パケット通信量";
    }

    @Override
    public String getKey() {
        return "NetworkUsage";
    }

    @Override
    public void showDialog() {
        TimeSpan timeSpan = new TimeSpan(1234567890L, 654321000L, false);
        AppPreferences.getInstance().putObject("NetworkUsageDataKey", timeSpan);
        AppPreferences.getInstance().putBoolean("NetworkUsageDataIsTodayKey", false);

        // With null selection and arguments every row is deleted, so after the insert below the
        // table holds only that one entry.
        getContext().getContentResolver().delete(NetworkUsage.URI, null, null);

        // 86400000 ms is 24 hours, so the row is dated one day before now. Its amount equals the
        // TimeSpan's second argument.
        NetworkUsageRepository.insertUsage(getContext(), 654321000L, System.currentTimeMillis()-86400000L);
        Toast.makeText(getContext(), "パケット通信量をセットしました", Toast.LENGTH_SHORT).show();
    }
}
