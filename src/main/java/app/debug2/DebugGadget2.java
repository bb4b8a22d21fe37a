package app.debug2;

import android.content.Context;

import gadget.DebugGadget;

/**
 * The second debug gadget: the same preference-driven views as DebugGadget under its own topic
 * name, so that two debug topics can be shown one after the other.
 */
public class DebugGadget2 extends DebugGadget {
	public DebugGadget2(Context context) {
		super(context);
	}

	@Override
	public String getGadgetName() {
		return "Debug2";
	}
}
