/*
 * Planner that keeps its own reference to the Context alongside the one held by BasePlanner.
 */
package planner;

import android.content.Context;

public class SimplePlanner extends BasePlanner{
	
    private Context context4;

    public SimplePlanner(Context context) {
        super(context);
        context4 = context;
    }
}
