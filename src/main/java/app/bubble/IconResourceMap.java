/*
 * Maps nine integer resource IDs onto three target IDs in a static map built once at class load.
 * The getter hands out that single shared map.
 */
package app.bubble;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

/* リソースIDの対応マップ */
public abstract class IconResourceMap {
    /**
     * All nine keys are distinct, so no pair overwrites another. Each run of three consecutive
     * keys maps to the same value.
     */
    private static final Map iconMap = MapsKt.mapOf(new Pair[]{
            TuplesKt.to(2131231432, 2131231275),
            TuplesKt.to(2131231431, 2131231275),
            TuplesKt.to(2131231430, 2131231275),
            TuplesKt.to(2131231438, 2131231277),
            TuplesKt.to(2131231437, 2131231277),
            TuplesKt.to(2131231436, 2131231277),
            TuplesKt.to(2131231435, 2131231276),
            TuplesKt.to(2131231434, 2131231276),
            TuplesKt.to(2131231433, 2131231276)});

    public static final Map getIconMap() {
        return IconResourceMap.iconMap;
    }
}
