/*
 * Groups bubble data classes into two fixed lists, one of six habit and usage classes and one of
 * three visit classes. Each list is built once when the class loads and is returned by its getter.
 */
package app.bubble;

import java.util.List;

import jp.co.welrirel.android.emopar.deck.emolog.HabitEveningBubbleData;
import jp.co.welrirel.android.emopar.deck.emolog.HabitGoOutHomeBubble;
import jp.co.welrirel.android.emopar.deck.emolog.HabitMorningBubbleData;
import jp.co.welrirel.android.emopar.deck.emolog.HabitReturnHomeBubble;
import jp.co.welrirel.android.emopar.deck.emolog.MostFarVisitBubbleList;
import jp.co.welrirel.android.emopar.deck.emolog.PrefVisitBubbleList;
import jp.co.welrirel.android.emopar.deck.emolog.SpeakCountBubbleData;
import jp.co.welrirel.android.emopar.deck.emolog.VisitPlaceBubbleList;

import kotlin.collections.CollectionsKt;

/* Bubbleクラス定義のリスト用ClassList */
public abstract class BubbleClassLists {

    // 行動系・利用状況系Bubbleクラスリスト
    private static final List habitClasses = CollectionsKt.listOf(
        new Class[]{HabitMorningBubbleData.class,
                HabitEveningBubbleData.class,
                HabitGoOutHomeBubble.class,
                HabitReturnHomeBubble.class,
                SpeakCountBubbleData.class,
                jp.co.welrirel.android.emopar.deck2.holders.emolog.DropCountBubbleData.class});
    // 移動系Bubbleクラスリスト
    private static final List visitClasses = CollectionsKt.listOf(
            new Class[]{VisitPlaceBubbleList.class,
                    PrefVisitBubbleList.class,
                    MostFarVisitBubbleList.class});

    /**
     * Returns the shared static list itself, not a copy, holding the six habit and usage classes
     * in declaration order. One of them comes from a different package than the rest.
     */
    public static final List getHabitClasses() {
        return BubbleClassLists.habitClasses;
    }

    /**
     * Returns the shared static list of the three visit classes, in declaration order. Each call
     * returns the same instance.
     */
    public static final List getVisitClasses() {
        return BubbleClassLists.visitClasses;
    }
}
