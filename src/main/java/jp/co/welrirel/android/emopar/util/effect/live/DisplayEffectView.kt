/*
 * Plays an animated effect on a translucent OpenGL surface with an LED overlay, driven by local
 * broadcasts. Received actions are mostly turned into messages for one main-looper handler, which
 * runs start, fade, creation stop and full stop in arrival order. status moves from IDLE to
 * RUNNING on start, to IDLE_WAITING when audio creation stops, to STOPPING while fading, and back
 * to IDLE on a full stop. The renderer is built on the first start and then reused, and capture
 * data that reaches the same handler feeds both the renderer and the overlay.
 */
package jp.co.welrirel.android.emopar.util.effect.live

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.device.AudioVisualizer
import app.device.LockScreenState
import app.device.SpeakAudioVisualizer
import app.effect.DisplayEffectLiveInternal
import app.effect2.LedEffector
import app.effect2.LiveRenderer
import app.effect2.PresetRegistry
import settings.AppPreferences
import app.util.DebugLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * エフェクトを表示するViewです。
 */
class DisplayEffectView(context: Context, attr: AttributeSet) : GLSurfaceView(context, attr) {
    /**
     * 現在のステータス
     */
    private var status = STATUS_IDLE
    private var lastStartTime: Long = 0

    /**
     * Built on the first start and never set back to null, because GLSurfaceView allows
     * setRenderer only once per view.
     */
    private var renderer: LiveRenderer? = null
    private var overlay: LedEffector? = null
    /**
     * Set only between MSG_START_CREATE and stopCreateInternal, and the handler forwards capture
     * data only while it is non-null.
     */
    private var createController: SpeakAudioVisualizer? = null
    private var stateReceiver: BroadcastReceiver? = null
    private val intentFilter: IntentFilter

    /**
     * Must run before setRenderer, because GLSurfaceView rejects EGL config and client version
     * changes once a renderer is set; startEffectInternal keeps that order.
     */
    private fun createEffectView() {
        val displayMetrics = DisplayMetrics()
        DebugLog.debugLog(TAG, "createEffectView displayMetrics height:" + displayMetrics.heightPixels + " density:" + displayMetrics.density + " viewHeight:" + (displayMetrics.heightPixels + 48 * displayMetrics.density).toInt())
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        setEGLContextClientVersion(2)
    }

    /**
     * フェードアウトと同時にエフェクト停止をします。
     *
     * @param sync trueのときログを出力します.
     */
    private fun fadeEffectInternal(sync: Boolean) {
        if (sync) {
            DebugLog.debugLog(TAG, "fadeEffectInternal() status $status")
        }
        // A fade while idle or already fading is dropped, so one fade queues at most one
        // MSG_STOP_EFFECT.
        if (status == STATUS_IDLE || status == STATUS_STOPPING) {
            if (sync) {
                DebugLog.debugLog(TAG, "ignore fadeout request.")
            }
        } else {
            // stopCreateInternal sets status to IDLE_WAITING, so STOPPING has to be assigned after
            // it; reversing the order would leave IDLE_WAITING in place during the fade.
            stopCreateInternal(false)
            renderer?.startFadeout(FADE_DURATION)
            overlay?.startFadeOut(FADE_DURATION)
            status = STATUS_STOPPING
            // The full stop runs once the 500 ms fade is over, unless stopEffectInternal removes
            // it first.
            handler.sendEmptyMessageDelayed(MSG_STOP_EFFECT, FADE_DURATION.toLong())
        }
    }

    /**
     * Shifts the renderer vertically by lock screen type: shutter type 2 gives -0.2, up type 3
     * gives 0.15, and any other type stays at 0. Without a renderer, nothing happens.
     */
    private fun applyRendererOffset() {
        var offset = 0f
        //オブジェ位置調整
        if (renderer != null) {
            //画面ロックかどうかで、調整。
            val lockScreenType: Int = LockScreenState.getLockScreenType(context)
            if (lockScreenType == LOCK_SCREEN_TYPE_SHUTTER){
                offset = -0.2f
            }else{
                if (lockScreenType == LOCK_SCREEN_TYPE_UP){
                    offset = 0.15f
                }
            }
        }
        renderer?.setPosition(0f, offset)
    }

