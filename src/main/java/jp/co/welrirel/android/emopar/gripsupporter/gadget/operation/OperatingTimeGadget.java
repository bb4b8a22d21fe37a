/*
 * Shows how many days the device has been in use and, past three days, whether a backup is
 * overdue. onResume reads the start time from "OperatingTimeDataKey" and turns the day count into
 * text. When needed, it also starts an asynchronous backup-status query, whose listener either
 * fills backupWarning or clears needsBackup. onActivate then waits briefly for that answer before
 * building the views. getIntent opens the backup settings screen only while needsBackup is still
 * set. The three fields are shared by onResume, the listener, onActivate and getIntent.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.operation;

import app.db.SharedDataStore;

import app.util.DateUtils;
import app.util.DebugLog;

import app.model4.LongPair;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import app.settings.PreferenceStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.backup.BackupStateManager;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.emopar.preference.SettingDataActivity2;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;

import app.format.FormatUtils;
import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class OperatingTimeGadget extends SupporterGadget {
	
	/**
	 * Stays empty unless the listener finds more than three days since the last backup; it is
	 * shown as the extra line of the view.
	 */
	private String backupWarning = "";
	private String daysText = "";
	/**
	 * Set by onResume when a backup check starts, and cleared by the listener when the last backup
	 * is three days old or newer.
	 */
	private boolean needsBackup = false;
	private CheckNoBackupDaysListener noBackupListener = new CheckNoBackupDaysListener() {
		
		@Override
		public void onBackupDiff(int dayCount) {
			DebugLog.debugLog(getGadgetName(), "backup diff:" + dayCount);
			// For example, 5 days produces the instruction formatted with 5, while 3 days produces
			// no warning and clears needsBackup.
			if (dayCount > 3) {
				backupWarning = getContext().getString(R.string.gadget_backup_instruction, dayCount);
			} else {
				needsBackup = false;
			}
		}
	};

    public OperatingTimeGadget(Context context) {
    	super(context);
    }

    /**
     * Receives the whole days since the most recent backup, or the operating day count when no
     * backup time is known.
     */
    public static interface CheckNoBackupDaysListener {
    	void onBackupDiff(int diff);
    }

    public static void checkNoBackupDays(final Context context, final int operatingTimeDiff,
    		final CheckNoBackupDaysListener listener) {
		// A stored "default_google_account" is used only if a Google account with exactly that
		// name is on the device; otherwise the account stays null. With nothing stored, the first
		// Google account is used, or null when there are none.
		Account[] googleAccounts = AccountManager.get(context).getAccountsByType("com.google");
		String defaultSyncAccount = null;
		
		String googleAccount = SharedDataStore.getString(context, "default_google_account",
				defaultSyncAccount);

		if (googleAccount != null) {
			for (Account o : googleAccounts) {
				if (o.name.equals(googleAccount)) {
					defaultSyncAccount = o.name;
					break;
				}
			}
		} else if (googleAccounts.length != 0)
			defaultSyncAccount = googleAccounts[0].name;

		BackupStateManager backuper = new BackupStateManager(context, defaultSyncAccount);
		// The query is asynchronous, so this method returns before the listener is called; the
		// five booleans are passed as they stand.
		backuper.queryBackupStatusAsync(true, true, true, true, false, states -> {
			computeNoBackupDays(context, operatingTimeDiff, listener, states);
		});
    }

    private static void computeNoBackupDays(final Context context, final int operatingTimeDiff,
    		final CheckNoBackupDaysListener listener, BackupStateManager.BackupStatus states) {
		Calendar now = Calendar.getInstance();
		long diffMillis;
		// Four sources are compared: SD, Drive, the CocoroPrefs backup time and Google. The latest
		// of them counts as the last backup.
		List<Long> lastBackupTimes = new ArrayList<Long>();
		lastBackupTimes.add(states.getSd());
		lastBackupTimes.add(states.getDrive());
		lastBackupTimes.add(CocoroPrefs.getBackupTime(context));
		lastBackupTimes.add(states.getGoogle());
		long max = Collections.max(lastBackupTimes);
		// A maximum of zero or less means no source reported a time, so the operating day count is
		// used in its place.
		if (max > 0) {
			now.setTimeInMillis(max);
			DateUtils.clearTimeOfDay(now);

			final Calendar current = Calendar.getInstance();
			final Calendar today = DateUtils.clearTimeOfDay(current);
			// Both calendars go through clearTimeOfDay, so the gap is counted in calendar days: a
			// backup on day 10 at 23:00, seen on day 12 at 01:00, gives 2.
			diffMillis = today.getTimeInMillis() - now.getTimeInMillis();
		} else {
			diffMillis = TimeUnit.DAYS.toMillis(operatingTimeDiff);
		}

		// Integer division truncates; for example, 2.5 days' worth of milliseconds gives 2.
		final int backupDiff = (int) (diffMillis / TimeUnit.DAYS.toMillis(1));
		listener.onBackupDiff(backupDiff);
    }

    @Override
    public void onResume() {
    	// Reset so that a warning or backup intent from an earlier resume does not carry over.
    	backupWarning = "";
    	daysText = "";
    	needsBackup = false;

    	LongPair date = (LongPair) AppPreferences.getInstance().get(
    			"OperatingTimeDataKey");

    	// The third element of the dateDiff result is used as the day count from the stored start
    	// time to now.
    	int[] diff = FormatUtils.dateDiff(date.getSecond(), System.currentTimeMillis());
    	// The backup check is skipped while a restore is in progress.
    	if (diff[2] > 3 && !new PreferenceStore(getContext()).isRestoring()) {
    		needsBackup = true;
    		DebugLog.debugLog(getGadgetName(), "checkNoBackupDays call");
    		checkNoBackupDays(getContext(), diff[2], noBackupListener);
    	}

		StringBuilder sb = new StringBuilder();
		int dayCount = diff[2];
		// For example, 730 leaves 0, giving "2" plus the year label; 548 leaves 183, giving "1"
		// plus year and half; 180 gives the half-year label; 45 gives "45" plus the day suffix. A
		// count of 0 also leaves 0 and gives "0" plus the year label.
		int modValue = dayCount % 365;

		if (modValue == 0) {
			sb.append(dayCount / 365).append(getContext().getString(R.string.year));
		} else if (modValue >= 182 && modValue <= 184) {
			sb.append(dayCount / 365).append(getContext().getString(R.string.year))
				.append(getContext().getString(R.string.half));
		} else if (dayCount == 180) {
			sb.append(getContext().getString(R.string.half_year));
		} else {
			sb.append(dayCount)
				.append(getContext().getString(R.string.operating_time_after_day));
		}

		daysText = sb.toString();
    }

    @Override
    protected void onActivate() {
    	super.onActivate();
    	
		// Give the asynchronous backup check a short time to deliver its warning
		if (needsBackup) {
			int span;
			// The waits grow as 0, 100, and so on up to 900 ms, at most 4.5 s in total. The loop
			// stops as soon as a warning arrives or the listener clears needsBackup, and it
			// continues after an interrupt.
			for (int i = 0; i < 10; i++) {
				try {
					span = i * 100;
					Thread.sleep(span);
					if (!TextUtils.isEmpty(backupWarning)) {
						break;
					}
					if (!needsBackup) {
						break;
					}
				} catch (InterruptedException e) {
				}
			}
		}
		
		RemoteViews operationTimeView = RemoteViewsProvider
				.createDefaultViews(getContext(), "",
						getContext().getString(
								R.string.menu_operating_time),
						null, daysText, "", backupWarning);

		String contentTitle = getContext().getString(
				R.string.status_bar_operating_time);
		
		// The status-bar text joins the menu label and the day text with no separator.
		setViews(operationTimeView, contentTitle, getContext().getString(
				R.string.menu_operating_time) + daysText);
    }

	@Override
	protected String getFullScreenWallpaper() {
		return "fullscreen/fullscreen_wallpaper_anniversary.webp";
	}

	@Override
	protected int getIconResId() {
		return R.drawable.gadget_icon_gripsupporter;
	}

    @Override
    public Intent getIntent() {
    	Intent intent = null;
    	// needsBackup is still set when the listener has not answered yet or has produced a
    	// warning.
    	if (needsBackup) {
    		intent = new Intent(getContext(), SettingDataActivity2.class);
    		intent.putExtra("SHOW_BACKUP_BUTTON", true);
    	}
    	return intent;
    }

    @Override
    public String getGadgetName() {
    	return "OperatingTime";
    }
}
