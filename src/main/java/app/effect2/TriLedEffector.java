/*
 * Handles the three-LED model. It reuses the base frame loop to compute red, green and blue, but
 * its setLeds ticks a FrameTimer and renders instead. Each render animates a 2D point from the
 * EffectConfig easing parameters and measures its distance to each triangle vertex. It then dims
 * the shared colour for each LED by that distance and sends all three in one setRgb call.
 * updateEmotion also fills twelve band levels from the config's level table, and a lock guards
 * these levels and the running flag between the audio thread and the loop thread.
 */
package app.effect2;

import app.device.AudioVisualizer;
import app.device.SpeakAudioVisualizer;
import easing.Easing;
import hardware.LedManager;
import app.util.DebugLog;

import android.content.Context;
import android.graphics.Color;

/**
 * 楽曲再生時にLEDをエフェクト変化させるクラス
 * Tri 3灯用 (FrameTimerを利用して処理する)
 */
class TriLedEffector extends LedEffector {

    private final LedManager ledDriver;
    private FrameTimer frameTimer;
    private final EffectConfig config;
    /**
     * Guards soundLevels, baseLevels, hasNewLevels and running, which both updateEmotion and the
     * frame thread touch.
     */
    private final Object lock = new Object();
    private boolean running = true;
    private float[] soundLevels = new float[12];
    /**
     * Exponentially smoothed copy of soundLevels, updated once per render while hasNewLevels is
     * set.
     */
    private float[] baseLevels = new float[12];
    private boolean hasNewLevels = true;

    TriLedEffector(Context context, EffectConfig config, boolean sineMode) {
        super(sineMode);
        this.ledDriver = LedManager.get(context);
        this.config = config;

    }

    /**
     * Called with 0 after each render. Clearing hasNewLevels stops the next render from blending
     * again until updateEmotion supplies data.
     */
    private void fillSoundLevels(int value) {
        for (int i = 0; i < 12; ++i) {
            soundLevels[i] = value;
        }
        hasNewLevels = false;
    }

    private void renderLeds() {

        synchronized (lock) {
            // After turnOffLeds, renders stop writing so the LEDs stay off.
            if (!running) {
                return;
            }

            if (hasNewLevels) {
                for (int i = 0; i < soundLevels.length; ++i) {
                    // Example: rate 0.25, base 40 and new level 80 give 40 * 0.75 + 80 * 0.25 =
                    // 50.
                    baseLevels[i] = baseLevels[i] * (1 - config.getRate()) + soundLevels[i] * config.getRate();
                }
            }

            // x is weight 0 times the sine, and y weight 1 times the cosine, of an angle in
            // degrees from interpolate. Arguments map as follows: centers and radii are the wrap
            // range lower and upper, offsets and spreads the start and end values, cycleMs the
            // period, cycleSteps the play mode, and modes the direction.
            float[] vector = {
                    config.getWeights()[0] * (float) Math.sin((float) Math.toRadians(interpolate(frameTimer.getLastTick(),
                            config.getCenters()[0], config.getRadii()[0], config.getOffsets()[0], config.getSpreads()[0], config.getCycleMs()[0], config.getCycleSteps()[0], config.getCurves()[0], config.getModes()[0]))),
                    config.getWeights()[1] * (float) Math.cos((float) Math.toRadians(interpolate(frameTimer.getLastTick(),
                            config.getCenters()[1], config.getRadii()[1], config.getOffsets()[1], config.getSpreads()[1], config.getCycleMs()[1], config.getCycleSteps()[1], config.getCurves()[1], config.getModes()[1])))};
            // 方針：光量は三角形の各頂点からベクトルまでの距離に応じて減衰。

            // 各頂点と方向ベクトルの距離を算出。
            float[] dist = new float[3];
            for (int i = 0; i < dist.length; ++i) {
                // Vertices are unit vectors, so a point at the origin is 1 from each, and a point
                // on a vertex is 0 from it.
                dist[i] = (float) Math.sqrt((float) Math.pow((config.getVectors()[i][0] - vector[0]), 2) + (float) Math.pow((config.getVectors()[i][1] - vector[1]), 2));
            }

            // 距離に応じて減光した色を算出
            int[] output = new int[3];
            for (int i = 0; i < output.length; ++i) {
                // Every LED starts from the same base-loop colour; only the dimming differs.
                output[i] = scaleColor(Color.rgb(red, green, blue), dist[i]);
            }
            ledDriver.setRgb(output[0], output[1], output[2]);
            fillSoundLevels(0);
        }
    }


