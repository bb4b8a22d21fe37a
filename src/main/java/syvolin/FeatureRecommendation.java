/*
 * Contract for one feature suggestion: a gate, its display text and launch Intent, and recordShown
 * to update the state the gate reads.
 */
package syvolin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public interface FeatureRecommendation {
    String getName();

    boolean shouldShow(Context context, SharedPreferences prefs);

    String getMessage(Context context);

    String getTitle(Context context);

    Intent createIntent(Context context);

    void recordShown(Context context, SharedPreferences prefs);
}
