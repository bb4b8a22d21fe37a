/*
 * Turns a JSON description into RemoteViews, or pulls its url out. Both public methods decode the
 * same LayoutX structure with one lenient Json instance. createViews dispatches on the layout
 * value to a RemoteViewsProvider factory, while parseUrl reads only url. Decoding failures are
 * logged and give null.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.special

import android.content.Context
import android.widget.RemoteViews
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import app.format.RemoteViewsProvider
import app.util.DebugLog.debugLog
import app.util.DebugLog.logError

/**
 * JSONでxiあるいはxnの形式で指定されたRemoteViewsを提供するProvider
 */
class SpecialDayGadgetXn(private val context: Context) {
    /**
     * Extra JSON keys are ignored rather than failing the decode. Missing TextX fields fall back
     * to empty strings, but layout and text must be present.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * JSONに記載されたxiまたはxnのデータをもとに、 remoteViewsを生成して返す
     *
     * @param jsn JSON形式の文字列
     * @return 成功した場合はnonnullのRemoteViews, 失敗した場合はnull
     */
    fun createViews(jsn: String): RemoteViews? {
        // On a SerializationException the failure is logged at debug level and null is returned,
        // whereas parseUrl logs its failures as errors.
        return try {
            json.decodeFromString<LayoutX>(jsn)
                .createViews(context)
        } catch (e: SerializationException) {
            debugLog(TAG, "failed to decode JSON: $e")
            debugLog(TAG, "end of exception")
            null
        }
    }

    /**
     * JSONに記載されたxiまたはxnのデータからURLを取り出して返す
     *
     * @param json JSON形式の文字列
     * @return 成功した場合はnonnullのURL, エントリがない場合やJSONのデコードに失敗した場合はnull
     */
    fun parseUrl(json: String): String? {
        return try {
            // url defaults to null, so valid JSON without a url entry also returns null.
            this.json.decodeFromString<LayoutX>(json).url
        } catch (e: SerializationException) {
            logError(TAG, "failed to decode JSON: $e")
            null
        }
    }

    /**
     * Every field defaults to "", so any field may be omitted. For example,
     * {"layout":"x5","text":{"text1_1":"Hi"}} reaches createImage with "Hi".
     */
    @Serializable
    private data class TextX(
        val text1: String = "",
        val text1_1: String = "",
        val text1_2: String = "",
        val text1_3: String = "",
        val text2: String = "",
        val text2_1: String = "",
        val text2_2: String = "",
        val text3_1: String = "",
        val text3_2: String = "",
    )

    /**
     * The JSON layout value must match a constant name exactly, such as "x12". Any other value
     * fails decoding, so both public methods return null.
     */
    private enum class LayoutEnum {
        x1, x3, x4, x5, x6, x12
    }

    @Serializable
    private class LayoutX(
        val layout: LayoutEnum,
        val text: TextX,
        val url: String? = null,
    ) {
        /**
         * Each branch reads only its own subset of TextX fields; for example, x3 uses text1,
         * text2_1 and text2_2. Image arguments are null and the final flag is false in every
         * branch.
         */
        fun createViews(cx: Context): RemoteViews {
            return when (layout) {
                LayoutEnum.x1 -> RemoteViewsProvider.createCenteredViews(
                    cx, text.text1_1, text.text1_2, null,
                    text.text2, text.text3_1, text.text3_2, false
                )

                LayoutEnum.x3 -> RemoteViewsProvider.createImageOnlyCentered(
                    cx, null, text.text1, text.text2_1, text.text2_2, false
                )

                LayoutEnum.x4 -> RemoteViewsProvider.createTitledCentered(
                    cx, null, text.text1_1, text.text1_2, text.text1_3,
                    text.text2, false
                )

                LayoutEnum.x5 -> RemoteViewsProvider.createImage(
                    cx, null, text.text1_1,
                    false
                )

                LayoutEnum.x6 -> RemoteViewsProvider.createDoubleCentered(
                    cx, text.text1_1, text.text1_2, null,
                    text.text2, text.text3_1, null, text.text3_2, false
                )

                LayoutEnum.x12 -> RemoteViewsProvider.createAdaptiveCentered(
                    cx, text.text1_1, text.text1_2, null,
                    text.text2, text.text3_1, text.text3_2, false
                )
            }
        }
    }

    companion object {
        private const val TAG = "SpecialDayGadgetXn"
    }
}