    /**
     * Subtracts round(255 * scale * distance) from each channel and clamps the result to 1..255,
     * so no channel goes fully dark here. Example: scale 0.5 and distance 1 give 128, turning a
     * channel of 200 into 72. The alpha byte is masked off and not returned.
     */
    private int scaleColor(int c, float distance) {
        int g = (c & 0x00ff00) >> 8;
        int b = (c & 0x0000ff);
        int r = (c & 0xff0000) >> 16;
        float delta = Math.round(255 * config.getScale() * distance);
        r -= delta;
        if (r > 255) {
            r = 255;
        } else if (r < 1) {
            r = 1;
        }
        g -= delta;
        if (g > 255) {
            g = 255;
        } else if (g < 1) {
            g = 1;
        }
        b -= delta;
        if (b > 255) {
            b = 255;
        } else if (b < 1) {
            b = 1;
        }
        return (r << 16) + (g << 8) + b;
    }

    private boolean isBetween(float min, float max, float target) {
        return (min <= target && max >= target);
    }

    static void turnOffDriver(Context context) {
        LedManager driver = LedManager.get(context);
        driver.turnOff();
    }

    /**
     * Picks the value the scaled sweep is added to. That is base when base lies inside [lower,
     * upper]; otherwise it is a range edge chosen by the direction (0 down, 1 up) and the side the
     * target lies on. Example: range 0..360, base 400, target 100 and mode 0 give upper, 360.
     */
    private float selectTarget(int mode, float lower, float upper, float base, float target, boolean inBase, boolean inTarget) {

        float ret;

        // 範囲外に出るとき
        if (!inTarget && !inBase) {
            ret = base;
            if (target > base && mode == 1)
                ret = lower;
            if (target < base && mode == 0)
                ret = upper;
        } else if (!inBase) {
            if (mode == 0)
                ret = upper;
            else if (target < base)
                ret = lower;
            else
                ret = base;
        } else {
            ret = base;
        }
        return ret;
    }

    /**
     * Distance the sweep covers inside the wrap range from base to target in the given direction
     * (0 down, 1 up), going round through the far edge when needed. Example, range 0..360: base
     * 350 to target 10 gives 20 upwards but 340 downwards. Endpoints outside the range count only
     * the part inside, and equal endpoints give 0.
     */
    private float computeDelta(final int mode, final float lower, final float upper, final float base, final float target, final boolean inBase, final boolean inTarget) {
        float ret = 0;

        if (target == base) {
            ret = 0;
        } else if (inBase && inTarget) {
            if (target > base) {
                if (mode == 0) {
                    ret = base - lower + (upper - target);
                } else {
                    ret = target - base;
                }
            } else {
                if (mode == 0) {
                    ret = base - target;
                } else {
                    ret = upper - base + (target - lower);
                }
            }
        } else if (inBase) {
            if (mode == 0) {
                ret = base - lower;
            } else {
                ret = upper - base;
            }
        } else if (inTarget) {
            if (mode == 0) {
                ret = upper - target;
            } else {
                ret = target - lower;
            }
        } else if (target > base) {
            if (mode != 0) {
                ret = upper - lower;
            }
        } else if (mode == 0) {
            ret = upper - lower;
        }

        return ret;
    }

