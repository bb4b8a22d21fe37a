/*
 * Planner with no behaviour beyond the Context kept by BasePlanner.
 */
package planner;

import android.content.Context;

public class IdlePlanner extends BasePlanner{
	
    public IdlePlanner(Context context) {
        super(context);
    }
}
