package app.bubble;

import java.util.Map;

import w5.B_2;
import w5.v_2;

import x5.H_2;

/* リソースIDの対応マップ */
public abstract class IconResourceMap {
    /**
     * Nine keys map onto three values, three keys per value. A key not listed here has no entry.
     */
    private static final Map iconMap = H_2.i(new v_2[]{
            B_2.a(2131231432, 2131231275),
            B_2.a(2131231431, 2131231275),
            B_2.a(2131231430, 2131231275),
            B_2.a(2131231438, 2131231277),
            B_2.a(2131231437, 2131231277),
            B_2.a(2131231436, 2131231277),
            B_2.a(2131231435, 2131231276),
            B_2.a(2131231434, 2131231276),
            B_2.a(2131231433, 2131231276)});

    /**
     * The same map instance is returned on every call.
     */
    public static final Map getIconMap() {
        return IconResourceMap.iconMap;
    }
}