    /**
     * Progress within the current cycle goes through the easing and is negated for direction 0. It
     * is then scaled by computeDelta, added to selectTarget's start and folded back into [lower,
     * upper]. A cycle of 0 returns low, the start value, unchanged.
     */
    private float interpolate(long ts, float lower, float upper, float low, float high, int cycle, int mode, Easing function, int direction) {

        if (cycle == 0) {
            return low;
        }

        // disp direction is 0:-, 1:+

        // 候補値
        float ret = 0;

        // アニメーションの始点、終点が領域内かどうか
        boolean base = isBetween(lower, upper, low);
        boolean target = isBetween(lower, upper, high);

        // 差分
        float delta = computeDelta(direction, lower, upper, low, high, base, target);

        // 進行度
        float d = (float) (ts % cycle) / cycle;

        ret = function.ease(d, 0, 1, 1);

        // 往復モードの時は一つ飛ばしで反転させる
        if (mode == 2) {
            int times = (int) (ts / cycle);
            if (times % 2 == 1) {
                ret = 1 - ret;
            }
        }
        // 一回再生の場合
        if (mode == 0) {
            int times = (int) (ts / cycle);
            if (times > 0) {
                ret = 1;
            }
        }

        if (direction == 0)
            ret = -1 * ret;
        // 起点を加算
        if (mode == 2) {
            ret *= delta;
            ret = ret + selectTarget(direction, lower, upper, low, high, base, target);
        } else {
            ret *= delta;
            ret = ret + selectTarget(direction, lower, upper, low, high, base, target);
        }

        // はみ出た場合は範囲内に回り込ませる
        if (ret > upper) {
            ret = (ret - upper + lower);
        } else if (ret < lower) {
            ret = (upper + (ret - lower));
        }


        return ret;
    }

    @Override
    public void effectStart() {
        // Plays a white flash on its own thread, apart from the frame loop: 11 steps up from 0 to
        // 250 and 11 down from 255 to 5, 20 ms apart, about 440 ms in all, then turns the driver
        // off. Interrupts are ignored.
        DebugLog.debugLog("LEDEffectorTri", "effectStartOnEmoSound");
        Thread effectThread = new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < 256; i=i+25) {
                    int color = Color.rgb(i, i, i);
                    ledDriver.setRgb(color, color, color);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                }
                for (int i = 255; i >= 0; i=i-25) {
                    int color = Color.rgb(i, i, i);
                    ledDriver.setRgb(color, color, color);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                }
                ledDriver.turnOff();
                DebugLog.debugLog("LEDEffectorTri", "effectStopOnEmoSound");
            }
        };
        effectThread.start();
    }

    @Override
    protected void turnOffLeds() {
        // Clearing running first makes any later renderLeds return without writing, so the driver
        // stays off.
        running = false;
        ledDriver.turnOff();
    }

    @Override
    public void updateEmotion(AudioVisualizer.CaptureData data) {
        // The base call keeps emotionLevel and emotionTrend current for the colour modes.
        super.updateEmotion(data);
        synchronized (lock) {
            for (int i = 0; i < 12; ++i) {
                float[] dummy = new float[1];
                // Band i spans levelTable[i] to levelTable[i + 1], so the 12 bands use all 13
                // entries.
                float value = SpeakAudioVisualizer.calculateDecibels(data, config.getLevelTable()[i], config.getLevelTable()[i + 1], dummy);
                if (0.0f < value && soundLevels[i] < value) {
                    soundLevels[i] = value;
                }
                // soundLevels[i] ends up as this blend of the smoothed level and the new reading;
                // rate 0.2, base 30 and reading 80 give 40. renderLeds then blends it again into
                // baseLevels.
                soundLevels[i] = baseLevels[i] * (1 - config.getRate()) + value * config.getRate();
            }
            hasNewLevels = true;
        }
    }

    @Override
    protected void setLeds(int r, int g, int b) {
        // The arguments are ignored; renderLeds reads the red, green and blue fields. frameTimer
        // is created in start, so start must run first. Ticking before rendering gives this
        // frame's time.
        frameTimer.tick();
        renderLeds();
    }

    @Override
    public void start() {
        // Re-enables rendering after an earlier turnOffLeds, and creates frameTimer before
        // super.start launches the thread that calls setLeds.
        running = true;
        this.frameTimer = new FrameTimer();
        super.start();
    }

}
