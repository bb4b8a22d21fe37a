/*
 * Finds the moon's phase from the time elapsed since a reference new moon, folded into one synodic
 * month and split into 28 steps. Only steps 0, 3, 7, 14 and 21 have a name and an icon. A shared
 * debug phase in the companion, when it is zero or more, replaces the computed phase for every
 * instance.
 */
package app.device

import java.util.Calendar
import jp.co.welrirel.android.emopar.R

/**
 * 月齢アイコンの解決。[time] (null は現在時刻) の月相を朔望月の 28 段階 (0 が新月、14 が満月) で求め、
 * 名前のある月相の日はその名前とアイコンを返す。デバッグでは [moonPhase] で月相を固定できる。
 */
class IconResolver @JvmOverloads constructor(private val time: Calendar? = null) {

    /** 名前とアイコンのある月相 */
    enum class PhaseInfo(val phase: Int, private val nameRes: Int, val image: Int) {
        NEW_MOON(0, R.string.gaps_moon_new, R.drawable.gaps_moon_new),
        CRESCENT(3, R.string.gaps_moon_crescent, R.drawable.gaps_moon_crescent),
        FIRST_QUARTER(7, R.string.gaps_moon_first_quarter, R.drawable.gaps_moon_first_quarter),
        FULL_MOON(14, R.string.gaps_moon_full, R.drawable.gaps_moon_full),
        LAST_QUARTER(21, R.string.gaps_moon_last_quarter, R.drawable.gaps_moon_last_quarter);

        fun nameResId(): Int = nameRes
    }

    /** 月相の名前 (文字列リソース) とアイコン (drawable) */
    class IconInfo(val textRes: Int, val image: Int)

    /** デバッグで固定した月相。負の値は固定なし。 */
    class DebugPhase {
        /**
         * Volatile, so a phase set on one thread is seen by resolvers on other threads.
         */
        @Volatile
        var phase: Int = -1
            private set

        fun setPhase(phase: Int) {
            this.phase = phase
        }

        fun reset() {
            phase = -1
        }
    }

    /** 太陽から見た月の離角 [度] (0..359)。月相が固定されていればその月相の角度。 */
    fun phaseAngle(): Int {
        val fixed = debugPhase()
        if (fixed >= 0) {
            // A fixed phase maps back to the angle at the centre of its step, so phase 14 gives
            // 14*360/28 = 180 degrees.
            return fixed * 360 / PHASE_COUNT
        }
        val millis = (time ?: Calendar.getInstance()).timeInMillis
        // floorMod keeps the age between zero and one month even for times before the epoch, so
        // the angle stays in 0..359.
        val age = Math.floorMod(millis - NEW_MOON_EPOCH_MS, SYNODIC_MONTH_MS)
        return (age * 360 / SYNODIC_MONTH_MS).toInt()
    }

    /** 月相 (0..27)。各月相は離角 360/28 度の幅で、その角度を中心とする。 */
    fun currentPhase(): Int {
        val fixed = debugPhase()
        // Adding 180 rounds to the nearest step: 174 degrees gives (4872+180)/360 = 14, the full
        // moon. The % wraps 359 degrees (10232/360 = 28) back to 0, the new moon.
        return if (fixed >= 0) fixed else (phaseAngle() * PHASE_COUNT + 180) / 360 % PHASE_COUNT
    }

    /** 名前のある月相の日はその月相、それ以外は null。 */
    fun phaseInfo(): PhaseInfo? {
        val phase = currentPhase()
        return PhaseInfo.values().firstOrNull { it.phase == phase }
    }

    /** 名前のある月相の日はその名前とアイコン、それ以外は null。 */
    fun resolve(): IconInfo? = phaseInfo()?.let { IconInfo(it.nameResId(), it.image) }

    /** 月齢に依存するスペシャルアイコン (名前のある月相の日のみ)。無ければ null。 */
    fun resolveSpecialIcon(): IconInfo? = resolve()

    companion object {
        private const val PHASE_COUNT = 28

        /** 朔望月 29.530589 日 [ms] */
        private const val SYNODIC_MONTH_MS = 2551442877L

        /** 基準の新月 2000-01-06 18:14 UTC [ms] */
        private const val NEW_MOON_EPOCH_MS = 947182440000L

        @JvmField
        val moonPhase = DebugPhase()

        @JvmStatic
        fun debugPhase(): Int = moonPhase.phase

        @JvmStatic
        fun setDebugPhase(phase: Int) {
            moonPhase.setPhase(phase)
        }

        @JvmStatic
        fun clearDebugPhase() {
            moonPhase.reset()
        }
    }
}
