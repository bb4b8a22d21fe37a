/*
 * Supplies two lookup tables keyed by the same twelve category strings: one gives an icon resource
 * id for each key and the other a title resource id. Both maps are built once in the static
 * initializer, and the getters return those same instances, so a caller can look up one key in
 * each map to pair an icon with a title.
 */
package app.news;

import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

public abstract class TopicCategories {
	private static final Map iconIds;
	private static final Map titleIds;

	static {
		// Both maps must list identical keys, because a key present in only one of them gives null
		// from Map.get on the other.
		iconIds = MapsKt.mapOf(
			TuplesKt.to("DOMESTIC", Integer.valueOf(2131099764)),
			TuplesKt.to("INTERNATIONAL", Integer.valueOf(2131099770)),
			TuplesKt.to("ECONOMY", Integer.valueOf(2131099765)),
			TuplesKt.to("IT", Integer.valueOf(2131099771)),
			TuplesKt.to("FOOTBALL", Integer.valueOf(2131099767)),
			TuplesKt.to("BASEBALL", Integer.valueOf(2131099763)),
			TuplesKt.to("GOLF", Integer.valueOf(2131099768)),
			TuplesKt.to("TENNIS", Integer.valueOf(2131099773)),
			TuplesKt.to("ENTERTAINMENT", Integer.valueOf(2131099766)),
			TuplesKt.to("GOURMET", Integer.valueOf(2131099769)),
			TuplesKt.to("LOVE", Integer.valueOf(2131099772)),
			TuplesKt.to("TREND", Integer.valueOf(2131099774))
		);
		titleIds = MapsKt.mapOf(
			TuplesKt.to("DOMESTIC", Integer.valueOf(2131887784)),
			TuplesKt.to("INTERNATIONAL", Integer.valueOf(2131887789)),
			TuplesKt.to("ECONOMY", Integer.valueOf(2131887785)),
			TuplesKt.to("IT", Integer.valueOf(2131887790)),
			TuplesKt.to("FOOTBALL", Integer.valueOf(2131887792)),
			TuplesKt.to("BASEBALL", Integer.valueOf(2131887783)),
			TuplesKt.to("GOLF", Integer.valueOf(2131887787)),
			TuplesKt.to("TENNIS", Integer.valueOf(2131887793)),
			TuplesKt.to("ENTERTAINMENT", Integer.valueOf(2131887786)),
			TuplesKt.to("GOURMET", Integer.valueOf(2131887788)),
			TuplesKt.to("LOVE", Integer.valueOf(2131887791)),
			TuplesKt.to("TREND", Integer.valueOf(2131887794))
		);
	}

	public static final Map getIconIds() {
		return iconIds;
	}

	public static final Map getTitleIds() {
		return titleIds;
	}
}
