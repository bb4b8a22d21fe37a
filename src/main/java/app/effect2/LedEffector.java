/*
 * Drives an RGB LED during music playback. updateEmotion turns captured audio into an integer
 * loudness level and a rising or falling trend. A thread started by start() calls updateFrame
 * about every 33 ms to compute red, green and blue for the current static mode, then writes them
 * through setLeds. create picks TriLedEffector for the three-illumination model, this class when
 * the LED service is available, and otherwise NullLedEffector, whose start runs no thread. After
 * startFadeOut, frames dim every channel to zero, then the loop turns the LED off and ends.
 */
package app.effect2;

import app.device.AudioVisualizer;
import app.device.SpeakAudioVisualizer;
import jp.co.welrirel.android.systemwrapper.DeviceType;
import jp.co.welrirel.android.systemwrapper.DeviceType.Model;
import app.util.DebugLog;
import jp.co.welrirel.android.systemwrapper.LedControl;

import android.content.Context;
import android.graphics.Color;

/**
 * 楽曲再生時にLEDをエフェクト変化させるクラス
 * Tri 3灯用は {@link TriLedEffector} で処理する
 * LED明滅のモードは {@link #setMode(int)} で指定（範囲外は {@link #defaultMode}）
 */
public class LedEffector  {
	
	private static String TAG = "LEDEffector";
	/**
	 * Shared by every instance; setMode keeps it in 0..3 or resets it to defaultMode.
	 */
	private static int mode = 5;
	private static long cyclePeriodMs = 1000L;
	/**
	 * Brightness headroom: the colour modes cap HSV value at 1 - 0.3 = 0.7, and modulate only
	 * boosts values above 0.3.
	 */
	private static float edgeMargin = 0.3f;
	/**
	 * Target frame period, about 30 frames per second.
	 */
	private static int frameIntervalMs = 33;
    /**
     * Channels are clamped to 0..levelRange - 1, that is 0..255.
     */
    private static int levelRange = 256;
    private static int defaultMode = 5;
    
    /**
     * volatile because startFadeOut runs on the caller's thread while runLoop reads it on the loop
     * thread.
     */
    private volatile boolean fadingOut = false;
	
	/**
	 * A value of 0 counts as unset: the colour modes only copy a nonzero value into lastColor.
	 */
	private int color = 0; // 0-0xffffff ( Color型 )

	protected int red = 0;
	protected int green = 0;
	protected int blue = 0;
	
	private int lastColor = 0;
	/**
	 * hsv is the current colour and hsv2 the target of the current period. hsvStep is the change
	 * per millisecond in hue, saturation and value. hsvOut is the copy given to Color.HSVToColor
	 * after modulation.
	 */
	private float hsv[] = new float[3];
	private float hsv2[] = new float[3];
	private float hsvStep[] = new float[3];
	private float hsvOut[] = new float[3];
	/**
	 * Start of the current colour period, 0 until the first transition. lastUpdateTime is the
	 * previous frame, so each frame advances hsv by the elapsed milliseconds times hsvStep.
	 */
	private long lastColorTime = 0;
	private long lastUpdateTime = 0;
	/**
	 * Only stepEmotionColor changes it, and modulate does nothing while it is 0.
	 */
	private int colorStage = 0;    // 色の変遷用カウンタ（デフォルト→指定色）
	private final boolean sineMode;
	
	private int emotionLevel = 0;      // LED点灯用の音量レベル
	private int lastEmotionLevel = 0;
	private int emotionTrend = 0;      // レベル変化の傾向(-5〜+5)
	private int fadeDuration = 500;    // フェードアウト時間用(ms)
	private int fadeStep = 0;          // フェードアウト減算用
	
	protected LedEffector(boolean sineMode) {
	    this.sineMode = sineMode;
	}

    /**
     * Returns an effector suited to the device; no frames run until start() is called on it.
     */
    public static LedEffector create(Context ctx, EffectConfig config, boolean sineMode) {
        if (DeviceType.getModel(ctx) == Model.THREE_ILLUMINATION) {
            return new TriLedEffector(ctx, config, sineMode);
        } else if (LedControl.isServiceAvailable()) {
            return new LedEffector(sineMode);
        } else {
            return new NullLedEffector();
        }
    }

