/*
 * Planner with no behaviour beyond the Context kept by BasePlanner.
 */
package planner;

import android.content.Context;

public class NullPlanner extends BasePlanner{
	
    public NullPlanner(Context context) {
        super(context);
    }
}
