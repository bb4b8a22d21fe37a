/*
 * Shows today's flower name and mirrors it into preferences under FlowerData. updateFlowerState
 * writes the name or null there and applies the visibility gate: a null name means INVISIBLE, and
 * transitionOnly changes only an INVISIBLE planner. On resume, a found name is stored and shown at
 * MIDDLE when HabitExplorer.isMorning is true, or INVISIBLE otherwise. Dispatcher events and a
 * local time-change receiver are then registered, and onReset undoes both. Every
 * setPriority(MIDDLE) is stored with value 25.
 */
package jp.co.welrirel.android.emopar.planner.anniversary;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.AnniversaryDao;

import app.citycode.HabitExplorer;

import app.environment.listener.IndexedFlagListener;
import app.environment.listener.StartStopListener;
import app.environment.listener.TripleStringListener;

import settings.AppPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
 * 　今日の花プランナー
 */
public class FlowerPlanner extends AbstractSpeechAgent
                           implements StartStopListener,
                                      TripleStringListener,
                                      IndexedFlagListener {
    /**
     * Receiver for the local time-change broadcast: each broadcast hides the planner when no
     * flower name is found, and never shows it.
     */
    private class TimeChangeReceiver extends BroadcastReceiver {
        private IntentFilter timeFilter = null;

        void register(Context context) {
            // timeFilter doubles as the registered flag, so repeated register calls add only one
            // registration.
            if (timeFilter == null) {
                timeFilter = new IntentFilter(
                        "jp.co.welrirel.android.emopa.action.local.ACTION_TIME_CHANGED");

                LocalBroadcastManager.getInstance(context).registerReceiver(this, timeFilter);
            }
        }

        void unregister(Context context) {
            // Skipped when nothing is registered; the filter is cleared so register can run again.
            if (timeFilter != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

                timeFilter = null;
            }
        }

        @Override
		public void onReceive(Context context, Intent intent) {

            // A found name leaves the priority and FlowerData untouched; only a missing name
            // changes state.
            final String flowerName = AnniversaryDao
                    .getAnniversaryFName(FlowerPlanner.this.getAppContext());

            // 花が存在しないなら、状態をINVISIBLEにする。
            if (flowerName == null) {
                FlowerPlanner.this.setPriority(SpeechPriority.INVISIBLE);
            }
        }
    }

    /**
     * Assigned in onResume and read in onReset.
     */
    private TimeChangeReceiver flowerReceiver;

    /**
     * 優先度を変更します。
     *
     * @param recommendData
     *            花のデータ（無い場合はnull）
     * @param priority
     *            新しい優先度
     * @param transitionOnly
     *            現在INVISIBLEの時のみ変更する場合は<code>true</code>
     */
    private void updateFlowerState(final String recommendData,
    		final SpeechPriority priority, boolean transitionOnly) {

        AppPreferences appPrefs = AppPreferences.getInstance();

    	if (recommendData != null) {

    		// Stored even when transitionOnly keeps the priority, so FlowerData follows the latest
    		// data.
    		appPrefs.putString("FlowerData", recommendData);

        	if (transitionOnly) {
        		if (getPriority().equals(SpeechPriority.INVISIBLE)) {
        			// 優先度をINVISIBLEから変える。
        			setPriority(priority);
        		}
        		else{
        			// priorityを変えない。

        		}
        	}
        	else{
        		// どのような状態でも遷移
        		setPriority(priority);
        	}
        } else {
    		// FlowerData is overwritten with null before the planner is hidden.
    		appPrefs.putString("FlowerData", null);

        	setPriority(SpeechPriority.INVISIBLE);
        }
    }

	/**
	 * 在宅状態の変化を監視します。自宅を出たとき動作を変えます。
	 */

    @Override
	public void onIndexedFlag(final int src, final boolean status) {
        // 1: 自宅の出入り
        if (src == 1 && status == false) {
        	// 家の外に出たなら、表示を更新する。
            updateFlowerState(
                    AnniversaryDao.getAnniversaryFName(getAppContext()),
                    SpeechPriority.INVISIBLE, false);
        }
	}

    @Override
	public void setPriority(SpeechPriority priority) {

    	if (priority == SpeechPriority.MIDDLE) {
			super.setPriorityWithValue(priority, 25);
			return;
		}

    	super.setPriority(priority);
	}
	/**
	 * 記念日データの更新を受け取ります。
	 */
    @Override
	public void onTripleString(final String sig, final String sig2nd,  final String sig3rd) {

    	// 現在日付を取得する。
    	String currentDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

    	// 日付が合っているかを判定する。
    	if(currentDate.equals(sig)){
    		// For a matching date the third string is the flower name; requesting INVISIBLE with
    		// transitionOnly keeps the priority for a found name and hides on null.
    		updateFlowerState(sig3rd, SpeechPriority.INVISIBLE, true);
    	}else{
    		// 日付が一致しないので、名称を取得し直す。

    		updateFlowerState(
                    AnniversaryDao.getAnniversaryFName(getAppContext()),
                    SpeechPriority.INVISIBLE, true);
    	}
	}

	@Override
	public void onStart() {
		// The one updateFlowerState call that requests MIDDLE with force, so any found name makes
		// the planner visible.
		final String flowerName = AnniversaryDao
				.getAnniversaryFName(getAppContext());

		// データ取得後、表示状態に遷移する。
		updateFlowerState(flowerName, SpeechPriority.MIDDLE, false);



	}

	@Override
	public void onStop() {
        // nop
	}

	/**
	 * プランナー名を返します。
	 */
	@Override
	public String getAgentName() {
		return "TodayFlower";
	}

	@Override
	public void onResume() {
		super.onResume();

		final String flowerName = AnniversaryDao
				.getAnniversaryFName(getAppContext());
		// With no flower name, resume leaves both the priority and FlowerData untouched.
		if (flowerName != null) {

            AppPreferences appPrefs = AppPreferences.getInstance();
    		appPrefs.putString("FlowerData", flowerName);

    		// セットする際に時間チェックを行う。
            boolean isNearHome = HabitExplorer.isMorning(System.currentTimeMillis());
            if (isNearHome) {
        		setPriority(SpeechPriority.MIDDLE);
            }
            else{
        		// 上記以外の時間帯は、休眠にする。
            	setPriority(SpeechPriority.INVISIBLE);
            }
		}
		// Registration happens whether or not a name was found.
		getDispatcher().registerListener(this, new Handler());

		// A new receiver on each resume; its timeFilter starts null, so register always adds the
		// local registration.
		flowerReceiver = new TimeChangeReceiver();
		flowerReceiver.register(getAppContext());
	}

	/**
	 * 本プランナーが停止したときの処理です。
	 */
	@Override
	public void onReset() {
		flowerReceiver.unregister(getAppContext());
		getDispatcher().unregisterListener(this);

		super.onReset();
	}

    /**
     * メインアプリをタッチした場合、優先度をINVISIBLEにします。
     */
    @Override
	public void onMessage(final OutputType type) {

        // 非表示にする
        setPriority(SpeechPriority.INVISIBLE);
    }
}
