/*
 * Measures how long the device went without charging and reports it as "ChargerPlug" events.
 * onTriple receives plug and unplug notices: an unplug stores the current time under
 * LastChargeFinish and sends an unplug event, and a plug reads that time back and passes it to
 * reportChargeTime. reportChargeTime rejects implausible spans. Otherwise it saves the span to
 * history, compares it with the stored past-three-month and whole-period records through
 * ChargeLessTimeStore, updates them, and picks which period label the event carries.
 */
package jp.co.welrirel.android.environment.catcher.battery;

import app.db.SharedDataStore;
import app.db.ChargeLessTimeStore;

import app.environment.listener.TripleListener;

import android.os.Bundle;
import android.os.Handler;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.contact.ChargeLessTime;
import jp.co.welrirel.android.environment.db.data.ChargeLessTimeData;

/**
 * ケーブル抜け情報から充電していない時間を測定し通知する。
 */
public class ChargerLessTimeCatcher extends AbstractCatcher implements TripleListener {

	public static String getCatcherName() {
		return "ChargerPlug";
	}

	@Override
	public int onCatcherStart() {
		super.onCatcherStart();

		// 登録
		getSensor().unregisterAll(this, new Handler());
		return 0;
	}

	@Override
	public int onCatcherStop() {
		// 登録解除
		getSensor().stopAllCatchers(this);
		return 0;
	}

	@Override
	public void onTriple(int type, int value, long timeStamp) {
		// The time comes from the system clock, not from the timeStamp argument.
		final long now = System.currentTimeMillis();

		switch(type) {
		case 1:
			// -1 when no unplug time was ever stored; LastChargeFinish is not cleared here, so a
			// second plug without an unplug in between measures from the same unplug time.
			final long offTime = SharedDataStore.getLong(getContext(), "LastChargeFinish", -1);
			reportChargeTime(offTime, now);
			break;
		case 2:
			SharedDataStore.putLong(getContext(), "LastChargeFinish", now);

			// 充電ケーブル抜き取り
			sendUnplugEvent();
			break;
		default:
			break;
		}
	}

	/**
	 * 充電時間を通知する
	 */
	private void reportChargeTime(final long offTime, final long onTime) {
		// ACコネクタを差したときに通知
		final long chgTime = onTime - offTime;
		// Rejected spans are a missing unplug time (offTime -1), a clock that went backwards, or a
		// span over LIMIT_MILLIS; they still produce an event, with an empty period, value 0 and
		// both diffs -1.
		if(offTime <= 0 || onTime < offTime || chgTime > ChargeLessTimeStore.LIMIT_MILLIS) {
			String period = ""; // 空文字で通知

			sendPeriodEvent(period, 0, onTime, offTime, -1, -1);
		} else {
			// ケーブル差し込み履歴保存
			ChargeLessTime.Period period = ChargeLessTime.Period.HISTORY;

			// Every accepted span goes to history before any comparison.
			ChargeLessTimeStore.insertHistory(getContext(), chgTime, onTime, offTime);

			// 通知処理:直近3ヶ月
			ChargeLessTime.Period pastPeriod = ChargeLessTime.Period.PAST_3MONTH;
			ChargeLessTimeData pastData = ChargeLessTimeStore.getValueData(getContext(), pastPeriod);

			// When the three-month record exists and isBiggerThan reports true, the event is
			// labelled HISTORY with no diffs; otherwise the three-month record is saved and the
			// whole-period record is checked the same way.
			if(pastData != null && pastData.isBiggerThan(chgTime)) {
				// 直近3ヶ月の最大値を超えていない場合
				sendPeriodEvent(period.toString(), chgTime, onTime, offTime, -1, -1);
			} else {
				// 直近3ヶ月を更新する
				pastData = ChargeLessTimeStore.saveData(
						getContext(), pastPeriod, chgTime, onTime, offTime);

				// 通知処理:総合期間
				ChargeLessTime.Period entirePeriod = ChargeLessTime.Period.ENTIRE;
				ChargeLessTimeData entireData = ChargeLessTimeStore.getValueData(getContext(), entirePeriod);

				if(entireData != null && entireData.isBiggerThan(chgTime)) {
					// 総合期間の最大値を超えていない場合
					sendPeriodEvent(pastPeriod.toString(), chgTime, onTime, offTime, pastData.getValueDiff(), pastData.getTimestampDiff());
				} else {
					//総合期間を更新する
					entireData = ChargeLessTimeStore.saveData(
							getContext(), entirePeriod, chgTime, onTime, offTime);
					// Reached when the whole-period record is absent or not bigger; the event
					// takes its diffs from the entry that was just saved.
					sendPeriodEvent(entirePeriod.toString(), chgTime, onTime, offTime, entireData.getValueDiff(), entireData.getTimestampDiff());
				}
			}
		}
	}

	/**
	 * ケーブル差し込み期間通知
	 */
	private void sendPeriodEvent(final String period, final long value, final long timeStamp, final long timeOffStamp, final long vId, final long tId) {
		final Bundle bundle = new Bundle();

		// Type 1 marks a period event; sendUnplugEvent uses type 2 under the same key.
		bundle.putInt("ChargeLessTime_EVENT_TYPE", 1);
		bundle.putString("ChargeLessTime_PERIOD", period);
		bundle.putLong("ChargeLessTime_VALUE", value);
		bundle.putLong("ChargeLessTime_TIMESTAMP", timeStamp);
		bundle.putLong("ChargeLessTime_LAST_UNPLUG_TIMESTAMP", timeOffStamp);
		bundle.putLong("ChargeLessTime_VALUE_DIFF", vId);
		bundle.putLong("ChargeLessTime_TIMESTAMP_DIFF", tId);
		dispatchEvent("ChargerPlug", bundle);
	}

	/**
	 * ケーブル外し通知
	 */
	private void sendUnplugEvent() {
		final Bundle bundle = new Bundle();

		bundle.putInt("ChargeLessTime_EVENT_TYPE", 2);
		dispatchEvent("ChargerPlug", bundle);
	}
}
