/*
 * Measures the time between start and stop and counts a run only when it lasts at least the
 * threshold. Its score is the whole elapsed seconds times a weight. A startedAt of 0 means the
 * timer is not running, and every write to the state happens under the instance lock.
 */
package location;

abstract class ElapsedTimer implements UsageTimer {
	private long totalMillis = 0;
	private long startedAt = 0;
	private long thresholdMillis;
	private float weight;

	public ElapsedTimer(int thresholdSeconds, float weight) {
		this.thresholdMillis = thresholdSeconds * 1000L;
		this.weight = weight;
	}

	@Override
	public float getScore() {
		return getElapsedSeconds() * weight;
	}

	protected long accumulateElapsed(boolean update) {
		synchronized (this) {
			if (startedAt != 0) {
				long elapsed = System.currentTimeMillis() - startedAt;
				// Shorter runs add nothing, and a run that passes adds its full length. Example:
				// with a 60 s threshold, 45 s adds 0, while 90 s adds 90000 ms, not only the 30 s
				// over the threshold.
				if (elapsed >= thresholdMillis) {
					if (update) {
						totalMillis += elapsed;
					}
					return elapsed;
				}
			}
		}
		return 0L;
	}

	protected long getStartedAt() {
		synchronized (this) {
			return startedAt;
		}
	}

	@Override
	public void clear() {
		synchronized (this) {
			totalMillis = 0;
			// A running period restarts from now, so time before clear is dropped without stopping
			// the timer.
			if (startedAt > 0) {
				startedAt = System.currentTimeMillis();
			}
		}
	}

	public long getElapsedSeconds() {
		return (totalMillis + accumulateElapsed(false)) / 1000L;
	}

	protected void start() {
		synchronized (this) {
			startedAt = System.currentTimeMillis();
		}
	}

	protected void stop() {
		synchronized (this) {
			accumulateElapsed(true);
			startedAt = 0;
		}
	}
}
