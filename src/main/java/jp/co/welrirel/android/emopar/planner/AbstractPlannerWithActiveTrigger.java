/*
 * Extends the speech agent so that it records the wall-clock time of every priority change made
 * through setPriority or setPriorityWithValue. When an ACTIVE_TRIGGER_FAIL event arrives, it uses
 * that timestamp: if a dock is connected and the priority has stayed HIGH for at least 30 minutes,
 * the priority is lowered to MIDDLE. Every other event goes to the superclass handler.
 */
package jp.co.welrirel.android.emopar.planner;

import app.model.AbstractSpeechAgent;
import app.model.DialogueEvent;
import app.model.SpeechPriority;

import app.util.DebugLog;

import dock.DockAvailability;

import java.util.concurrent.TimeUnit;

/**
 * 能動トリガに反応するプランナーと、その下位クラスの共通実装
 * アプリ利用有効期間の概念を追加。
 */
public abstract class AbstractPlannerWithActiveTrigger extends AbstractSpeechAgent {

	// アプリ利用有効期間
	private static final long activeTimeoutMillis = TimeUnit.MINUTES.toMillis(30);
	
	// 優先度が最後に変更されたときの時刻
	private long lastPriorityChangeTime = -1;
	
	/**
	 * 優先度が最後に変更された時刻
	 * @return	優先度変更時刻（エポックタイム）
	 */
	private long getLastPriorityChangeTime() {
		return lastPriorityChangeTime;
	}
	
	/**
	 * 優先度HIGHのまま一定時間経過しているかどうかを判定する。
	 * @return 一定時間経過している場合はtrue
	 */
	private boolean isHighPriorityExpired() {
		// While lastPriorityChangeTime is still -1 the difference is far above 30 minutes, so a
		// HIGH priority counts as expired. Example: HIGH set at t and checked at t + 1,800,000 ms
		// gives true.
		return SpeechPriority.HIGH.equals(getPriority()) &&
				System.currentTimeMillis() - getLastPriorityChangeTime() >= activeTimeoutMillis;
	}
	
	/**
	 * setPriorityをオーバーライドし、変更時刻を保持する。
	 */
	@Override
	public void setPriority(SpeechPriority priority) {
		super.setPriority(priority);
		// Stamped after the superclass call, so the time marks the change just applied.
		lastPriorityChangeTime = System.currentTimeMillis();
	}
	
	/**
	 * setPriorityWithValueをオーバーライドし、変更時刻を保持する。
	 */
	@Override
	public void setPriorityWithValue(SpeechPriority priority, int value) {
		// Same stamping as setPriority, so both ways of changing the priority restart the
		// 30-minute window.
		super.setPriorityWithValue(priority, value);
		lastPriorityChangeTime = System.currentTimeMillis();
	}
	
	/**
	 * 独自のイベント処理追加
	 * DialogueEvent.ACTIVE_TRIGGER_FAIL を独自に処理する。
	 */
	@Override
	public void onEvent(DialogueEvent event, String valueString) {
		if (DialogueEvent.ACTIVE_TRIGGER_FAIL.equals(event)) {
			// ドック接続中に優先度HIGHのまま一定時間以上経過した場合は
			// 優先度を下げる。
			if (DockAvailability.isConnected(getAppContext()) &&
					isHighPriorityExpired()) {
						
				// Goes through the overridden setPriority, so the downgrade also refreshes the
				// change time.
				setPriority(SpeechPriority.MIDDLE);
				DebugLog.debugLog("AbstractPlannerWithActiveTrigger",
						"priority[" + getAgentName() + "] is downgrade to middle");

			}
		} else {
			// ACTIVE_TRIGGER_FAIL is handled only here and never reaches the superclass.
			super.onEvent(event, valueString);
		}
		
	}
}
