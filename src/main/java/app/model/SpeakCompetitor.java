/*
 * Collects scores from speech agents per numeric slot and notifies a single winner. Callers
 * register agents for a slot, and each agent then submits a score. The first score starts a
 * one-second timer and takes a partial wake lock. A round ends either when the scoreboard is as
 * large as the registration list or when the timer fires. Both endings pick the winner, clear the
 * slot's scores, cancel the timer and wake lock, then call notifySpeakCandidate. Registrations
 * outlive a round, so the same agents can compete again in that slot.
 */
package app.model;

import app.util.DebugLog;

import android.content.Context;
import android.os.PowerManager;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.android.emopar.planner.getoffStation.GetoffStationPlanner;

/**
 * Runs a per-slot contest between registered planners. It is decided when every registered planner
 * has reported a score, or 1 s after the first score. The highest nonzero score wins, and the
 * winner gets notifySpeakCandidate.
 */
public class SpeakCompetitor {
	private Context context;
	private CompetitorHost host;
	/**
	 * All four SparseArrays are keyed by slot. timers and wakeLocks hold at most one entry per
	 * slot while a round is open, scores maps each agent to its clamped score, and pendingPlanners
	 * lists the registered agents.
	 */
	private SparseArray timers = new SparseArray();
	private SparseArray wakeLocks = new SparseArray();
	private SparseArray scores = new SparseArray();
	private SparseArray pendingPlanners = new SparseArray();
	private Map enabledPlanners;

	public SpeakCompetitor(Context context, Map enabledPlanners, CompetitorHost host) {
		this.context = context;
		this.enabledPlanners = enabledPlanners;
		this.host = host;
	}

	private synchronized void removeScores(int slot) {
		scores.remove(slot);
	}

	private void finishPlanner(AbstractSpeechAgent winner) {
		if (winner != null)
			winner.notifySpeakCandidate();
	}

	/**
	 * Reads both collections under the lock, then sorts a copy of the score entries with the
	 * highest first and takes the top one. Returns null when nobody is registered or scored, or
	 * when the top score is 0. For scores A=2, B=4, C=0 it returns B.
	 */
	private AbstractSpeechAgent pickWinner(final int slot) {
		AbstractSpeechAgent winner = null;
		List remaining, planners;
		Map scoreboard;

		synchronized (this) {
			remaining = (List) pendingPlanners.get(slot);
			scoreboard = (Map) scores.get(slot);
		}

		if (remaining != null && !remaining.isEmpty()
				&& scoreboard != null && !scoreboard.isEmpty()) {
			planners = new ArrayList(scoreboard.entrySet());
			Collections.sort(planners, new Comparator() {
				private Random rnd = new Random();

				public int compareEntries(Map.Entry entry1, Map.Entry entry2) {
					Integer score1 = (Integer) entry1.getValue();
					Integer score2 = (Integer) entry2.getValue();

					if (score1.equals(score2)) {
						int[] values = {1, -1};

						return values[rnd.nextInt(2)];
					} else
						return score1.compareTo(score2) * -1;
				}

				@Override
				public int compare(Object obj1, Object obj2) {
					Map.Entry entry1 = (Map.Entry) obj1;
					Map.Entry entry2 = (Map.Entry) obj2;

					return compareEntries(entry1, entry2);
				}
			});
			for (Iterator i = planners.iterator(); i.hasNext(); ) {
				Map.Entry entry = (Map.Entry) i.next();

				DebugLog.debugLog("SpeakCompetitor", ((AbstractSpeechAgent) entry.getKey()).getAgentName() + ":" + entry.getValue());
			}

			Map.Entry entry = (Map.Entry) planners.get(0);

			if ((Integer) entry.getValue() != 0) {
				winner = (AbstractSpeechAgent) entry.getKey();
			}
		}
		return winner;
	}

	/**
	 * Sizes are compared rather than members, because the scoreboard only ever holds registered
	 * agents, one entry each. With A, B and C registered and only A and B scored, 2 is not 3 and
	 * the round keeps waiting.
	 */
	private synchronized boolean allReported(int slot) {
		List remaining = (List) pendingPlanners.get(slot);
		Map scoreboard = (Map) scores.get(slot);

		if (remaining != null && scoreboard != null)
			return (scoreboard.size() == remaining.size());

		return false;
	}

