/*
 * Base for the creators that turn a trigger into an ordered list of SpeechItem units to be spoken
 * and shown as cards. Each unit comes from buildSpeakUnit, which checks the exclusion list and the
 * scenario manager, resets the speak planner for the key, loads the scenario, and sets the card
 * type from the key. createCategorySpeakList pairs a topic with its Emo companion.
 * createFilteredSpeakList walks the planner's priority topics until one yields units, then puts a
 * DateTime unit in front and may append a message named by the planner. Subclasses supply
 * createSpeakList and getTriggerKeys, and can replace getPriorityCategories or isExclusive.
 */
package app.scenario.speak;

import android.content.Context;

import config.ExcludedSpeakKeys;
import app.device.LockScreenState;
import app.talbevo.Json;
import app.speech.ScenarioResult;
import app.util.DebugLog;
import greeting.GreetingModule;
import jp.co.welrirel.android.systemwrapper.FlipCover;
import settings.AppPreferences;
import lanlaro.LanlaRo;
import speech.SpeechItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;

/**
 * 発話を作成するメソッドを提供.
 */
public abstract class AbstractSpeakListCreator {

    /** ロガーのプリフィックス. */
    private static final String LOG_TAG = "AbstractSpeakListCreator";

    /**
     * 発話抑制対象項目.
     */
    private static final List<String> excludedSpeaks = Arrays.asList(ExcludedSpeakKeys.keys);

    /**
     * オプショナル話題.
     * エモ発話が無い場合は話題として出力しない
     */
    private final List<String> optionalTopics = Arrays.asList(new String[] {
            "UpdateInfo", "SolarTerm", "SpecialDay", "PrefVisit", "NewsSummary"
    });

    /**
     * シナリオマネージャー.
     */
    protected IScenarioManager scenarioManager;

    /**
     * スピークプランナー.
     */
    protected SpeakPlannerAdapter speakPlanner;

    // メインコンテキスト.
    private Context context;

    /**
     * 必須ではない発話に対するフラグ.
     */
    private boolean skipNonEssential;

    /**
     * 抑制カテゴリスト.
     */
    private List<String> suppressedCategories;

    /**
     * Constructor.
     *
     * @param scenarioManager 作成対象となるシナリオマネージャー.
     * @param speakPlanner    スピークプランナー.
     */
    public AbstractSpeakListCreator(IScenarioManager scenarioManager, SpeakPlannerAdapter speakPlanner) {
        this.scenarioManager = scenarioManager;
        this.speakPlanner = speakPlanner;
    }

    /**
     * 再生する発話を作成.
     *
     * @param category 発話を作成するトリガーのキー.
     * @return 発話リスト.
     */
    public abstract List<SpeechItem> createSpeakList(String category);

    /**
     * スピークユニットの生成.
     *
     * @param key シナリオ名.
     */
    SpeechItem createSpeakUnit(String key) {
        // The key itself becomes the card title, so an info card for key StartCharge is titled
        // StartCharge.
        return buildSpeakUnit(key, key);
    }

