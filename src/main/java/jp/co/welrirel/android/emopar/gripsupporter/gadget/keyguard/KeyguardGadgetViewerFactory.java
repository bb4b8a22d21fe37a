package jp.co.welrirel.android.emopar.gripsupporter.gadget.keyguard;

import app.util.DebugLog;

import android.content.Context;

import app.keyguard.KeyguardGadgetFacade;

import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

/**
 * Chooses which keyguard viewer to build from the keyguard library's reported version and the
 * device edition. The choice is computed once per process on the first getViewerType call and
 * cached in static fields. createViewer then maps it to a viewer class, and every viewer except
 * the null viewer receives the facade that createViewer creates.
 */
public final class KeyguardGadgetViewerFactory {

	public enum GadgetViewerType {
		NullViewer,
		GadgetViewer,
		V3GadgetViewer,
		BlankGadgetViewer,
	}

	private static boolean initialized = false;

	private static GadgetViewerType viewerType = GadgetViewerType.NullViewer;

	private KeyguardGadgetViewerFactory() {
		;
	};

	public static KeyguardGadgetViewer createViewer(Context context) {
		KeyguardGadgetFacade widget = new KeyguardGadgetFacade(context);
		KeyguardGadgetViewer viewer = null;
		GadgetViewerType type = getViewerType(context);
		if (type == GadgetViewerType.BlankGadgetViewer) {
			viewer = new KeyguardBlankGadgetViewer(context, widget);
		} else if (type == GadgetViewerType.V3GadgetViewer) {
			viewer = new KeyguardV3GadgetViewer(context, widget);
		} else if (type == GadgetViewerType.GadgetViewer) {
			viewer = new KeyguardGadgetViewer(context, widget);
		} else {
			viewer = new KeyguardNullViewer(context);
		}
		return viewer;
	}

	/**
	 * Synchronized so that detection runs only once. Later calls return the cached type, whatever
	 * context they pass.
	 */
	public synchronized static GadgetViewerType getViewerType(Context context) {
		if (!initialized) {
			KeyguardGadgetFacade manager = new KeyguardGadgetFacade(context);
			detectViewerType(context, manager);
			initialized = true;
		}
		return viewerType;
	}

	private static void detectViewerType(Context context, KeyguardGadgetFacade manager) {
		int version = manager.getVersion();
		DebugLog.debugLog("KeyguardGadgetViewerFactory", "Keyguard version " + version);
		boolean nfpMode = EditionUtility.isNfpEdition(context);
		// An available library selects the blank viewer unless nfpMode is set. With the library
		// unavailable and nfpMode off, version 3 gives V3GadgetViewer, version 2 gives
		// GadgetViewer and version 1 gives NullViewer.
		if (SystemServiceManager.checkLibraryAvailable(context) && !nfpMode) {
			viewerType = GadgetViewerType.BlankGadgetViewer;
		} else if ((version < 2) || nfpMode) {
			viewerType = GadgetViewerType.NullViewer;
		} else if (version == 2) {
			viewerType = GadgetViewerType.GadgetViewer;
		} else {
			viewerType = GadgetViewerType.V3GadgetViewer;
		}
	}
}
