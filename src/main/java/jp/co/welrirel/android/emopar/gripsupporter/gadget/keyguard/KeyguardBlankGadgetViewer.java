/*
 * Keyguard viewer that reserves at most one slot and never pushes content. Showing a gadget does
 * nothing, and registration goes through registerGadgetCompat with no views or intents.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.keyguard;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.keyguard.KeyguardGadgetFacade;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetContents;

public class KeyguardBlankGadgetViewer extends KeyguardGadgetViewer {

	public KeyguardBlankGadgetViewer(Context context, KeyguardGadgetFacade widgetManager) {
		super(context, widgetManager);
	}

	@Override
	public void onShowGadget(int level, GadgetContents contents, ShowReason reason, String masterName) {
		;
	}

	@Override
	protected void addGadgetView(String tag, int level, RemoteViews mainView, Intent mainViewIntent, boolean showTime, boolean showStatusIcon, PendingIntent actionIntent) {
		widgetManager.registerGadgetCompat(tag, level, null, false, null);
	}

	@Override
	public String getViewName() {return "KeyguardBlankGadgetViewer"; }

	@Override
	public void onLevelChanged(int level, boolean compactFlag) {
		// Clamps any positive level to 1. A request for 3 slots registers only tag "0", and 0 or
		// less removes it.
		super.onLevelChanged(level > 0 ? 1 : 0, compactFlag);
	}
}