    /**
     * スピークユニットを生成.
     *
     * @param key       シナリオ名.
     * @param cardTitle カードに表示するタイトル.
     */
    SpeechItem buildSpeakUnit(String key, String cardTitle) {

        // スピークプランナーに値を設定前に発話抑制決定事項に登録されているか判定
        if (excludedSpeaks.contains(key)) {
            // Excluded keys are rejected before resetPlanner runs, so the planner is not touched
            // for them.
            return null;
        }
        // シナリオが無い場合はスルー
        if (!scenarioManager.listScenarios().contains(key)) {
            // Only names returned by listScenarios can be loaded; any other key gives null without
            // touching the planner.
            return null;
        }

        // 一度初期化
        speakPlanner.resetPlanner(key);

        // シナリオをロードする
        ScenarioResult psr = scenarioManager.loadScenarioAt(key, -1, LanlaRo.SPEAK_INCLUDE);
        // By this point resetPlanner has already run for the key, even when no scenario result
        // comes back.
        if (psr == null) {
            return null;
        }

        String itemLabel = psr.getLabel();
        // An item is made when a command (voice platform) or a non-empty label (scenario XML)
        // exists.
        if (psr.getCommand() != null || itemLabel != null && !itemLabel.equals("")) {
            SpeechItem item;
            // 発話項目の作成
            item = new SpeechItem(key, itemLabel, psr.getPath(), psr.getCategory(), psr.getFolder(), psr.getWeight(),
                    psr.getPriority(), psr.getText());
            // VoiceTypeを入れる
            Json voiceType = psr.getCommand();
            if (voiceType != null) {
                item.setVoiceType(voiceType);
            }

            // 表示ラベル取得
            String label = psr.getContent();

            // エモカードの場合.
            if (key.endsWith("Emo")) {
                // ラベルが設定されているならコメントカードを表示.
                if (label != null) {
                    // Keys ending in Emo take the scenario content as a comment card, using the
                    // scenario delay as the timestamp. For example, StartChargeEmo with content
                    // becomes a Comment card; without content it is still returned but shows no
                    // card.
                    item.setCardType(SpeechItem.CardType.Comment);
                    item.setTimestamp(psr.getDelay());
                } else {
                    // ラベルが設定されていないなら項目自体を表示しない.
                    item.setCardType(SpeechItem.CardType.None);
                }
            } else {
                // インフォカード表示用のタイトルを設定.
                item.setCardType(SpeechItem.CardType.InfoCard);
                // Non-Emo units always get an info card titled with cardTitle, even when the
                // content label is null.
                item.setTitle(cardTitle);
            }

            // mind由来かどうかと選択IDを付けておく.
            String source = psr.getSource();
            // The flag is true only when the source is exactly mind; a null source gives false.
            item.setLabel(label, source != null && source.equals("mind"));
            // The scenario result id is kept as a string extra under SelectionId so later steps
            // can tell which entry was chosen.
            item.putExtra("SelectionId", String.valueOf(psr.getId()));
            return item;
        }
        return null;
    }

    /**
     * 連結用のエモカードとセットでスピークカードを作成.
     *
     * @param category 発話を作成する対象のカテゴリ.
     * @return スピークユニット.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    List<SpeechItem> createCategorySpeakList(String category) {
        // Builds the topic unit and its Emo companion, for example SolarTerm and SolarTermEmo, and
        // returns them in that order.
        List<SpeechItem> speakList = new ArrayList<>();
        // スピークユニットを作成する.
        SpeechItem item = createSpeakUnit(category);
        SpeechItem emoItem = createSpeakUnit(category + "Emo");

        if (item != null) {
            speakList.add(item);
        }
        if (emoItem != null) {
            // The Emo unit is titled with the bare category, and the category tag is set only when
            // the main unit exists, linking the two cards.
            emoItem.setTitle(category);
            if (item != null) {
                // 通常発話が出ていたらタグ情報を付加
                emoItem.setTag(category);
            }
            speakList.add(emoItem);
        }

        // Null is returned whenever the main unit is missing, even if an Emo unit was built, and
        // also for an optional topic that lacks its Emo unit. For example, SolarTerm with only its
        // main unit fails, while StartCharge with only its main unit returns a one-item list. Each
        // failure reports -1 to setOutputError for the category.
        if (item == null || speakList.size() <= 0 ||
                optionalTopics.contains(category) && emoItem == null) {
            // 出力できる発話が無いのでスピークプランナーに出力エラーを通知する
            speakPlanner.setOutputError(category, -1);
            return null;
        } else {
            return speakList;
        }
    }

    /**
     * 有効な話題を最上位から順に取り出す.
     *
     * @return スピーク項目のリスト.
     */
    List<SpeechItem> createDefaultSpeakList() {
        // A null filter accepts every priority topic.
        return createFilteredSpeakList(null);
    }

