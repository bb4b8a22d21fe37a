/*
 * Plays a face-detect animation while a named-flag session is active, driven by flag events from
 * LorroDorManager. A flag event with flags equal to 1 opens a session and records its name. Any
 * other flags value closes the session with a found or not-found result. The steps run as messages
 * on a private HandlerThread: begin, result, then finish after a fixed delay. A 30-second timeout
 * forces the not-found path. When the finish step runs, it resets the orb preference and sends a
 * local broadcast.
 */
package app.valvavio;

import audio.AudioModeChecker;
import app.effect.DisplayEffectMulti;
import app.effect2.OrbShaders;
import app.environment.listener.NamedFlagListener;
import app.device2.LorroDorManager;
import app.util.DebugLog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

public class ValvaVioEffectManager implements NamedFlagListener
{
	private static final int EVENT_BEGIN_FACEDETECT_ANIMATION = 1;
	private static final int EVENT_CHANGE_FACEDETECT_STATE = 2;
	private static final int EVENT_FINISH_FACEDETECT_SUCCESS_ANIMATION = 3;
	private static final int EVENT_FORCE_FINISH_FACEDETECT_ANIMATION = 4;
	private static final int EVENT_FORCE_FINISH_FACEDETECT_ANIMATION_QUICKLY = 5;

	private static final String ACTION_FINISH_FACE_DETECT_ANIMATION = "jp.co.welrirel.android.emopar.intent.valvavio.ACTION_FINISH_FACE_DETECT_ANIMATION";
	/**
	 * Backed by its own HandlerThread, so the animation steps run one at a time, in order, off the
	 * caller's thread.
	 */
	private final Handler handler;
	private final Context context;
	private DisplayEffectMulti searchAnimator;
	private DisplayEffectMulti resultAnimator;
	private View shadeView = null;
	/**
	 * Name of the session in progress; null means none. It is read and written only in
	 * onNamedFlag.
	 */
	private String currentTrigger;