    /**
     * Boosts brightness v once colorStage is nonzero and v exceeds edgeMargin. Level mode adds
     * emotionLevel / 45.1545 * 0.3, so level 30 adds about 0.2. Sine mode adds up to ±0.3 on a
     * one-second sine. Until mode 5 has run, colorStage stays 0 and mode 4 gets v back unchanged.
     */
    private float modulate(float v, long lastTick) {
        if (colorStage != 0 && v > edgeMargin) {
            if (!sineMode) {
                v += emotionLevel / 45.1545f * (edgeMargin);
            } else {
                // 1秒周期で明滅
                v = (float) (v + Math.sin(((lastTick % 1000) * 6.2831855f / 1000)) * (edgeMargin));
            }
            if (v > 1.0f) {
                v = 1.0f;
            }
        }

        return v;
    }

    /**
     * Turns the LED off without a running effector. The three-illumination model goes through its
     * driver; otherwise a throwaway instance writes black. With neither available it does nothing.
     */
    public static void turnOff(Context ctx) {
        if (DeviceType.getModel(ctx) == Model.THREE_ILLUMINATION) {
            TriLedEffector.turnOffDriver(ctx);
        } else if (LedControl.isServiceAvailable()) {
            new LedEffector(false).setLeds(0, 0, 0);
        }
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Body of the frame thread. Each pass computes and writes one frame, then sleeps for what
     * remains of 33 ms; a 10 ms frame sleeps 23 ms. The loop only exits when a fade-out completes,
     * and an interrupt is printed while the loop carries on.
     */
    private void runLoop() {
        DebugLog.logVerbose(TAG, "start thread. @" + this);

        while (true) {
            long t0 = System.currentTimeMillis();

            updateFrame();
            setLeds(red, green, blue);

            // Checked after the write, so the final black frame reaches the LED before
            // turnOffLeds.
            if (fadingOut && red <= 0 && green <= 0 && blue <= 0) {
                // フェードアウト完了でスレッド停止
                DebugLog.logVerbose(TAG, "exit thread. @" + this);
                turnOffLeds();
                break;
            }

            try {
                long t = System.currentTimeMillis() - t0;
                if (t < frameIntervalMs) {
                    Thread.sleep(frameIntervalMs - t);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The mode formulas can overshoot in either direction, so each channel is forced back into
     * 0..255.
     */
    private void clampValues() {
        if (red >= levelRange) red = levelRange - 1;
        if (red < 0) red = 0;
        if (green >= levelRange) green = levelRange - 1;
        if (green < 0) green = 0;
        if (blue >= levelRange) blue = levelRange - 1;
        if (blue < 0) blue = 0;
    }
	/**
	 * Any value outside 0..3, such as 4 or -1, becomes defaultMode (5).
	 */
	public static void setMode(int mode) {
		LedEffector.mode=mode;
        if (LedEffector.mode > 3 || mode < 0) {
            LedEffector.mode = defaultMode;
        }
	}

    /**
     * Clearing fadingOut keeps a new loop from fading out at once; each call starts one more
     * thread.
     */
    private void startThread() {
        fadingOut = false;
        new Thread(() -> runLoop()).start();
    }
	
	public void effectStart() {
	}
	
	/**
	 * Only the first call takes effect until start runs again. Setting fadeStep to 0 makes fadeOut
	 * compute its step on the next frame.
	 */
	public void startFadeOut(int duration) {
	    if (fadingOut == false) {
            fadingOut = true;
            fadeDuration = duration;
            fadeStep = 0;
	    }
	}

	protected void turnOffLeds() {
	    setLeds(0, 0, 0);
	}

    /**
     * Measures decibels over the 400 to 1000 band of the capture and truncates the result to int.
     * The one-element array is a scratch output that is not read here.
     */
    public void updateEmotion(AudioVisualizer.CaptureData data) {
        float emotionPowerLow = SpeakAudioVisualizer.calculateDecibels(data, 400, 1000, new float[1]);
        emotionLevel = (int)emotionPowerLow;
        updateEmotionTrend();
    }
	
	/**
	 * Moves emotionTrend by one on each rise or fall, or by two when the jump exceeds 30, and
	 * keeps it within -5..+5. Example: level 10 followed by 50 adds 2. A level that stays at 0
	 * resets the trend to 0, while a level that stays nonzero keeps it.
	 */
	private void updateEmotionTrend() {
		if (lastEmotionLevel < emotionLevel) {
			emotionTrend++;
			if (emotionLevel - lastEmotionLevel > 30) {
				emotionTrend++;
			}
			if (emotionTrend > 5) emotionTrend = 5;
		} else if (lastEmotionLevel > emotionLevel) {
			emotionTrend--;
			if (lastEmotionLevel - emotionLevel > 30) {
				emotionTrend--;
			}
			if (emotionTrend < -5) emotionTrend = -5;
		} else if (lastEmotionLevel == 0) {
			// 波が流れていないときはリセット
			emotionTrend = 0;
		}
		lastEmotionLevel = emotionLevel;
	}

    protected void setLeds(int red, int green, int blue) {
        LedControl.setLedRgb(red, green, blue);
    }

    /**
     * Subtracts the same step from every channel each frame, sized so the brightest channel
     * reaches 0 in about fadeDuration ms.
     */
    private void fadeOut() {
        // 段階的に減光
        if (fadeStep == 0) {
            // 初期化（最低でも1ずつ減光する）
            int startColor = Math.max(Math.max(red, green), blue);
            // Example: brightest channel 200 and duration 500 give 200 * 33 / 500 = 13 in integer
            // division, about 16 frames. A duration of 0 makes this division throw.
            fadeStep = Math.max(1, startColor * frameIntervalMs / fadeDuration);
            DebugLog.logVerbose(TAG, "fadeout start step=" + fadeStep);
        }

        red -= fadeStep;
        green -= fadeStep;
        blue -= fadeStep;
        clampValues();
    }

    /**
     * Fills red, green and blue for one frame; a mode outside 0..5 leaves them as they were last
     * set.
     */
    private void updateFrame() {
        if (fadingOut) {
            fadeOut();
            return;
        }

        // Modes 0, 1 and 3 use a one-second sine whose phase is (t % 1000) * 2π / 1000.
        long lastTick = System.currentTimeMillis();
        switch (getMode()) {
        // White of 100 ± 50 plus 3 per level point; level 20 at the crest gives 150 + 60 = 210.
        case 0:
            // レベルに応じた明滅
            red = green = blue = (int) ((float) (Math.sin(((lastTick % 1000) * 6.2831855f / 1000)) * 50.0f + 100.0f) + emotionLevel * 3.0f);
            break;
        // 120 ± 40, shifted by 25 per trend step; trend +5 at the crest gives 285, which is
        // clamped to 255.
        case 1:
            // レベル変化の傾向に応じた明滅
            red = green = blue = (int) ((float) (Math.sin(((lastTick % 1000) * 6.2831855f / 1000)) * 40.0f + 120.0f) + emotionTrend * 25.0f);
            break;
        case 2:
            // 傾向に応じて周期が変わる明滅
            int cycle = emotionTrend * 30 + 1000;
            red = green = blue = (int) (float) (Math.sin(((lastTick % cycle) * 6.2831855f / cycle)) * 100.0f + 150.0f);
            break;
        case 3:
            // RGBで位相差付きの明滅
            cycle = emotionTrend * 30 + 1000;
            float wave = (float) (Math.sin(((lastTick % cycle) * 6.2831855f / cycle)) * 100.0f);
            red = (int) (((emotionTrend > 0) ? wave * 1.3f : wave) + 150.0f);
            green = (int) (float) (Math.sin((((lastTick + 300) % 1000) * 6.2831855f / 1000f)) * 100.0f + 150.0f);
            blue = (int) (float) (Math.sin((((lastTick + 600) % 1000) * 6.2831855f / 1000f)) * 100.0f + 150.0f);
            break;
        case 4:
            // 色が変わるやつ
            stepHueCycle(lastTick);
            break;
        case 5:
            // 黒からフェードイン後、指定色へ移る
            stepEmotionColor(lastTick);
            break;
        }
        clampValues();
    }

    /**
     * Mode 4: once per cyclePeriodMs it retargets toward lastColor at full saturation and value
     * 0.7, and between retargets it moves hsv by elapsed time. The first retarget snaps the hue
     * and ramps value up from 0 over one period. Later retargets sweep the hue at fixed saturation
     * and value. Until a colour is set no retarget happens, and hsv only moves by whatever hsvStep
     * already holds.
     */
    private void stepHueCycle(long lastTick) {
        // 色指定があればそれを基準に色をずらす。
        if (color != 0) {
            lastColor = color;
        }
        if (lastTick - lastColorTime > cyclePeriodMs && lastColor != 0) {
            // 次の周期に移行
            Color.colorToHSV(lastColor, hsv2);
            hsv2[1] = 1.0f;
            hsv2[2] = 1.0f - edgeMargin;
            if (lastColorTime == 0) {
                hsv[0] = hsv2[0];
                hsv[1] = 1.0f;
                // Computed while hsv[2] still holds its old value, just before hsv[2] restarts at
                // 0; starting from 0 this gives 0.7 / 1000 per ms.
                hsvStep[2] = (hsv2[2] - hsv[2]) / (cyclePeriodMs);
                hsv[2] = 0.0f;
            } else {
                hsvStep[0] = hsv2[0] - hsv[0];
                // Takes the shorter way round the hue circle. From 350 to 10 gives -340, corrected
                // to +20, which is then 0.02 degrees per ms.
                if (hsvStep[0] > 180)
                    hsvStep[0] = hsvStep[0] - 360;
                if (hsvStep[0] < -180)
                    hsvStep[0] = hsvStep[0] + 360;
                hsvStep[0] = hsvStep[0] / cyclePeriodMs;
                hsvStep[1] = 0;
                hsvStep[2] = 0;
                hsv[1] = 1.0f;
                hsv[2] = 1.0f - edgeMargin;
            }
            lastUpdateTime = lastTick;
            lastColorTime = lastTick;
        } else {
            // Hue wraps back into 0..360, saturation is capped at 1 and value at 0.7.
            hsv[0] += (lastTick - lastUpdateTime) * hsvStep[0];
            if (hsv[0] < 0) {
                hsv[0] = hsv[0] + 360;
            }
            if (hsv[0] > 360) {
                hsv[0] = hsv[0] - 360;
            }
            hsv[1] += (lastTick - lastUpdateTime) * hsvStep[1];
            if (hsv[1] > 1.0f) {
                hsv[1] = 1.0f;
            }
            hsv[2] += (lastTick - lastUpdateTime) * hsvStep[2];
            if (hsv[2] > 1.0f - edgeMargin) {
                hsv[2] = 1.0f - edgeMargin;
            }
            lastUpdateTime = lastTick;
        }

        hsvOut[0] = hsv[0];
        hsvOut[1] = hsv[1];
        hsvOut[2] = modulate(hsv[2], lastTick);
        int c = Color.HSVToColor(hsvOut);
        red = Color.red(c);
        green = Color.green(c);
        blue = Color.blue(c);
    }

    /**
     * Mode 5: stage 0 starts from black, and each later period retargets the hue toward lastColor.
     * In stage 1, saturation also rises from its current value to 1 over one period; from stage 2
     * on it is held at 1. With no colour set, stage 1 only keeps raising value.
     */
    private void stepEmotionColor(long lastTick) {
        // 色指定があればそれを基準に色をずらす。
        if (color != 0) {
            lastColor = color;
        }

        if (lastTick - lastColorTime > cyclePeriodMs) {
            // 次の周期に移行
            if (colorStage == 0) {
                // stage0(黒から点灯)
                hsv[1] = hsv[0] = hsv[2] = 0;
                hsvStep[1] = hsvStep[0] = 0;

                hsv2[1] = hsv2[0] = 0;
                hsv2[2] = 1.0f - edgeMargin;

                hsvStep[2] = (hsv2[2] - hsv[2]) / 100;
                // Backdates the period start by one full period, so the very next frame already
                // takes the transition branch and overwrites the 100 ms value step set above.
                lastColorTime = lastTick - cyclePeriodMs;
                lastUpdateTime = lastTick;
                colorStage++;
            } else if (lastColor != 0) {
                // 指定色
                Color.colorToHSV(lastColor, hsv2);
                hsv2[1] = 1.0f;
                hsv2[2] = 1.0f - edgeMargin;

                hsvStep[0] = hsv2[0] - hsv[0];
                if (hsvStep[0] > 180) {
                    hsvStep[0] = hsvStep[0] - 360;
                }
                if (hsvStep[0] < -180) {
                    hsvStep[0] = hsvStep[0] + 360;
                }
                hsvStep[0] = hsvStep[0] / cyclePeriodMs;
                if (colorStage == 1) {
                    hsvStep[1] = (1 - hsv[1]) / cyclePeriodMs;
                } else {
                    hsvStep[1] = 0;
                    hsv[1] = 1.0f;
                }

                hsvStep[2] = (1.0f - edgeMargin) / cyclePeriodMs;
                colorStage++;
            } else if (colorStage == 1) {
                hsvStep[2] = (1.0f - edgeMargin) / cyclePeriodMs;
            }
            lastUpdateTime = lastTick;
            lastColorTime = lastTick;
        } else {
            hsv[0] += (lastTick - lastUpdateTime) * hsvStep[0];
            if (hsv[0] < 0) {
                hsv[0] = hsv[0] + 360;
            }
            if (hsv[0] > 360) {
                hsv[0] = hsv[0] - 360;
            }
            hsv[1] += (lastTick - lastUpdateTime) * hsvStep[1];
            if (hsv[1] > 1.0f) {
                hsv[1] = 1.0f;
            }
            // Sine mode ramps value up to 0.7. Otherwise loudness steers it: above 25 it rises
            // three times as fast, below 5 it falls toward 0, and in between it rises at the
            // normal rate.
            if (sineMode) {
                hsv[2] += (lastTick - lastUpdateTime) * hsvStep[2];
                if (hsv[2] > 1.0f - edgeMargin) {
                    hsv[2] = 1.0f - edgeMargin;
                }
            } else {
                if (emotionLevel > 25) {
                    hsv[2] += (lastTick - lastUpdateTime) * hsvStep[2] * 3;
                    if (hsv[2] > 1.0f - edgeMargin) {
                        hsv[2] = 1.0f - edgeMargin;
                    }
                } else if (emotionLevel < 5) {
                    hsv[2] -= (lastTick - lastUpdateTime) * hsvStep[2];
                    if (hsv[2] < 0) {
                        hsv[2] = 0;
                    }
                } else {
                    hsv[2] += (lastTick - lastUpdateTime) * hsvStep[2];
                    if (hsv[2] > 1.0f - edgeMargin) {
                        hsv[2] = 1.0f - edgeMargin;
                    }
                }
            }
            lastUpdateTime = lastTick;
        }

        hsvOut[0] = hsv[0];
        hsvOut[1] = hsv[1];
        hsvOut[2] = modulate(hsv[2], lastTick);
        // Output value never drops below 0.6, so even a fully dimmed hsv[2] still lights the LED.
        if (hsvOut[2] < 0.6f) {
            hsvOut[2] = 0.6f;
        }
        int c = Color.HSVToColor(hsvOut);
        red = Color.red(c);
        green = Color.green(c);
        blue = Color.blue(c);
    }

    /**
     * Used when no LED service is available. The overridden calls do nothing, and since start is
     * empty no frame thread runs, so this object never writes to an LED.
     */
    private static class NullLedEffector extends LedEffector {
        private NullLedEffector() {
            super(false);
        }
        @Override public void startFadeOut(int duration) { }
        @Override public void updateEmotion(AudioVisualizer.CaptureData data) { }
        @Override public void setColor(int color) { }
        @Override public void start() { }
    }

	/**
	 * The colour modes read this on their next frame. Setting 0 afterwards keeps the last nonzero
	 * colour, because lastColor only takes nonzero values.
	 */
	public void setColor(int color) {
		this.color = color;
	}
	/**
	 * TriLedEffector overrides this to create its FrameTimer before calling here.
	 */
	public void start(){

        startThread();
	}
}
