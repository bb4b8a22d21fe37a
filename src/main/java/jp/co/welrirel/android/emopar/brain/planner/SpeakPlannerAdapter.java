/*
 * Translates planner names into category names, then passes those names to the
 * PlannerManagerAdapter base class. mapToSpeakCategory folds the drop and shake talks into
 * Comment, the charge events into BatteryCharge, SearchRepeat into VoiceSearch, and greeting and
 * care-list names into their group, and it strips a Supplement suffix. The forwarding methods map
 * a name first and skip a null result. A list filled by suppress and emptied by unsuppress,
 * together with Greeting and CareList, decides which entries of the base priority map the
 * visibility queries report. Readiness checks look planners up in the PlannerManager and treat
 * pedometer and weather planners specially.
 */
package jp.co.welrirel.android.emopar.brain.planner;

import app.model.AbstractSpeechAgent;
import app.model.DialogueEvent;
import app.model.OutputType;
import app.model.PlannerManager;
import app.model.PlannerManagerAdapter;
import app.model.SpeechPriority;
import app.model.TextHolder;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.android.emopar.brain.planner.carelist.CareListPlanner;
import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithSotopar;
import jp.co.welrirel.android.emopar.planner.greeting.GreetingPlanner;
import jp.co.welrirel.android.emopar.planner.pedometer.PedometerPlanner;
import jp.co.welrirel.android.emopar.planner.weather.WeatherPlanner;

/**
 * 発声プランナーのモードを処理するためのアダプタークラス.
 */
public class SpeakPlannerAdapter extends PlannerManagerAdapter {

    /**
     * 雑談のプランナーのリスト(コメント).
     */
    private static final List dropShakeTalks = Arrays.asList("DropTalk", "ShakeTalk");

    /**
     * 雑談のプランナーのリスト.
     */
    private static final List commentTalks = Arrays.asList("DropTalk", "ShakeTalk");

    /**
     * バッテリー充電のプランナーのリスト.
     */
    private static final List batteryChargeEvents = Arrays.asList("StartCharge", "EndCharge");

    /**
     * モード別に登録されたプランナーのリスト.
     */
    private List suppressedPlanners = new ArrayList();

    /**
     * コンストラクタ.
     *
     * @param context   コンテキスト
     * @param pManager 発声プランナー管理者
     */
    public SpeakPlannerAdapter(Context context, PlannerManager pManager) {
        super(context, pManager, false);
    }

    /**
     * プランナーの名称をモードに変換する.
     *
     * @param name プランナーの名称
     * @return モード
     */
    public static String mapToSpeakCategory(String name) {

        // 雑談.
        if (commentTalks.contains(name)) {
            // Branches are tested in order and the first match wins, so a name in the comment list
            // is never checked against the greeting or care-list sets. Traced: "ShakeTalk" becomes
            // "Comment" and "EndCharge" becomes "BatteryCharge"; a name matching no branch is
            // returned unchanged.
            name = "Comment";

            // バッテリー充電のプランナー
        } else if (batteryChargeEvents.contains(name)) {
            name = "BatteryCharge";

            // サプリメント会話 Supplement
        } else if (name != null && name.endsWith("Supplement")) {
            // replace removes every occurrence, not only the suffix: "FooSupplement" becomes
            // "Foo". The result is returned without the greeting or care-list checks that follow.
            name = name.replace("Supplement", "");

            // 音声入力エラー(リトライ)会話は音声検索のカテゴリに入れる.
        } else if ("SearchRepeat".equals(name)) {
            name = "VoiceSearch";

            // 挨拶.
        } else if (GreetingPlanner.greetingNames.contains(name)) {
            name = "Greeting";

            // ケアリスト.
        } else if (CareListPlanner.careListKeys.contains(name)) {
            name = "CareList";
        }

        // The result is null only when the input is null, which is why the forwarding methods test
        // for null before calling the base class.
        return name;
    }

    /**
     * プランナーが動いているかチェックする.
     *
     * @return プランナーが動いている：true
     */
    public boolean isAnyPlannerActive() {
        return getManager().hasPending();
    }

    /**
     * ソトパーを伴うプランナーかチェックする.
     *
     * @param name プランナー名
     * @return ソトパーを伴うプランナー：true
     */
    public boolean isSotoparPlanner(String name) {
        AbstractSpeechAgent planner = getManager().findPlanner(name);
        return planner != null && planner instanceof AbstractPlannerWithSotopar;
    }

    /**
     * ユーザーの発話への応答を通知する.
     *
     * @param name スピーカーの名称
     * @param mess メッセージ
     */
    public void onUserSpeakResponse(String name, String mess) {
        // 「Emo」という語尾を剥がす
        if (mess != null && mess.endsWith("Emo")) {
            // Strips the three-character "Emo" suffix before mapping: "WeatherEmo" becomes
            // "Weather", and a message of exactly "Emo" becomes the empty string.
            mess = mess.substring(0, mess.length() - 3);
        }
        mess = mapToSpeakCategory(mess);

        // Unlike the other forwarding methods, a null message is still dispatched, with null
        // categories instead of a one-element list.
        List categories = (mess == null) ? null : Collections.singletonList(mess);
        super.dispatch(DialogueEvent.USER_SPEAK_RESPONSE, name, categories);
    }

