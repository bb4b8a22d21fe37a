/*
 * Builds a debug widget's views entirely from stored preferences. The layout type preference picks
 * one of six RemoteViewsProvider layouts. Each layout's texts come from keys made by prefixing
 * DebugGadget_ to the suffixes listed for that type in texts, and an optional compass bitmap and
 * animation flag are passed along.
 */
package gadget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class DebugGadget extends SupporterGadget {
	// preference key suffixes of the texts, per layout type
	private static final String texts[][] = new String[][] {
			{ "text1_1", "text1_2", "text2", "text3_1", "text3_2" },
			{ "text1", "text2_1", "text2_2" },
			{ "text1_1", "text1_2", "text1_3", "text2" },
			{ "text1_1" },
			{ "text1_1", "text1_2", "text2", "text3_1", "text3_2" },
			{ "text1_1", "text1_2", "text2", "text3_1", "text3_2" }, };

	public DebugGadget(Context context) {
		super(context);
	}

	/**
	 * texts is indexed directly, so a layoutType outside 0 to 5 throws
	 * ArrayIndexOutOfBoundsException. The returned array is the shared one, so writing to it
	 * changes the keys getViews reads.
	 */
	public static String[] getTexts(int layoutType) {
		return texts[layoutType];
	}

	@Override
	protected String getText() {
		return AppPreferences.getInstance().getString(
				"DebugGadgetEffectPattern");
	}

	@Override
	public String getGadgetName() {
		return "Debug";
	}

	@Override
	public RemoteViews getViews() {
		AppPreferences pref = AppPreferences.getInstance();

		// The compass is decoded only when DebugGadgetCompass is true; otherwise every layout gets
		// null in its image slot.
		Bitmap compass = pref.getBoolean("DebugGadgetCompass") ? BitmapFactory
				.decodeResource(getContext().getResources(),
						jp.co.welrirel.android.emopar.gripsupporter.R.drawable.demo_gadget_compass)
				: null;

		int layout = pref.getInt("DebugGadgetLayoutType");
		RemoteViews views = null;
		switch (layout) {
		case 0:
			// Layout 0 passes two texts, e.g. DebugGadget_text1_1 and DebugGadget_text1_2, then
			// the compass, then three more texts.
			views = RemoteViewsProvider.createCenteredViews(getContext(),
					pref.getString("DebugGadget_"
							+ texts[layout][0]), pref
							.getString("DebugGadget_"
									+ texts[layout][1]),
					compass, pref.getString("DebugGadget_"
							+ texts[layout][2]), pref
							.getString("DebugGadget_"
									+ texts[layout][3]), pref
							.getString("DebugGadget_"
									+ texts[layout][4]), pref
							.getBoolean("DebugGadgetAnimation"));
			break;
		case 1:
			views = RemoteViewsProvider.createImageOnlyCentered(getContext(),
					compass, pref.getString("DebugGadget_"
							+ texts[layout][0]), pref.getString("DebugGadget_"
							+ texts[layout][1]), pref.getString("DebugGadget_"
							+ texts[layout][2]), pref
							.getBoolean("DebugGadgetAnimation"));
			break;
		case 2:
			views = RemoteViewsProvider.createTitledCentered(getContext(),
					compass, pref.getString("DebugGadget_"
							+ texts[layout][0]), pref.getString("DebugGadget_"
							+ texts[layout][1]), pref.getString("DebugGadget_"
							+ texts[layout][2]), pref.getString("DebugGadget_"
							+ texts[layout][3]), pref
							.getBoolean("DebugGadgetAnimation"));
			break;
		case 3:
			// Layout 3 takes a single text and reads DebugGadgetEmotional instead of
			// DebugGadgetAnimation.
			views = RemoteViewsProvider.createImage(getContext(), compass, pref
					.getString("DebugGadget_" + texts[layout][0]), pref
					.getBoolean("DebugGadgetEmotional"));
			break;
		case 4:
			// Layout 4 also decodes a fixed user icon on each call and passes it between the
			// fourth and fifth texts.
			views = RemoteViewsProvider.createDoubleCentered(getContext(),
					pref.getString("DebugGadget_" + texts[layout][0]), pref
							.getString("DebugGadget_" + texts[layout][1]),
					compass, pref.getString("DebugGadget_" + texts[layout][2]),
					pref.getString("DebugGadget_" + texts[layout][3]),
					BitmapFactory
							.decodeResource(
									getContext().getResources(),
									jp.co.welrirel.android.emopar.gripsupporter.R.drawable.demo_gadget_user_icon),
					pref.getString("DebugGadget_" + texts[layout][4]), pref
							.getBoolean("DebugGadgetAnimation"));
			break;
		case 5:
			views = RemoteViewsProvider.createAdaptiveCentered(getContext(),
					pref.getString("DebugGadget_" + texts[layout][0]), pref
							.getString("DebugGadget_" + texts[layout][1]),
					compass, pref.getString("DebugGadget_" + texts[layout][2]),
					pref.getString("DebugGadget_" + texts[layout][3]), pref
							.getString("DebugGadget_" + texts[layout][4]),
					pref.getBoolean("DebugGadgetAnimation"));
			break;
		default:
			// Any other type gets an image view with no bitmap, the text Debug and the flag false,
			// and never touches texts.
			views = RemoteViewsProvider
					.createImage(
							getContext(),
							null,
							"Debug",
							false);
			break;
		}

		return views;
	}
}