    /**
     * スピーク項目のリストをフィルタリングしながら取り出す.
     *
     * @param filter フィルタ条件.
     * @return シナリオスピークのリスト.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    List<SpeechItem> createFilteredSpeakList(SpeakFilter filter) {
        // 優先順の話題を取得
        List<String> prioritySpeaks = getPriorityCategories();

        // With no topics the method returns before any planner output error is reported.
        if (prioritySpeaks == null || prioritySpeaks.isEmpty()) {
            return null;
        }

        // 通常時の挨拶であれば、スピーク項目は最上位に移動
        if (prioritySpeaks.contains("Greeting") && AppPreferences.getInstance().getInt("GreetingDataKey")
                != GreetingModule.GreetingType.BeforeSleep.getValue()) {
            // Moving the entry needs a list that supports remove and add. Greeting moves to the
            // front for every stored greeting type except BeforeSleep; for BeforeSleep it keeps
            // its planner position.
            prioritySpeaks.remove("Greeting");
            // 挨拶をリストの先頭に追加
            prioritySpeaks.add(0, "Greeting");
        }

        // Holds the last tried result, so the checks after the loop see the winning list, or null
        // or empty when every topic failed.
        List<SpeechItem> speakItemList = null;

        for (String category : prioritySpeaks) {
            // フィルタ条件を満たすか判定
            if (filter != null && !filter.accept(category)) {
                DebugLog.debugLog(LOG_TAG, "skip because filter:" + category);
                continue;
            }

            // Greeting, CareList and StoreDemoStart hand off to their own creators and return as
            // soon as those yield units, so the DateTime and planner message steps below are not
            // applied to their lists.
            if ("Greeting".equals(category)) {
                // 通常の挨拶を探す
                GreetingSpeakPlanner creator = new GreetingSpeakPlanner(scenarioManager, speakPlanner);
                // The greeting creator gets this object's context, which has to be set through
                // setContext beforehand.
                creator.setContext(getContext());
                speakItemList = creator.createSpeakList("");
                if (speakItemList == null || speakItemList.size() <= 0) {
                    continue;
                }

                // 挨拶探索結果を返却
                return speakItemList;
            }

            // リスト項目の場合は別のクリエータで処理
            if ("CareList".equals(category)) {
                speakItemList = new CareListSpeakListCreator(scenarioManager, speakPlanner).createSpeakList("");

                if (speakItemList == null || speakItemList.size() <= 0) {
                    continue;
                }

                // トピック選択結果を返却
                return speakItemList;
            }

            // 店頭デモ登録の場合
            if ("StoreDemoStart".equals(category)) {
                // 店頭デモの発話を作成
                speakItemList = new StoreDemoSpeakListCreator(scenarioManager, speakPlanner).createSpeakList("");

                if (speakItemList == null || speakItemList.size() <= 0) {
                    continue;
                }

                // トピック選択結果を返却
                return speakItemList;
            }

            // ニュースは2通りあるので振り分け.
            if ("AlleLiaNews".equals(category)) {
                // AlleLiaNews becomes NewsSpeak only when flip type and lock screen type are
                // both 1.
                if (FlipCover.getFlipType() == 1 &&
                        LockScreenState.getLockScreenType(context) == 1) {
                    // 条件を満たす場合は通常ニュース.
                    category = "NewsSpeak";
                }
            }

            // category may now read NewsSpeak. The first topic whose pair yields units ends the
            // loop, and each topic that failed has already reported -1 to the planner.
            speakItemList = createCategorySpeakList(category);
            if (speakItemList == null || speakItemList.isEmpty()) {
                continue;
            }
            break;
        }

        // スピーク項目がnullまたは項目が無いならnullを返す.
        if (speakItemList == null || speakItemList.isEmpty()) {
            return null;
        }

        // スピーク項目を取り出す.
        SpeechItem firstSpeakItem = speakItemList.get(0);

        // 日付スピーク項目を使う.
        SpeechItem dateTimeItem = createSpeakUnit("DateTime");
        // The DateTime unit takes over the chosen topic's card and copies its card type. For a
        // Comment card it copies the label; for an InfoCard it copies the title, plus the label
        // when the title starts with Greeting. It is inserted at the front and the original first
        // unit is then shown without a card. If DateTime cannot be built, the list is left as it
        // is.
        if (dateTimeItem != null && firstSpeakItem != null) {
            // カードタイプの設定は最優先の話題に合わせる.
            SpeechItem.CardType cardType = firstSpeakItem.getCardType();
            dateTimeItem.setCardType(cardType);
            dateTimeItem.setTimestamp(0);
            if (cardType == SpeechItem.CardType.Comment) {
                dateTimeItem.setLabel(firstSpeakItem.getLabel(), firstSpeakItem.isFlagged());
            } else if (cardType == SpeechItem.CardType.InfoCard) {
                if (firstSpeakItem.getTitle().startsWith("Greeting")) {
                    // 日時スピーク項目に挨拶メッセージを載せる.
                    dateTimeItem.setLabel(firstSpeakItem.getLabel(), firstSpeakItem.isFlagged());
                }
                dateTimeItem.setTitle(firstSpeakItem.getTitle());
            }
            speakItemList.add(0, dateTimeItem);

            // スピーク項目の先頭アイテムはカード表示を行わないように変更する.
            firstSpeakItem.setCardType(SpeechItem.CardType.None);
        }

        // プランナーから追加メッセージのシナリオ名を取得する
        if (firstSpeakItem != null) {
            // The planner can name one extra scenario for the first unit's key; it is appended at
            // the end only if it builds into a unit.
            String msg = speakPlanner.getPlannerMessage(firstSpeakItem.getItemKey());
            if (msg != null) {
                SpeechItem item = createSpeakUnit(msg);
                if (item != null) {
                    speakItemList.add(item);
                }
            }
        }

        return speakItemList;
    }

    protected SpeakPlannerAdapter getSpeakPlanner() {
        return speakPlanner;
    }

    /**
     * スピーク項目のフィルタリング用インターフェース.
     */
    interface SpeakFilter {
        /**
         * Returning false skips the topic before any creator or scenario is tried for it.
         */
        boolean accept(String speakCategory);
    }