    /**
     * トリガーの失敗を通知する.
     *
     * @param name スピーカーの名称
     */
    public void onActiveTriggerFail(String name) {
        name = mapToSpeakCategory(name);
        if (name != null) {
            // The event carries no speaker name; only the mapped category identifies the planner.
            super.dispatch(DialogueEvent.ACTIVE_TRIGGER_FAIL, null, Collections.singletonList(name));
        }
    }

    /**
     * 発声要求を行う。.
     *
     * @param name プランナー名称
     * @param key キー
     */
    public void onDialogueRequest(String name, String key) {

        // Only the key is mapped to a category; the planner name is passed on as given.
        key = mapToSpeakCategory(key);
        if (key != null) {
            super.dispatch(DialogueEvent.DIALOGUE_REQUEST, name, Collections.singletonList(key));
        }
    }

    /**
     * プランナーをリストに登録する.
     *
     * @param name プランナー名
     */
    public void suppress(String name) {
        // Duplicates are never added, so one unsuppress call fully removes a name, since
        // List.remove drops only the first match.
        if (!suppressedPlanners.contains(name)) {
            suppressedPlanners.add(name);
        }
    }

    /**
     * モード別にプランナーが発声したことを通知する.
     *
     * @param name プランナー名
     */
    public void speak(String name) {
        name = mapToSpeakCategory(name);
        if (name != null) {
            super.setOutputted(OutputType.SPEAK, Collections.singletonList(name));
        }
    }

    /**
     * プランナーをリストから外す.
     *
     * @param key プランナー名
     */
    public void unsuppress(String key) {
        if (suppressedPlanners.contains(key)) {
            suppressedPlanners.remove(key);
        }
    }

    /**
     * モード別にプランナーの状態をリセットする。.
     *
     * @param name プランナーの名称
     */
    @Override
    public void resetPlanner(String name) {
        // Resets by category rather than by raw planner name; a null name resets nothing.
        name = mapToSpeakCategory(name);
        if (name != null) {
            super.resetPlanner(name);
        }
    }

    /**
     * モード別に指定されたプランナーに対して出力エラーを登録する。.
     *
     * @param name プランナーの名称
     * @param intent 値
     */
    @Override
    public void setOutputError(String name, int intent) {
        name = mapToSpeakCategory(name);
        if (name != null) {
            super.setOutputError(name, intent);
        }
    }

    /**
     * プランナー名を元にカテゴリーを判定し、優先順位を設定する。.
     *
     * @param holder TextHolder
     * @param keys   プランナーの名称が格納されたリスト
     * @param silent フラグ
     */
    @Override
    public void setSpecialPriority(TextHolder holder, List keys, boolean silent) {
        // カテゴリを格納するリスト
        List categories = new ArrayList();
        // キー名をチェックして、カテゴリに変換する
        for (Object object : keys) {
            // A non-String element in keys makes this cast throw ClassCastException.
            String key = (String) object;

            // 雑談.
            if (dropShakeTalks.contains(key)) {
                // The continue skips adding the raw key, so drop/shake, charge and SearchRepeat
                // keys appear only as their category; two drop/shake keys add "Comment" twice.
                categories.add("Comment");
                continue;

                // バッテリー充電.
            } else if (batteryChargeEvents.contains(key)) {
                categories.add("BatteryCharge");
                continue;

                // 音声入力エラー(リトライ)会話は音声検索のカテゴリに入れる.
            } else if ("SearchRepeat".equals(key)) {
                categories.add("VoiceSearch");
                continue;

                // 挨拶.
            } else if (GreetingPlanner.greetingNames.contains(key)) {
                // Greeting is added at most once, and unlike the cases above the raw key is also
                // added below: a greeting key K yields ["Greeting", K].
                if (!categories.contains("Greeting")) {
                    categories.add("Greeting");
                }
            }

            // This mapping differs from mapToSpeakCategory: it neither strips Supplement nor maps
            // care-list keys, so those keys reach the base class unchanged. Null entries are
            // dropped.
            if (key != null) {
                categories.add(key);
            }
        }

        super.setSpecialPriority(holder, categories, silent);
    }

    /**
     * モード別にプランナーを表示しようとする。.
     *
     * @param owner     対象
     * @param plannerKey プランナーKey
     */
    @Override
    public void showPlanner(TextHolder owner, String plannerKey) {
        plannerKey = mapToSpeakCategory(plannerKey);
        if (plannerKey != null) {
            super.showPlanner(owner, plannerKey);
        }
    }