	/**
	 * Only the first score of a round creates a timer, and later calls return here. The one-second
	 * window therefore counts from the first score, not the latest.
	 */
	private void startTimeout(final int slot) {
		if (timers.get(slot) != null)
			return;

		// The timer is a daemon, so its thread does not keep the process alive.
		Timer timer = new Timer(true);

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Locking on the outer instance keeps the timeout and submitScore from running
				// together, so one round is never decided by both at the same time.
				synchronized (SpeakCompetitor.this) {
					DebugLog.debugLog("SpeakCompetitor", "timeout");
					AbstractSpeechAgent winner = pickWinner(slot);

					removeScores(slot);
					finishPlanner(winner);
					cancelTimeout(slot);
				}
			}
		}, 1000);
		timers.put(slot, timer);
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SpeakCompetitor");

		// The 2 s timeout is longer than the 1 s timer, so the wake lock lapses on its own if
		// cancelTimeout never runs. Otherwise cancelTimeout releases it early.
		wakeLock.acquire(2000);
		wakeLocks.put(slot, wakeLock);
	}

	private void cancelTimeout(int slot) {
		Timer timer = (Timer) timers.get(slot);

		if (timer != null) {
			DebugLog.debugLog("SpeakCompetitor", "timer canceled.");
			timer.cancel();
		}
		timers.remove(slot);
		PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) wakeLocks.get(slot);

		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		wakeLocks.remove(slot);
	}

	public boolean isRegistered(AbstractSpeechAgent planner, int slot) {
		synchronized (this) {
			List remaining = (List) pendingPlanners.get(slot);

			if (remaining != null && remaining.contains(planner))
				return true;
			return false;
		}
	}

	/**
	 * Null agents are ignored. There is no duplicate check: registering the same agent twice adds
	 * it twice, and because the scoreboard keeps one entry per agent, such a slot can then only be
	 * decided by the timer.
	 */
	public synchronized void register(AbstractSpeechAgent planner, int slot) {
		if (planner == null)
			return;
		List remaining = (List) pendingPlanners.get(slot);

		if (remaining == null) {
			remaining = new ArrayList();
			pendingPlanners.put(slot, remaining);
		}
		remaining.add(planner);
	}

	public synchronized void submitScore(AbstractSpeechAgent planner, int slot, int score) {
		if (isRegistered(planner, slot) == false)
			return;
		//乗り過ごし注意の設定フラグチェック
		if (!enabledPlanners.containsKey(GetoffStationPlanner.class.getName())) {
			DebugLog.debugLog("SpeakCompetitor", planner.getAgentName() + " Gettoff train preference disable");
			return;
		}
		startTimeout(slot);
		Map scoreboard = (Map) scores.get(slot);

		if (scoreboard == null) {
			scoreboard = new HashMap();
			scores.put(slot, scoreboard);
		}

		// Clamps the score to 0..4, so 7 is stored as 4 and -2 as 0. A repeated submit from the
		// same agent overwrites its earlier score.
		score = (4 < score) ? 4 : ((score < 0) ? 0 : score);
		scoreboard.put(planner, score);

		if (!allReported(slot))
			return;

		AbstractSpeechAgent winner = pickWinner(slot);

		DebugLog.debugLog("SpeakCompetitor", "all hands complete! " + winner);
		// State is cleared before the winner is notified, so anything the winner triggers in this
		// slot starts from an empty scoreboard.
		cancelTimeout(slot);
		removeScores(slot);
		finishPlanner(winner);
	}

	public synchronized void removeFromAll(AbstractSpeechAgent planner) {
		// iterate backwards: removeFrom may delete the current slot
		for (int i = pendingPlanners.size() - 1; i >= 0; --i) {
			int key = pendingPlanners.keyAt(i);

			removeFrom(planner, key);
		}
	}

	/**
	 * Removes one occurrence from each collection and drops a slot's entry once it is empty. The
	 * round is not rechecked here, so a round that was waiting only on this agent is decided by
	 * the timer.
	 */
	public synchronized void removeFrom(AbstractSpeechAgent planner, int slot) {
		List remaining = (List) pendingPlanners.get(slot);

		if (remaining != null) {
			remaining.remove(planner);
			if (remaining.isEmpty())
				pendingPlanners.remove(slot);
		}
		Map scoreboard = (Map) scores.get(slot);

		if (scoreboard != null) {
			scoreboard.remove(planner);
			if (scoreboard.isEmpty())
				scores.remove(slot);
		}
	}

	public interface CompetitorHost {
	}
}
