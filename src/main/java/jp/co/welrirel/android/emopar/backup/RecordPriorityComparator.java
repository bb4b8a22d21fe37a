/*
 * Orders record classes for restore by a fixed priority table. Negative priorities sort before
 * classes with no entry and positive ones sort after, so character records are written first and
 * preference records last.
 */
package jp.co.welrirel.android.emopar.backup;

import java.util.Comparator;
import java.util.HashMap;

class RecordPriorityComparator implements Comparator<Class> {
    private static final HashMap<Class, Integer> priorityMap =
            new HashMap<Class, Integer>();


    static {
        // Example: CharacterExpressionDBRecord (-2) against GetOnOffHistoryRecord (2) gives -2 - 2
        // = -4, so the character expression class sorts first.
        priorityMap.put(CharacterExpressionDBRecord.class, -2);
        priorityMap.put(CurrentCharacterDBRecord.class, -1);

        priorityMap.put(GetOnOffHistoryRecord.class, 2);
        priorityMap.put(PreferenceVirtualDBRecord.class, 3);
    }

    @Override
    public int compare(Class o1, Class o2) {
        return compareClasses(o1, o2);
    }

    private int getPriority(Class clazz) {
        if (priorityMap.containsKey(clazz))
            return priorityMap.get(clazz);
        // 設定していないクラスは優先度0
        return 0;
    }

    public int compareClasses(Class o1, Class o2) {
        if (o1.equals(o2))
            return 0;
        int p1 = getPriority(o1);
        int p2 = getPriority(o2);

        // When neither class has a priority, the first argument is reported as smaller, whichever
        // way round the two are passed.
        if (p1 == 0 && p2 == 0) {
            // 両方とも未設定の場合処理順を変えない
            return -1;
        } else {
            // どっちかが設定された場合、その大小で判断
            return p1 - p2;
        }
    }
}
