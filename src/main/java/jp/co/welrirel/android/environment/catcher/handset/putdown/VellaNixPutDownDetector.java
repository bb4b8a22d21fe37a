/*
 * Detects that the handset has been put down by chaining one-shot hub readings with an orientation
 * check. start() clears the stopped flag and arms a type 4 motion reading. A motion reading arms a
 * type 5 stop reading, and a stop reading takes a wake lock and registers this object for
 * orientation updates. Each orientation sample goes to the angle checker: a result of 1 reports a
 * put-down to the callback and marks the anglechecker client active, a result of 2 marks it
 * inactive, and both unregister the sensor and re-arm motion detection. The stopped flag, both
 * listening flags and sensorStartTime are shared by the hub callback and the sensor callback,
 * mostly under the object lock.
 */
package jp.co.welrirel.android.environment.catcher.handset.putdown;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import app.device2.Logger2;

import dock.DockAvailability;

import app.vellanix.VellaNixCallback;
import app.vellanix.VellaNixDetector;
import app.vellanix.VellaNixFacade;
import app.vellanix.VellaNixManagerProxy;
import app.vellanix.VellaNixReading;

import app.util.TimeoutConfig;


import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.OrientationListener;
import jp.co.welrirel.android.systemwrapper.OrientationSensor;

class VellaNixPutDownDetector implements PutDownDetector, OrientationListener {
	private Context context;
	/**
	 * True while a motion one-shot request is registered, so it is never registered twice.
	 */
	private boolean motionListening;
	private OrientationSensor orientationSensor;
	private VellaNixFacade vellaNix;
	private VellaNixCallback vellaNixListener;
	private AngleChecker angleChecker;
	/**
	 * True while a stop one-shot request is registered, so it is never registered twice.
	 */
	private boolean putDownListening;
	private long sensorStartTime;
	/**
	 * Starts true. Only startPutDownDetection clears it and only stopPutDownDetection sets it, and
	 * both hub and sensor callbacks check it before doing anything.
	 */
	private boolean stopped;
	private PowerManager.WakeLock wakeLock;
	private PutDownOscillationManager oscillationChecker;
	private final PutDownListener callback;
	private Handler handler;

	public VellaNixPutDownDetector(Context context, PutDownListener callback) {
		this.sensorStartTime = 0;
		this.stopped = true;
		this.putDownListening = false;
		this.motionListening = false;
		this.context = context;
		orientationSensor = new OrientationSensor(context);
		// createVellaNix needs context assigned above, and createOscillationChecker below hands
		// vellaNix on, so these calls must stay in this order.
		vellaNix = createVellaNix();
		vellaNixListener = createVellaNixListener();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Held from a stop reading until the orientation check ends or detection stops, so the CPU
		// keeps running while orientation samples are judged.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VellaNixPutDownDetector");
		oscillationChecker = createOscillationChecker();
		handler = new Handler();

		this.callback = callback;

		this.angleChecker = createAngleChecker();
	}

	/**
	 * Acquires only when not already held, so repeated stop readings do not stack acquisitions,
	 * and the timeout lets the lock lapse even if no path releases it.
	 */
	private void acquireWakeLock() {
		if (wakeLock != null) {
			if (!wakeLock.isHeld()) {
				wakeLock.acquire(TimeoutConfig.wakeLockTimeout);
			}
		}
	}

	/**
	 * The newer facade gets PutDownOscillationManager, a proxy hub reporting sensor 4 gets
	 * PutDownPreferenceHandler, and anything else gets NullPutDownHandler.
	 */
	private PutDownOscillationManager createOscillationChecker() {
		if (isNewVellaNix(context)) {
			return new PutDownOscillationManager(context, vellaNix);
		} else if (isSecondaryVellaNix(context)) {
			return new PutDownPreferenceHandler(context, vellaNix);
		} else {
			return new NullPutDownHandler(context);
		}
	}

	/**
	 * If the hub callback classes cannot be loaded this returns null, and that null is what later
	 * gets passed to readSensorData.
	 */
	private VellaNixCallback createVellaNixListener() {
		try {
			return dataReading -> onVellaNixChanged(dataReading);
		} catch (NoClassDefFoundError e) {
			Logger2.debug(getClass().getSimpleName(), "VellaNixManagerWrapper is not found.");

			return null;
		}
	}

	private VellaNixFacade createVellaNix() {
		if (isNewVellaNix(context)) {
			return new VellaNixFacade(context);
		} else if (isLegacyVellaNix(context)) {
			return new VellaNixManagerProxy(context);
		} else {
			// Construction fails when neither hub is present, so callers check
			// isVellaNixAvailable first.
			throw new UnknownError("No vellanix!");
		}
	}

	/**
	 * The first match wins: NFP edition, then special model, then dock availability, else the
	 * default checker.
	 */
	private AngleChecker createAngleChecker() {
		AngleChecker checker = null;

		if (EditionUtility.isNfpEdition(context)) {
			return new NfpAngleChecker();
		} else if (EditionUtility.isSpecialModel()) {
			return new SpecialModelAngleChecker(context);
		} else if (DockAvailability.isAvailable(context)) {
			return new DockAngleChecker(context);
		} else {
			checker = new DefaultAngleChecker();
		}

		return checker;
	}

