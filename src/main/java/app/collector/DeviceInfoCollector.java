/*
 * Registers fourteen device flags and numbers with the base collector. loadVariable then answers
 * each request by asking a platform or helper API and writing the value under the requested name.
 * Boolean answers go through putBoolean and numeric ones through putNumber. A name that matches no
 * branch writes nothing. The two model checks read their candidate model strings from opts, while
 * the generation number combines the voice-device check, the speech-support check and the edition
 * version.
 */
package app.collector;

import android.content.Context;
import android.os.Build;

import app.settings.PreferenceStore;
import audio.AudioModeChecker;
import app.device.AudioUtility;
import app.device.VoiceUtility;
import app.memo.VoiceCommandParser;
import app.vellanix.VellaNixFacade;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

/**
 * 端末情報を集めます。
 * 取得するデータは以下となります。
 * <ul>
 *   <li>hasVellaNix : センサーハブがあるか</li>
 *   <li>isLite : システムのエディションが Lite か</li>
 *   <li>isNfp : システムのエディションが NFP か</li>
 *   <li>JudgeModel : 搭載モデルがパラメーターと一致するか</li>
 *   <li>JudgeModelExcept : 搭載モデルがパラメータ以外か</li>
 *   <li>kikipaEnable : キキパが使えるか</li>
 *   <li>emoparMemoEnable : キキパメモ機能が使えるか</li>
 *   <li>isStoreDemo : 店頭デモか否かを取得</li>
 * </ul>
 *
 */
public class DeviceInfoCollector extends AbstractDataCollector {
    /**
     * Held from construction and handed to each helper lookup in loadVariable and
     * getEmopaGeneration.
     */
    private Context context;

    /**
     * Every addVariable call declares a name and type that loadVariable later fills, so each name
     * here needs a matching branch there to ever receive a value.
     */
    public DeviceInfoCollector(final Context context) {
        this.context = context;
        addVariable(ValueType.Boolean, "hasVellaNix");
        addVariable(ValueType.Boolean, "isLite");
        addVariable(ValueType.Boolean, "isNfp");
        addVariable(ValueType.Boolean, "JudgeModel");
        addVariable(ValueType.Boolean, "JudgeModelExcept");
        addVariable(ValueType.Boolean, "kikipaEnable");
        addVariable(ValueType.Boolean, "emoparMemoEnable");
        addVariable(ValueType.Boolean, "isMannerMode");
        addVariable(ValueType.Boolean, "isPartialON");
        addVariable(ValueType.Boolean, "isStoreDemo");
        addVariable(ValueType.Number,  "preinEmopaGeneration");
        addVariable(ValueType.Number,  "displayId");
        addVariable(ValueType.Number,  "buildTime");
        addVariable(ValueType.Number,  "securityPatchDate");
    }

    /**
     * EMOPARが第何世代かを返す<br>
     * @return 音声デバイスが無ければ1、音声サービスが使えなければ2、それ以外は2＋エディションのバージョン
     */
    private float getEmopaGeneration() {
        // Stays 1 when there is no voice device. With a voice device it becomes 2, or 2 plus the
        // edition version when speech is supported, so an edition version of 3 gives 5.0.
        float generation = 1.0f;
        final boolean hasVoiceDevice = VoiceUtility.hasVoiceDevice(context);
        if(hasVoiceDevice == true) {
            final boolean isSpeechServiceAvailable = VoiceCommandParser.isSpeechSupported(context);
            if(isSpeechServiceAvailable == true) {
                generation = 2.0f + EditionUtility.getVersion();
            } else {
                generation = 2.0f;
            }
        }
        return generation;
    }

    /**
     * True when Build.MODEL equals any entry in opts, stopping at the first hit. An empty opts
     * gives false, and a null entry never matches because equals is called on Build.MODEL.
     */
    private boolean matchesModel(final String[] opts) {
        boolean match = false;
        for (final String model : opts) {
            if (Build.MODEL.equals(model)) {
                match = true;
                break;
            }
        }
        return match;
    }

    /**
     * Compares each literal with pluginId through equals on the literal, so a null pluginId falls
     * through every branch without writing a value.
     */
    @Override
    void loadVariable(final String pluginId, final String... opts) {
        if ("hasVellaNix".equals(pluginId)) {
            final boolean hasVellaNix = VellaNixFacade.isVellaNixAvailable(context);
            putBoolean(pluginId, hasVellaNix, opts);
        } else if ("isLite".equals(pluginId)) {
            final boolean isLite = EditionUtility.isLiteEdition(context);
            putBoolean(pluginId, isLite, opts);
        } else if ("isNfp".equals(pluginId)) {
            final boolean isNfp = EditionUtility.isNfpEdition(context);
            putBoolean(pluginId, isNfp, opts);
        } else if ("kikipaEnable".equals(pluginId)) {
            final boolean kikipaEnable = VoiceUtility.hasVoiceDevice(context);
            putBoolean(pluginId, kikipaEnable, opts);
        } else if ("emoparMemoEnable".equals(pluginId)) {
            final boolean emoparMemoEnable = VoiceCommandParser.isSpeechAvailable(context);
            putBoolean(pluginId, emoparMemoEnable, opts);
        } else if ("JudgeModel".equals(pluginId)) {
            // Here opts holds the model names to compare against: opts {"A","B"} with Build.MODEL
            // "B" stores true.
            final boolean isModel = matchesModel(opts);
            putBoolean(pluginId, isModel, opts);
        } else if ("JudgeModelExcept".equals(pluginId)) {
            // The inverse of JudgeModel over the same list, so an empty opts yields true.
            final boolean isModel = matchesModel(opts);
            putBoolean(pluginId, !isModel, opts);
        } else if ("isMannerMode".equals(pluginId)) {
            final boolean isMannerMode = AudioUtility.isSilentMode(context);
            putBoolean(pluginId, isMannerMode);
        } else if ("isPartialON".equals(pluginId)) {
        	final boolean isPartialON = new PreferenceStore(context).isEmoparAvailable();
        	putBoolean(pluginId, isPartialON);
        } else if ("isStoreDemo".equals(pluginId)) {
        	final boolean isStoreDemo = AudioModeChecker.isStoreDemo(context);
        	putBoolean(pluginId, isStoreDemo);
        } else if ("preinEmopaGeneration".equals(pluginId)) {
        	final float generation = getEmopaGeneration();
        	putNumber(pluginId, generation);
        } else if ("displayId".equals(pluginId)) {
            putNumber(pluginId, EditionUtility.getDisplayId());
        } else if ("buildTime".equals(pluginId)) {
            // Build.TIME is a long in epoch milliseconds, narrowed to float for putNumber, which
            // keeps only about seven significant digits.
            putNumber(pluginId, (float) Build.TIME);
        } else if ("securityPatchDate".equals(pluginId)) {
            putNumber(pluginId, EditionUtility.getSecurityPatchTime());
        }
    }

}