	public ValvaVioEffectManager(Context context)
	{
		HandlerThread handlerThread = new HandlerThread("ValvaVioEffectManager");
		handlerThread.start();
		this.handler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case EVENT_BEGIN_FACEDETECT_ANIMATION: {
						DebugLog.debugLog("ValvaVioEffectManager", "EVENT_BEGIN_FACEDETECT_ANIMATION");
						resetState();
						showShade();
						if (!AudioModeChecker.isSilentMode(context)) {
							OrbShaders.saveOrbPreferences(context, 1);
						}
						searchAnimator.startEffects(new String[]{
										"401j_valvavio_launch",
										"402j_valvavio_search"
								},
								new long[]{0, 700},
								false);
						return;
					}
					case EVENT_CHANGE_FACEDETECT_STATE: {
						DebugLog.debugLog("ValvaVioEffectManager", "EVENT_CHANGE_FACEDETECT_STATE");
						searchAnimator.stop();
						// The pending 30-second timeout is dropped so it cannot start a second
						// result after this one.
						handler.removeMessages(EVENT_FORCE_FINISH_FACEDETECT_ANIMATION);
						if (msg.arg1 == 1) {
							resultAnimator.startEffects(new String[]{
											"404f_valvavio_find"
									},
									new long[]{0},
									false);
							// The found effect is finished after 1300 ms and the not-found effect
							// after 1700 ms. Both go to the same finish step.
							handler.sendEmptyMessageDelayed(EVENT_FINISH_FACEDETECT_SUCCESS_ANIMATION, 1300);
						} else {
							resultAnimator.startEffects(new String[]{
											"405b_valvavio_notfind"
									},
									new long[]{0},
									false);
							handler.sendEmptyMessageDelayed(EVENT_FINISH_FACEDETECT_SUCCESS_ANIMATION, 1700);

						}
						return;
					}
					case EVENT_FINISH_FACEDETECT_SUCCESS_ANIMATION: {
						DebugLog.debugLog("ValvaVioEffectManager", "EVENT_FINISH_FACEDETECT_SUCCESS_ANIMATION");
						resultAnimator.stop();
						// Reset to 0 every time, even in silent mode, where the begin step never
						// set it to 1.
						OrbShaders.saveOrbPreferences(context, 0);
						hideShade();
						Intent intent = new Intent(ACTION_FINISH_FACE_DETECT_ANIMATION);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						return;
					}
					case EVENT_FORCE_FINISH_FACEDETECT_ANIMATION: {
						DebugLog.debugLog("ValvaVioEffectManager", "EVENT_FORCE_FINISH_FACEDETECT_ANIMATION");
						// An empty message has arg1 = 0, so a timeout always plays the not-found
						// result.
						handler.sendEmptyMessage(EVENT_CHANGE_FACEDETECT_STATE);
						return;
					}
					case EVENT_FORCE_FINISH_FACEDETECT_ANIMATION_QUICKLY: {
						DebugLog.debugLog("ValvaVioEffectManager", "EVENT_FORCE_FINISH_FACEDETECT_ANIMATION_QUICKLY");
						searchAnimator.stop();
						handler.removeMessages(EVENT_FORCE_FINISH_FACEDETECT_ANIMATION);
						// Skips the result animation entirely and goes straight to finishing.
						handler.sendEmptyMessage(EVENT_FINISH_FACEDETECT_SUCCESS_ANIMATION);
						return;
					}
				}
				super.handleMessage(msg);
			}
		};
		currentTrigger = null;
		this.context = context;
		searchAnimator = new DisplayEffectMulti(this.context, false, this.handler);
		resultAnimator = new DisplayEffectMulti(this.context, false, this.handler);
	}

	private void hideShade() {
		DebugLog.debugLog("ValvaVioEffectManager", "hideShade()");
		if (shadeView != null) {
			((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).removeView(shadeView);
			shadeView = null;
		}
	}

	private void resetState() {
		// Works only while a shade view is attached. It clears leftovers of an earlier session
		// before a new one begins.
		if (shadeView != null) {
			DebugLog.debugLog("ValvaVioEffectManager", "init()");
			handler.removeMessages(EVENT_FORCE_FINISH_FACEDETECT_ANIMATION);
			searchAnimator.stop();
			resultAnimator.stop();
			OrbShaders.saveOrbPreferences(context, 0);
			hideShade();
		}
	}

	private void showShade() {
		DebugLog.debugLog("ValvaVioEffectManager", "showShade()");
	}

	@Override
	public void onNamedFlag(int flags, String namedFlag, boolean flag) {
		// Any flags value other than 1 ends a session. With no session active, this branch does
		// nothing.
		if (flags != 1) {
			// while a call trigger is active, only its own end is handled
			if ("CallTrigger".equals(currentTrigger)) {
				if (!"CallTrigger".equals(namedFlag)) {
					return;
				}
			}
			if (currentTrigger != null) {
				// An EmopaMemo session that ends with false finishes without showing any result.
				if ("EmopaMemo".equals(currentTrigger)) {
					if (flag == false) {
						handler.sendEmptyMessage(EVENT_FORCE_FINISH_FACEDETECT_ANIMATION_QUICKLY);
						currentTrigger = null;
						return;
					}
				}
				Message obtain = handler.obtainMessage(EVENT_CHANGE_FACEDETECT_STATE);
				obtain.arg1 = flag ? 1 : 0;
				handler.sendMessage(obtain);
				currentTrigger = null;
			}
		} else {
			// The first session wins. A second start is ignored until the current one ends.
			// EmopaScenario never starts a session.
			if (currentTrigger != null) {
				return;
			}
			if ("EmopaScenario".equals(namedFlag)) {
				return;
			}
			currentTrigger = namedFlag;
			// A CallTrigger session is recorded, which blocks other flags from ending it, but it
			// shows no animation.
			if (!"CallTrigger".equals(namedFlag)) {
				handler.sendEmptyMessage(EVENT_BEGIN_FACEDETECT_ANIMATION);
				// If no end flag arrives within 30000 ms, the forced finish plays the not-found
				// result.
				handler.sendEmptyMessageDelayed(EVENT_FORCE_FINISH_FACEDETECT_ANIMATION, 30000);
			}
		}
	}

	public void registerTriggerListener() {
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one, or it throws.
		LorroDorManager.getInstance(context).registerListener(this, new Handler());
	}

	public void unregisterTriggerListener() {
		LorroDorManager.getInstance(context).unregisterListener(this);
	}
}