	/**
	 * Uses the same two tests that createVellaNix uses to choose a hub.
	 */
	public static boolean isVellaNixAvailable(Context context) {
		return isNewVellaNix(context) || isLegacyVellaNix(context);
	}

	private static boolean isNewVellaNix(Context context) {
		return VellaNixFacade.isVellaNixAvailable(context);
	}

	private static boolean isLegacyVellaNix(Context context) {
		return VellaNixManagerProxy.isVellaNixAvailable(context)
				&& VellaNixDetector.hasSensor(context, 2);
	}

	/**
	 * Differs from isLegacyVellaNix only in the sensor it checks, and it only picks the
	 * oscillation handler, so a proxy hub can serve readings while getting NullPutDownHandler.
	 */
	private static boolean isSecondaryVellaNix(Context context) {
		return VellaNixManagerProxy.isVellaNixAvailable(context)
				&& VellaNixDetector.hasSensor(context, 4);
	}

	/**
	 * The object lock keeps this from interleaving with stopPutDownDetection. Readings that arrive
	 * after a stop are logged and dropped.
	 */
	private void onVellaNixChanged(VellaNixReading dataReading) {
		synchronized (this) {
			if (stopped) {
				Logger2.debug(
						"VellaNixPutDownDetector",
						"onVellaNixChanged "
								+ (dataReading == null ? "" : "type "
										+ dataReading.getType() + " ")
								+ "Already stopped.");

				return;
			}

			if (dataReading != null) {
				Logger2.debug("VellaNixPutDownDetector",
						"onVellaNixChanged type " + dataReading.getType());

				// 4: motion detection, 5: stop detection
				if (dataReading.getType() == 4) {
					// The motion one-shot has fired, so its flag is cleared before the stop
					// one-shot is armed.
					motionListening = false;
					setPutDownListening(true);
				} else if (dataReading.getType() == 5) {
					acquireWakeLock();
					// The stop one-shot has fired, so clearing the flag lets the next motion
					// reading arm it again.
					putDownListening = false;
					startSensor();
				}
			}
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	/**
	 * Arming is skipped when motion detection is already armed or detection is stopped. Cancelling
	 * only happens while it is armed.
	 */
	private void setMotionDetection(boolean on) {
		Logger2.debug(
				"VellaNixPutDownDetector",
				"setMotionDetectListener(" + on + ")");

		if (vellaNix != null) {
			if (on) {
				if (!motionListening && !stopped) {
					try {
						Logger2.debug(
								"VellaNixPutDownDetector",
								"registerVellaNixListener(TYPE_MOTIONDETECTION_ONESHOT)");
						vellaNix.readSensorData(
								vellaNixListener,
								4,
								0, 0);
						// The flag is set only after the call returns. After a failed call it
						// stays false, so the next call retries.
						motionListening = true;
					} catch (RuntimeException e) {
						// ignored
					}
					catch (NoClassDefFoundError e) {
						e.printStackTrace();
					}
				}
			} else if (motionListening) {
				try {
					Logger2.debug(
							"VellaNixPutDownDetector",
							"unregisterVellaNixListener(TYPE_MOTIONDETECTION_ONESHOT)");
					// Calling readSensorValue with the listener and type is how this class cancels
					// a request, as the log line says. On failure motionListening stays true.
					vellaNix.readSensorValue(vellaNixListener,
							4);
					motionListening = false;
				} catch (RuntimeException e) {
					// ignored
				}
				catch (NoClassDefFoundError e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Works like setMotionDetection for the stop one-shot. Either kind of failure is printed and
	 * leaves putDownListening unchanged.
	 */
	private void setPutDownListening(boolean sw) {
		Logger2.debug("VellaNixPutDownDetector",
				"setPutDownListener(" + sw + ")");
		if (vellaNix != null) {
			if (sw) {
				if (!putDownListening && !stopped) {
					try {
						Logger2.debug(
								"VellaNixPutDownDetector",
								"registerVellaNixListener(TYPE_STOPDETECTION_ONESHOT)");
						vellaNix
								.readSensorData(
										vellaNixListener,
										5,
										480L,
										0);
						putDownListening = true;
					} catch (RuntimeException | NoClassDefFoundError e) {
						e.printStackTrace();
					}

				}
			} else if (putDownListening) {
				try {
					Logger2.debug(
							"VellaNixPutDownDetector",
							"unregisterVellaNixListener(TYPE_STOPDETECTION_ONESHOT)");
					vellaNix.readSensorValue(vellaNixListener,
							5);
					putDownListening = false;
				} catch (RuntimeException | NoClassDefFoundError e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Only the first call after a stop does anything, so repeated start() calls arm motion
	 * detection once.
	 */
	private synchronized void startPutDownDetection() {
		Logger2.debug(
				"VellaNixPutDownDetector",
				"startPutDownDetection() mStopped: " + stopped + "->false");

		if (stopped) {
			stopped = false;
			setMotionDetection(true);
		}
	}

	private synchronized void startSensor() {
		// The checker is started before the listener is registered, so onStart precedes the first
		// sample.
		angleChecker.onStart();

		Logger2.debug(
				"VellaNixPutDownDetector",
				"startSensor() register sensor :listener=" + this.toString());
		orientationSensor.registerListener(this, handler);
		// Zero means not running. A nonzero value drives the 300000 ms force stop in
		// onOrientationChanged.
		sensorStartTime = System.currentTimeMillis();
	}

	/**
	 * stopped is set first, under the lock, so callbacks already in flight bail out. Then the
	 * sensor, both one-shots and the wake lock are torn down in that order.
	 */
	private synchronized void stopPutDownDetection() {
		Logger2.debug(
				"VellaNixPutDownDetector",
				"stopPutDownDetection() mStopped: " + stopped + "->true");

		if (stopped == false) {
			stopped = true;
			stopSensor();
			setPutDownListening(false);
			setMotionDetection(false);
			releaseWakeLock();
		}
	}

	private void stopSensor() {
		if (orientationSensor != null) {
			Logger2.debug("VellaNixPutDownDetector",
					"stopSensor() unregister sensor :listener=" + this.toString());

			orientationSensor.unregisterListener(this);
		}

		// Resetting to zero skips the time limit in onOrientationChanged until startSensor runs
		// again.
		sensorStartTime = 0;

		synchronized (this) {
			// This runs under the lock so it cannot interleave with onStart in startSensor.
			angleChecker.onStop();
		}
	}

	@Override
	public void setClientActive(boolean active, String name) {
		Logger2.debug(
				"VellaNixPutDownDetector",
				"setOscillationMode(" + name + ", " + active + ")");
		oscillationChecker.setClientState(active, name);
	}

	@Override
	public void onOrientationChanged(double aAzimuth, double aPitch, double aRoll) {
		if (AbstractSensorAngleChecker.debug) {
			Logger2.debug("VellaNixPutDownDetector",
					"onOrientationChanged() :listener=" + this.toString());
		}

		// A sample can still arrive after a stop, so the sensor is torn down here as well and the
		// sample is dropped.
		synchronized (this) {
			if (stopped) {
				Logger2.debug("VellaNixPutDownDetector",
						"onSensorChanged() sensor already stop requested");

				angleChecker.onStop();
				stopSensor();
				releaseWakeLock();

				return;
			}
		}

		// Example: a sample at sensorStartTime + 300001 ms exceeds the five-minute limit, so the
		// sensor is dropped and motion detection re-armed without judging the angle.
		if (sensorStartTime > 0) {
			long startTime = System.currentTimeMillis();
			long limit = 300000L;

			if (startTime - sensorStartTime > limit) {
				Locale defaultLocale = Locale.US;
				// The formatted start time only feeds the error log. Locale.US keeps the digits
				// fixed whatever the device locale.
				SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("MM/dd HH:mm:ss", defaultLocale);
				String detectedDate = localSimpleDateFormat.format(new Date(sensorStartTime));
				Logger2.error(
						"VellaNixPutDownDetector",
						"onSensorChanged() sensor has registered long time at "
								+ detectedDate + ". force stop.");

				stopSensor();
				setMotionDetection(true);
				releaseWakeLock();

				return;
			}
		}

		// 1: horizontal, 2: other angle
		switch(angleChecker.update(aAzimuth, aPitch, aRoll)) {
		case 1:
		{
			// The callback is told first, then the anglechecker client is marked active and the
			// handler applies whatever isAllEnabled reports.
			callback.onPutDown();

			setClientActive(true, "anglechecker");
			oscillationChecker.applyOscillation(oscillationChecker.isAllEnabled());

			Logger2.debug(
					"VellaNixPutDownDetector",
					"onSensorChanged() horizontal # stop sensor");

			stopSensor();
			setMotionDetection(true);
			releaseWakeLock();

			break;
		}
		case 2:
		{
			Logger2.debug(
					"VellaNixPutDownDetector",
					"onSensorChanged() other # stop sensor");

			// A non-horizontal result marks the anglechecker client inactive and does not call the
			// callback.
			setClientActive(false, "anglechecker");

			stopSensor();
			setMotionDetection(true);
			releaseWakeLock();

			break;
		}
		}
	}

	@Override
	public String getName() {
		// Three newline-separated parts: this detector, the angle checker's name and the
		// oscillation handler's description.
		return "VellaNixPutDownDetector\n" + angleChecker.getName() + "\n" + oscillationChecker.describe();
	}

	@Override
	public boolean isOscillating() {
		return oscillationChecker.isAllEnabled();
	}

	public String getOscillationInfo() {
		return oscillationChecker.describe();
	}

	@Override
	public void start() {
		// The oscillation handler is registered before detection starts, and stop() unregisters it
		// before tearing detection down.
		oscillationChecker.register();
		startPutDownDetection();
	}

	@Override
	public void stop() {
		oscillationChecker.unregister();
		stopPutDownDetection();
	}
}
