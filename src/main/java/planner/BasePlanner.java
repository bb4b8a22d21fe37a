/*
 * Base for planners, holding the Context and a shared comparator that orders IconMapping items by
 * ascending priorityOf.
 */
package planner;

import android.content.Context;
import android.util.SparseIntArray;

import java.util.Comparator;

/**
 * プランナーに共通して動作を実装したクラス。
 *
 */
public abstract class BasePlanner {

	Context context;

	/**
	 * 取得数上限
	 */
	protected int limit = 12;

	/**
	 * priority で昇順に並び変える。
	 */
	public static final Comparator<IconMapping> comparator = new PriorityComparator();

	/**
	 * アイコンマッピング。
	 */
	public abstract static class IconMapping {

		/**
		 * Static lookup between resource ids, filled once when the class loads.
		 */
		private static final SparseIntArray iconMap = new SparseIntArray();

		static {
			iconMap.put(2131231165, 2131099699);
			iconMap.put(2131231166, 2131099699);
			iconMap.put(2131231167, 2131099699);
		}

		static int priorityOf(IconMapping mapping) {
			throw null;
		}
	}

	/**
	 * Returns -1, 0 or 1 from comparing priorityOf of the two items, giving ascending order.
	 */
	public static int compareItems(IconMapping a, IconMapping b) {
		return compareValues(a, b);
	}

	private static int compareValues(IconMapping a, IconMapping b) {
		if (IconMapping.priorityOf(a) < IconMapping.priorityOf(b)) return -1;
		if (IconMapping.priorityOf(a) > IconMapping.priorityOf(b)) return 1;
		return 0;
	}

	/**
	 * プランナーオブジェクトを生成する。
	 */
	BasePlanner(Context context) {
		this.context = context;
	}
}
