/*
 * Registers a fixed list of event names with the dispatcher on resume, using a listener whose
 * callback does nothing, so those names have a registered receiver while the planner is active;
 * onReset removes the registration.
 */
package jp.co.welrirel.android.emopar.planner;

import app.model.AbstractSpeechAgent;

import app.environment.listener.NamedBundleListener;

import android.os.Bundle;
import android.os.Handler;

import dock.DockAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * 各種イベント名を登録し、外部からのイベントを常に受け取るためのプランナーです。
 */
public class AlwaysActivePlanner extends AbstractSpeechAgent implements NamedBundleListener {

	/**
	 * プランナー名を返します。
	 */
	@Override
	public String getAgentName() {
		return "AlwaysActivePlanner";
	}

	/**
	 * 本プランナーが起動したときに、受け取るイベント名を登録します。
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Eleven names are always registered; ValvaVioState is added as a twelfth only when a dock
		// is available.
		List<String> startNames = new ArrayList<String>();
		startNames.add("DayType");
		startNames.add("OfflineData");
		startNames.add("MaxDistanceToHome");
		startNames.add("EmopaRestingTime");
		startNames.add("Config");
		startNames.add("Activate");
		startNames.add("Wakeup");
		startNames.add("HomeInOut");
		startNames.add("ChargerPlug");
		startNames.add("Alarm");
		startNames.add("BroadcastRepeater");
		if(DockAvailability.isAvailable(getAppContext())) {
			startNames.add("ValvaVioState");
		}

		// Handler bound to the looper of the thread running onResume, handed to the dispatcher
		// together with the names and this listener.
		Handler handler = new Handler();
		getDispatcher().registerListenerTypes(startNames, this, handler);
	}

	/**
	 * onResumeで登録したイベント名の登録を解除します。
	 */
	@Override
	public void onReset() {
		// Drops the registration made in onResume before the superclass reset runs.
		getDispatcher().unregisterListener(this);
		super.onReset();
	}

	@Override
	public void onNamedBundle(String name, Bundle data) {
		// 何もしない
	}
}
