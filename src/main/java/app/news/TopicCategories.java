package app.news;

import java.util.Map;

import w5.B_2;

import x5.H_2;

/**
 * Lookup tables from a topic key to icon and title ids. Both maps use the same twelve keys, so a
 * key added or renamed in one must change in the other, or lookups by that key will differ.
 */
public abstract class TopicCategories {
	private static final Map iconIds;
	private static final Map titleIds;

	static {
		iconIds = H_2.i(
			B_2.a("DOMESTIC", Integer.valueOf(2131099764)),
			B_2.a("INTERNATIONAL", Integer.valueOf(2131099770)),
			B_2.a("ECONOMY", Integer.valueOf(2131099765)),
			B_2.a("IT", Integer.valueOf(2131099771)),
			B_2.a("FOOTBALL", Integer.valueOf(2131099767)),
			B_2.a("BASEBALL", Integer.valueOf(2131099763)),
			B_2.a("GOLF", Integer.valueOf(2131099768)),
			B_2.a("TENNIS", Integer.valueOf(2131099773)),
			B_2.a("ENTERTAINMENT", Integer.valueOf(2131099766)),
			B_2.a("GOURMET", Integer.valueOf(2131099769)),
			B_2.a("LOVE", Integer.valueOf(2131099772)),
			B_2.a("TREND", Integer.valueOf(2131099774))
		);
		titleIds = H_2.i(
			B_2.a("DOMESTIC", Integer.valueOf(2131887784)),
			B_2.a("INTERNATIONAL", Integer.valueOf(2131887789)),
			B_2.a("ECONOMY", Integer.valueOf(2131887785)),
			B_2.a("IT", Integer.valueOf(2131887790)),
			B_2.a("FOOTBALL", Integer.valueOf(2131887792)),
			B_2.a("BASEBALL", Integer.valueOf(2131887783)),
			B_2.a("GOLF", Integer.valueOf(2131887787)),
			B_2.a("TENNIS", Integer.valueOf(2131887793)),
			B_2.a("ENTERTAINMENT", Integer.valueOf(2131887786)),
			B_2.a("GOURMET", Integer.valueOf(2131887788)),
			B_2.a("LOVE", Integer.valueOf(2131887791)),
			B_2.a("TREND", Integer.valueOf(2131887794))
		);
	}

	/**
	 * Returns the stored map itself, so every caller shares one instance.
	 */
	public static final Map getIconIds() {
		return iconIds;
	}

	public static final Map getTitleIds() {
		return titleIds;
	}
}