    protected Context getContext() {
        return context;
    }

    /**
     * トリガー名を取得.
     *
     * @return トリガー名の文字配列.
     */
    public abstract String[] getTriggerKeys();

    /**
     * 優先順の話題名リストを取得.
     *
     * @return 話題名のリスト.
     */
    List<String> getPriorityCategories() {
        // Every listed scenario is passed to suppress before getVisibleNames is read and to
        // unsuppress right after, so the visible names are taken while that whole set is
        // registered.
        List<String> scenarios = scenarioManager.listScenarios();

        registerCategories(scenarios);

        List<String> categories = speakPlanner.getVisibleNames();

        unregisterCategories(scenarios);

        // Removal goes through the iterator, so the list from getVisibleNames must support
        // removal. A null or empty suppressedCategories removes nothing.
        for (Iterator<String> iterator = categories.iterator(); iterator.hasNext(); ) {
            String category = iterator.next();
            DebugLog.debugLog(LOG_TAG, "getPriorityOrderCategories() : " + category);
            if (suppressedCategories != null && !suppressedCategories.isEmpty()
                    && suppressedCategories.contains(category)) {
                iterator.remove();
                DebugLog.debugLog(LOG_TAG, "remove : " + category);
            }
        }

        return categories;
    }

    /**
     * 排他実行フラグ.
     *
     * @return 排他実行の場合はtrue.
     */
    public boolean isExclusive() {
        // The base answers false; subclasses that must run alone override this to return true.
        return false;
    }

    /**
     * 必須ではない発話かどうかを取得する.
     *
     * @return trueの場合は必須ではない発話を含めないことを表す.
     */
    protected boolean isSkipNonEssential() {
        // ActiveTriggerSpeakListCreator reads this to decide whether its morning greeting rule
        // applies.
        return skipNonEssential;
    }

    /*
     * 抑制カテゴリの登録.
     *
     * @param scenarios カテゴリ.
     */
    protected void registerCategories(List<String> scenarios) {

        for (String category : scenarios) {
            try {
                // An IllegalArgumentException for one name is logged, and the loop goes on with
                // the rest.
                speakPlanner.suppress(category);
            } catch (IllegalArgumentException e) {
                DebugLog.logError(LOG_TAG, "Register:Unexpected category:" + category);
            }
        }
    }

    public void setContext(Context context) {
        // createFilteredSpeakList reads this context in the Greeting branch and in the AlleLiaNews
        // check, so it has to be set before those run.
        this.context = context;
    }

    /**
     * 必須ではない発話を取得するかどうかを設定する.
     *
     * @param skip trueの場合は必須ではない発話を含めないことを表す.
     */
    public void setSkipNonEssential(boolean skip) {
        this.skipNonEssential = skip;
    }

    /*
     * 抑制カテゴリの除去.
     *
     * @param scenarios カテゴリ.
     */
    protected void unregisterCategories(List<String> scenarios) {

        for (String category : scenarios) {
            try {
                // Mirrors registerCategories name for name, logging and skipping any name that
                // throws IllegalArgumentException.
                speakPlanner.unsuppress(category);
            } catch (IllegalArgumentException e) {
                DebugLog.logError(LOG_TAG, "Unregister:Unexpected category:" + category);
            }
        }
    }
}