    /**
     * 可能性のあるプランナーの一覧を取得する.
     *
     * @return 可能性のあるプランナーのリスト
     */
    public List getVisibleNames() {
        List names = new ArrayList();

        // An entry is kept only if its key was registered by suppress or is Greeting or CareList,
        // and its priority is HIGH or MIDDLE; the result follows the map's iteration order, and a
        // null map gives an empty list.
        Map priorities = getPriorities();
        if (priorities != null) {
            for (Iterator it = priorities.entrySet().iterator(); it.hasNext();) {
                // プランナーごとのループ.
                Map.Entry entry = (Map.Entry) it.next();

                // 登録プランナー / 挨拶 / ケアリスト以外は除外.
                if (!suppressedPlanners.contains(entry.getKey())
                        && !"Greeting".equals(entry.getKey())
                        && !"CareList".equals(entry.getKey())) {
                    continue;
                }

                // プランナーの優先順位をチェックする.
                SpeechPriority p = (SpeechPriority) entry.getValue();
                if (p.equals(SpeechPriority.HIGH) || p.equals(SpeechPriority.MIDDLE)) {
                    names.add((String) entry.getKey());
                }
            } // プランナーごとのループ end.
        }

        return names;
    }

    /**
     * 優先順位付きで可能性のあるプランナーの一覧を取得する.
     *
     * @param p 優先順位
     * @return 該当のプランナーリスト
     */
    public List getPlannersWithPriority(SpeechPriority p) {
        List names = new ArrayList();
        Map priorities = getPriorities();

        if (priorities != null) {
            // Uses the same key filter as getVisibleNames, but it matches exactly the given
            // priority instead of HIGH or MIDDLE.
            for (Iterator it = priorities.entrySet().iterator(); it.hasNext();) {
                // プランナーごとのループ.
                Map.Entry entry = (Map.Entry) it.next();

                // 登録プランナー / 挨拶 / ケアリスト以外は除外.
                if (!suppressedPlanners.contains(entry.getKey())
                        && !"Greeting".equals(entry.getKey())
                        && !"CareList".equals(entry.getKey())) {
                    continue;
                }

                // プランナーの優先順位をチェックする.
                if (((SpeechPriority) entry.getValue()).equals(p)) {
                    names.add((String) entry.getKey());
                }
            } // プランナーごとのループ end.
        }

        return names;
    }

    /**
     * プランナーの名称で可視レベルを取得する.
     *
     * @param name プランナーの名称
     * @return 可視レベル
     */
    public int getVisibilityLevel(String name) {
        int result;

        Map priorities = getPriorities();
        // No suppress filter applies here: any key in the priority map reports its level, and an
        // absent name reports 0.
        if (priorities.containsKey(name)) {
            result = ((SpeechPriority) priorities.get(name)).getValue();

        } else {
            // 記録されていなければ 0.
            result = 0;
        }

        return result;
    }

    /**
     * 動いているプランナーのリストを取得する.
     *
     * @return プランナーリスト
     */
    public List getActivePlannerNames() {
        return getManager().getPendingList();
    }

    /**
     * プランナーのメッセージを取得する.
     *
     * @param name プランナー
     * @return プランナーのメッセージ
     */
    public String getPlannerMessage(String name) {
        AbstractSpeechAgent planner = getManager().findPlanner(name);
        String mess = null;
        if (planner != null) {
            // Null is returned both when no planner is found and when its extra is null, so
            // callers cannot tell these cases apart.
            mess = planner.getExtra();
        }

        return mess;
    }

    /**
     * 準備ができているかチェックする.
     *
     * @param name プランナー
     * @return プランナーの状態
     */
    public boolean isPlannerReady(String name) {
        // Passing false means an INVISIBLE planner can still count as ready.
        return checkPlannerReady(name, false);
    }

    /**
     * 準備ができているかチェックする.
     *
     * @param name プランナー
     * @param isVisible INVISIBLE のプランナーを除外する場合 true
     * @return プランナーの状態
     */
    public boolean checkPlannerReady(String name, boolean isVisible) {
        AbstractSpeechAgent planner = getManager().findPlanner(name);
        // Order matters: a pedometer planner returns its tracking state even when isVisible is
        // true and it is INVISIBLE, while an INVISIBLE weather planner is excluded before isActive
        // is consulted.
        if (planner == null) {
            // 指定名称のプランナーが見つからないなら false.
            return false;

        } else if (planner instanceof PedometerPlanner) {
            // 歩数計プランナーの状態を返す.
            return ((PedometerPlanner) planner).isTracking();

        } else if (isVisible && planner.getPriority() == SpeechPriority.INVISIBLE) {
            // プランナーの優先順位が INVISIBLE は、除外する.
            return false;

        } else if (planner instanceof WeatherPlanner) {
            // 天気プランナーの状態を返す.
            return ((WeatherPlanner) planner).isActive();
        }

        // Any other planner that is found is ready unless it was excluded as INVISIBLE.
        return true;
    }

}