    /**
     * @param type        エフェクトタイプ
     * @param name        再生するエフェクト名
     * @param isInSetting 設定画面用
     */
    private fun startEffectInternal(type: Int, name: String?, isInSetting: Boolean) {
        DebugLog.debugLog(TAG, "startEffectInternal($type, $name, $isInSetting) status $status mRenderer:$renderer")
        // IDLE and IDLE_WAITING let a start through; RUNNING and STOPPING do not.
        if (status == STATUS_RUNNING || status == STATUS_STOPPING) {
            DebugLog.debugLog(TAG, "already running.")
            return
        }
        // A missing name falls back to general, and a demo appends _nosound, so an unnamed demo
        // plays general_nosound.
        var effectName = name ?: "general"
        if (type == TYPE_DEMO) {
            effectName = "${effectName}_nosound"
        }
        // Clears pending stop, fade and force-stop messages and any capture from an earlier run
        // before the new timers are queued.
        stopEffectInternal(false)
        status = STATUS_RUNNING
        // Caps each run at five minutes; a normal stop removes this message first.
        handler.sendEmptyMessageDelayed(MSG_FORCE_STOP_EFFECT, 5 * 60 * 1000L)
        lastStartTime = System.currentTimeMillis()

        // プリセットの取得
        val spec = PresetRegistry.find(context, effectName)

        // The first start builds the GL pipeline in the required order. Later starts reuse the
        // renderer, swap in the new preset, restart the orbs and clear any fade left from a
        // previous fadeout.
        if (renderer == null) {
            createEffectView()
            renderer = LiveRenderer(context, spec, type)
            setRenderer(renderer)
            holder.setFormat(PixelFormat.TRANSLUCENT)
            renderMode = RENDERMODE_CONTINUOUSLY
        } else {
            renderer?.setSettings(spec, type)
            renderer?.restartOrbs()
            renderer?.resetFade()
        }
        applyRendererOffset()
        // A demo ends creation after 2000 ms and gets no new overlay. A live start begins audio
        // capture 100 ms later. Any other type, such as TYPE_LIVE_CANCELLED, gets no capture and
        // an overlay created with isNotLive true.
        if (type == TYPE_DEMO) {
            handler.sendEmptyMessageDelayed(MSG_STOP_CREATE, CREATE_DEMO_TIMEOUT.toLong())
        } else {
            var isNotLive = true
            if (type == TYPE_LIVE) {
                handler.sendEmptyMessageDelayed(MSG_START_CREATE, 100)
                isNotLive = false
            }
            overlay = LedEffector.create(context, spec.listener, isNotLive)
            overlay?.start()
            renderer?.setParameterPage(AppPreferences.getInstance().getInt("KeyEmopercent", 40))
        }
    }

    private fun startCreate() {
        createController = SpeakAudioVisualizer(context)
        createController!!.start(handler)
    }

    /**
     * 音声入力による生成の停止をします。
     *
     * @param sync trueのときログを出力します.
     */
    private fun stopCreateInternal(sync: Boolean) {
        if (sync) {
            DebugLog.debugLog(TAG, "stopCreateInternal() status $status")
        }
        if (renderer != null) {
            renderer?.stopCreatingOrbs()
        }
        overlay?.startFadeOut(FADE_DURATION)
        // Cancels a capture that was scheduled within 100 ms of a live start but has not yet
        // begun.
        handler.removeMessages(MSG_START_CREATE)
        if (createController != null) {
            createController?.stop()
            createController = null
        }
        // The renderer keeps drawing, and IDLE_WAITING still allows a fade or a new start
        // afterwards.
        status = STATUS_IDLE_WAITING
    }

    /**
     * With sync true the effect stops at once on the calling thread. With false, an idle view only
     * drops a queued start, and any other state queues a fade.
     */
    private fun stopEffectImmediately(sync: Boolean) {
        DebugLog.debugLog(TAG, "stopEffectImmediately($sync) status $status")
        if (sync) {
            stopEffectInternal(true)
        } else {
            if (status == STATUS_IDLE) {
                DebugLog.debugLog(TAG, "did not start yet. remove start message.")
                handler.removeMessages(MSG_START_EFFECT)
            } else {
                handler.sendEmptyMessage(MSG_FADE_EFFECT)
            }
        }
    }

    /**
     * エフェクト停止をします。
     * 音声入力による生成も止めます。
     *
     * @param sync trueのときログを出力します.
     */
    private fun stopEffectInternal(sync: Boolean) {
        if (sync) {
            DebugLog.debugLog(TAG, "stopEffectInternal() status $status")
        }
        lastStartTime = 0
        handler.removeMessages(MSG_FORCE_STOP_EFFECT)
        handler.removeMessages(MSG_STOP_CREATE)
        handler.removeMessages(MSG_STOP_EFFECT)
        handler.removeMessages(MSG_FADE_EFFECT)
        stopCreateInternal(false)
        // The renderer is paused, not released, and the next start reuses it.
        if (renderer != null) {
            renderer?.onPause()
        }
        status = STATUS_IDLE
    }

