/*
 * Keeps a map from topic name to DeviceService and forwards each operation to the service chosen
 * by selectTopic. Until a registered topic has been selected, engine is null. In that state the
 * void methods do nothing, the boolean methods return false and the enum methods return null.
 * Services must be added with addEngine before selectTopic can pick them. Several method names
 * differ from the service method they call; for example, stopTopic calls setSource and setKeyword
 * calls remove.
 */
package app.speech2;

import java.util.HashMap;
import java.util.Map;

/**
 * トピックごとのDeviceServiceを保持し、選択中のサービスへ呼び出しを転送する薄いラッパ。
 */
public class TopicSpeechController {

    /**
     * 停止の結果。
     */
    public static enum StopResult {
        STOP_SUCCESSFULLY,
        ALREADY_STOPED
    };

    /**
     * 開始の結果。
     */
    public static enum StartResult {
        START_SUCCESSFULLY,
        ERROR
    };

    /**
     * トピックの検索結果。
     */
    public static enum TopicResult {
        FOUND,
        NO_TOPIC
    };

    /**
     * A raw Map keyed by topic name; values are cast to DeviceService on lookup. Adding a
     * duplicate topic replaces the earlier service in the map but not an engine that is already
     * selected.
     */
    private Map engines;
    /**
     * Starts empty, so selectTopic("") returns at once even if "" was registered.
     */
    private String currentTopic;
    private DeviceService engine = null;

    public TopicSpeechController() {
        this.currentTopic = "";
        this.engines = new HashMap();
    }

    /**
     * サービスの追加。
     * @param topic トピック名。
     * @param service トピックに対応するサービス。
     */
    public void addEngine(String topic, DeviceService service) {
        this.engines.put(topic, service);
    }

    /**
     * 指定のトピックがサポートされているか確認する。
     * @param topic
     *          サポート確認するトピック名。
     * @param _this
     *          サポート確認の第二引数。
     *
     * @return サポートされている場合は、true。
     */
    public boolean matchesTopic(String topic, String _this) {
        return this.engine != null && this.engine.isSupported(topic, _this);
    }

    /**
     * トピック名の選択。登録されていないトピックは無視する。
     * @param topic トピック名。
     */
    public void selectTopic(String topic) {
        // Reselecting the current topic is a no-op, so re-adding that topic with a new service has
        // no effect on engine.
        if (this.currentTopic.equals(topic)) { return; }

        DeviceService de = (DeviceService) this.engines.get(topic);
        // An unknown topic leaves both currentTopic and engine unchanged, so the previous service
        // keeps receiving calls.
        if (de != null) {
            this.currentTopic = topic;
            this.engine = de;
        }
    }

    public TopicResult startTopic(String pluginName, String topicId, boolean exactly) {
        // Returns null, not NO_TOPIC, when no service is selected, so callers must handle null.
        return (this.engine != null) ? this.engine.getResult(pluginName, topicId, exactly) : null;
    }

    /**
     * setSourceメソッドの転送。
     * @param arg 引数。
     */
    public void stopTopic(String arg) {
        if (this.engine != null) this.engine.setSource(arg);
    }

    /**
     * サービスのデバイスリスナーのセット。
     *
     * @param ls リスナ。
     */
    public void setListener(DeviceService.DeviceListener ls) {
        if (this.engine != null) this.engine.setListener(ls);
    }

    /**
     * 初期化メソッドの転送。
     */
    public void reset() {
        if (this.engine != null) this.engine.initialize();
    }

    /**
     * 削除メソッドの転送。
     * @param arg 引数。
     */
    public void setKeyword(String arg) {
        if (this.engine != null)
            this.engine.remove(arg);
    }

   /**
    * キャンセルメソッドの転送。
    * @param arg 引数。
    *
    */
    public void setInput(String arg) {
        if (this.engine != null)
            this.engine.cancel(arg);
    }

    /**
     * モード設定メソッドの転送。
     * @param arg 引数。
     */
    public void setLevel(int arg) {
        if (this.engine != null) this.engine.setMode(arg);
    }

    /**
     * リクエストメソッドの転送。
     *
     * @param arg　汎用引数。
     */
    public boolean startRecognition(String arg, String fmt,
                                    String locale, String topic,
                                    int level, int speaker,
                                    String arg6) {
        // Passes all seven arguments through in the same order.
        return this.engine != null ? this.engine.sendRequest(arg, fmt, locale, topic, level, speaker, arg6) : false;
    }
    /**
     * getSettingメソッドの転送。
     *
     * @param arg 引数。
     */
    public StartResult startSession(String arg, String fmt,
                                    boolean locale,
                                    boolean res) {
        return this.engine != null ? this.engine.getSetting(arg, fmt, locale, res) : null;
    }

    /**
     * 有効・無効設定メソッドの転送。
     * @param arg 汎用引数。
     */
    public void setEnabled(boolean arg) {
        if (this.engine != null) this.engine.setEnabled(arg);
    }

    /**
     * ストップメソッドの転送。
     */
    public void stop() {
        if (this.engine != null) this.engine.stop();
    }

    /**
     * 問い合わせメソッドの転送。
     * @param arg　引数。
     *
     * @return ステータス情報。
     */
    public StopResult queryTopic(String arg) {
        // Returns null rather than a StopResult when no service is selected.
        return this.engine != null ? this.engine.getStatus(arg) : null;
    }
}