    //これ1つだけメインスレッドから待ち受け
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MSG_START_EFFECT -> {
                    startEffectInternal(msg.arg1, msg.obj as String?, msg.arg2 == 1)
                }
                MSG_STOP_EFFECT -> {
                    stopEffectInternal(true)
                }
                MSG_STOP_CREATE -> {
                    stopCreateInternal(true)
                }
                MSG_FADE_EFFECT -> {
                    fadeEffectInternal(true)
                }
                MSG_START_CREATE -> {
                    startCreate()
                }
                MSG_FORCE_STOP_EFFECT -> {
                    DebugLog.debugLog(TAG,
                        "force stop effect from " + SimpleDateFormat("MM/dd HH:mm:ss", Locale.US).format(
                            Date(lastStartTime)))
                    stopEffectInternal(true)
                }
            }
            // Capture data is checked for every message, whatever its what code. It updates the
            // renderer bands, and only frames with id 100 recolor the overlay, using color 0 when
            // no renderer exists. Frames are ignored once createController is cleared.
            if (createController != null && msg.obj is AudioVisualizer.CaptureData) {
                val data = msg.obj as AudioVisualizer.CaptureData
                var color = 0
                if (renderer != null) {
                    renderer!!.updateBands(data)
                    color = renderer!!.liveColor
                }
                if (overlay != null) {
                    if (data.getId() == 100) {
                        overlay!!.setColor(color)
                        overlay!!.updateEmotion(data)
                    }
                }
            }
        }
    }

    /**
     * Reads the request from intent extras and posts it to the handler, so the start itself runs
     * on the main looper.
     */
    fun startEffect(intent: Intent) {
        var type = intent.getIntExtra("effect_type", TYPE_DEMO)
        val name = intent.getStringExtra("effect_name")
        val inSetting = intent.getBooleanExtra("in_setting", false)
        DebugLog.debugLog(TAG,
            "startEffect type:" + type + " name:" + name + " inSetting:" + inSetting + " status:" + status)
        // On API 33 and above, demo requests are dropped here.
        if (Build.VERSION.SDK_INT >= 33 && type == TYPE_DEMO) {
            return
        }
        // Without RECORD_AUDIO, a live request becomes TYPE_LIVE_CANCELLED, which plays without
        // audio capture.
        if (type == TYPE_LIVE) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                type = TYPE_LIVE_CANCELLED
            }
        }
        handler.sendMessage(Message.obtain(handler, MSG_START_EFFECT, type, if (inSetting) 1 else 0, name))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        DebugLog.debugLog(TAG, "onAttachedToWindow")
        // The immediate stop defaults to sync true, which stops at once instead of fading.
        stateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) return
                val action = intent.action ?: return
                when (action) {
                    ACTION_START_EFFECT -> startEffect(intent)
                    ACTION_STOP_EFFECT -> stopEffect()
                    ACTION_STOP_EFFECT_IMMEDIATE -> stopEffectImmediately(
                        intent.getBooleanExtra("sync", true)
                    )
                }
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver!!, intentFilter)
        // If DisplayEffectLiveInternal recorded a start within the last 1000 ms of uptime, its
        // lastIntent is started here directly.
        if (SystemClock.uptimeMillis() - DisplayEffectLiveInternal.startTime <= IGNORE_START_THRESHOLD) {
            startEffect(DisplayEffectLiveInternal.lastIntent)
        }
        setZOrderOnTop(true)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        DebugLog.debugLog(TAG, "onVisibilityChanged visibility:$visibility")
        when (visibility) {
            VISIBLE -> {
                LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver!!, intentFilter)
            }
            INVISIBLE -> {
                // Hiding the view fades a running effect or drops a queued start, then stops
                // receiving broadcasts.
                stopEffectImmediately(false)
                if (stateReceiver != null) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver!!)
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        if (stateReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver!!)
        }
        super.onDetachedFromWindow()
    }

    /**
     * Queues only MSG_STOP_CREATE: audio creation ends and status becomes IDLE_WAITING, but the
     * renderer keeps drawing until a fade, an immediate stop or the five-minute force stop.
     */
    fun stopEffect() {
        DebugLog.debugLog(TAG, "stopEffect() status $status")
        handler.sendEmptyMessage(MSG_STOP_CREATE)
    }

    companion object {
        private const val TAG = "DisplayEffectView"
        private const val IGNORE_START_THRESHOLD = 1000
        private const val MSG_START_EFFECT = 1
        private const val MSG_STOP_EFFECT = 2
        private const val MSG_STOP_CREATE = 3
        private const val MSG_FADE_EFFECT = 4
        private const val MSG_START_CREATE = 5
        private const val MSG_FORCE_STOP_EFFECT = 99
        private const val FADE_DURATION = 500

        /**
         * The numbers are not in lifecycle order (RUNNING is 1, IDLE_WAITING is 2), so states are
         * compared by equality only.
         */
        private const val STATUS_IDLE = 0
        private const val STATUS_IDLE_WAITING = 2
        private const val STATUS_RUNNING = 1
        private const val STATUS_STOPPING = 3
        private const val CREATE_DEMO_TIMEOUT = 2000

        private const val TYPE_DEMO = 1
        private const val TYPE_LIVE = 2
        private const val TYPE_LIVE_CANCELLED = 3

        private const val LOCK_SCREEN_TYPE_SHUTTER = 2
        private const val LOCK_SCREEN_TYPE_UP = 3

        private const val ACTION_START_EFFECT = "DisplayEffectView_action_start_effect"
        private const val ACTION_STOP_EFFECT = "DisplayEffectView_action_stop_effect"
        private const val ACTION_STOP_EFFECT_IMMEDIATE = "DisplayEffectView_action_stop_effect_immediately"
    }

    /**
     * Runs after the property initializers above it, including handler, and fills the intentFilter
     * val declared at the top.
     */
    init {
        val filter = IntentFilter()
        filter.addAction(ACTION_START_EFFECT)
        filter.addAction(ACTION_STOP_EFFECT)
        filter.addAction(ACTION_STOP_EFFECT_IMMEDIATE)
        intentFilter = filter
    }
}
