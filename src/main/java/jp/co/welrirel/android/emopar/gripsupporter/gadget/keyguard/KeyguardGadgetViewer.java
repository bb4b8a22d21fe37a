/*
 * Maps the app's gadget levels onto numbered keyguard gadget slots managed through a
 * KeyguardGadgetFacade. onAttach clears every tag the keyguard might still hold and then listens
 * for local broadcasts. onLevelChanged registers or removes slots "0" to "n-1", and onShowGadget
 * pushes a gadget's view, tap intent and action intent into its slot and brings that slot forward.
 * Keyguard change broadcasts flow back through handleIntent into postShow, and welcome-sheet
 * broadcasts into postNotifyFinished or postNotifyRequest. gadgetTags and currentGadgetTag carry
 * the state between these calls, and onDetach drops the receiver and every slot.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.keyguard;

import app.util.DebugLog;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.widget.RemoteViews;

import app.keyguard.KeyguardGadgetFacade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetContents;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetViewer;

import settings.AppPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * おでかけアプリケーションのガジェットをキーガードのガジェットとして実装するビュアー。
 */
public class KeyguardGadgetViewer extends GadgetViewer {

	/**
	 * Tags removed from the keyguard by registerAllGadgets. This class itself only ever registers
	 * numeric tags.
	 */
	private static final String[] legacyGadgetClassNames = {
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.a",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.c",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.a.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.b.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.c.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.d.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.e.b",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.e.c",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.f.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.g.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.h.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.fortunetelling.d",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.i.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.j.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.k.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.l.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.m.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.n.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.o.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.p.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.q.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.r.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.s.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.s.b",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.t.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.u.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.v.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.w.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.x.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.y.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.z.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.aa.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.e.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.f.b",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.f.c",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.t.b",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.ab.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.ac.a",
        "jp.co.welrirel.android.emopar.gripsupporter.gadget.ad.a",

	};

	/**
	 * Also only removed by registerAllGadgets, after the legacy names and the numeric tags.
	 */
	private static final String[] gadgetClassNames = {
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.CommentGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.weather.WeatherGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.home.HomeGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.stayingtime.StayingTimeGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.parking.ParkingNavigationGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.conveni.ConvenienceStoreGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.atm.AtmGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.station.StationGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.schedule.ScheduleGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.visitcount.VisitCounterGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.diskusage.ExternalDiskUsageGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.diskusage.InternalDiskUsageGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.networkusage.NetworkUsageGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.operation.OperatingTimeGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.fortunetelling.FortuneTellingGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.pedometer.PedometerGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.pedometer.PedometerYesterdayGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.recommend.RecommendGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.anniversary.AnniversaryGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.anniversary.FlowerGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.news.NewsGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.nightview.NightViewGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.famousspot.FamousSpotGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.eventinfo.EventInfoGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.BatteryChargeGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.alarm.AlarmGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.solarterm.SolarTermGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.highway.SAPAGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.regionalfood.RegionalFoodGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.gourmetspot.GourmetSpotGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.greeting.GreetingGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.gpsrecommend.GpsRecommendGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.encounter.EncounterGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.cinemaranking.CinemaRankingGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.topic.SearchTopicGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.update.UpdateInfoGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.music.MusicInfoGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.getoffStation.GetoffStationGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.cafe.CafeGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.programrating.ProgramRatingGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.tvrecommend.TvRecommendGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.office.OfficeInoutGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.reconsent.ReConsentGadget",
		"jp.co.welrirel.android.emopar.gripsupporter.gadget.advertisement.AdvertisementGadget",
	};

	protected Context context;

	protected KeyguardGadgetFacade widgetManager;

	/**
	 * Tags this viewer has registered, kept as "0" to "size-1" in order. onLevelChanged takes its
	 * size as the current slot count, and onShowGadget updates only levels listed here.
	 */
	private List gadgetTags = new ArrayList<>();

	/**
	 * The tag last reported by the keyguard or last shown by onShowGadget. It stays null until a
	 * change broadcast arrives.
	 */
	private String currentGadgetTag = null;

	/**
	 * A slot's tag is its level in decimal, so level 2 maps to "2" and parseGadgetIndex maps it
	 * back.
	 */
	private static String intToString(int level) {
		return Integer.toString(level);
	}

	/**
	 * Persists the slot count under "KeyGadgetSize". It runs before slots are added and after
	 * slots are removed.
	 */
	private void saveGadgetSize(int level) {
		AppPreferences prefs = AppPreferences.getInstance();
		prefs.putInt("KeyGadgetSize", level);
	}

	/**
	 * Delegates to handleIntent, so a subclass can add actions through getReceiverActions and
	 * handle them by overriding handleIntent.
	 */
	private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleIntent(intent);
		}
	};


	/**
	 * Built from getReceiverActions, so the filter covers whatever a subclass adds. Registration
	 * goes through LocalBroadcastManager, so only broadcasts sent within this app's process
	 * arrive.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		for (String action : (List<String>) getReceiverActions()) {
			filter.addAction(action);
		}

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
		manager.registerReceiver(changeReceiver, filter);
	}

	private void unregisterReceiver() {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
		manager.unregisterReceiver(changeReceiver);
	}

	private void showGadgetFromTag(String gadgetTag, boolean userOperation) {
		ShowReason reason;
		if (userOperation) {
			reason = ShowReason.USER_ACTION;
		} else {
			reason = ShowReason.SCREEN_ON;
		}

		// A null tag posts level -3. Otherwise the tag is parsed, and a non-numeric tag falls back
		// to level 0.
		if (gadgetTag == null) {
			postShow(-3, reason);
		} else {
			postShow(parseGadgetIndex(gadgetTag), reason);
		}
	}

	protected void handleIntent(Intent intent) {
		String action = intent.getAction();

		if ("jp.co.welrirel.android.emopa.action.local.ACTION_KEYGUARD_CHANGED_GADGET".equals(action)) {
			String currentGadget = intent.getStringExtra("currentgadgettag");
			String prevGadget = intent.getStringExtra("previousgadgettag");
			// A missing reason reads as -1, which matches no case, as does any value other than 0
			// and 2. The tag is still recorded in those cases.
			int reason = intent.getIntExtra("gadgetchangereason", -1);

			DebugLog.debugLog("KeyguardGadgetViewer", "onReceive(" + action + ", " + prevGadget + "->" + currentGadget + ", " + reason + ")");

			// Recorded before dispatch so that onShowGadget compares against the tag the keyguard
			// reported.
			currentGadgetTag = currentGadget;
			switch (reason) {
				case 0:
					// Reason 0 counts as a user action only when the keyguard reports a previous
					// tag. With no previous tag it is handled the same way as reason 2.
					showGadgetFromTag(currentGadget, (prevGadget != null));
					break;

				case 2:
					showGadgetFromTag(currentGadget, false);
					break;

			}

		} else if ("jp.co.welrirel.android.emopa.action.local.WELCOMESHEET_STATE_CHANGED".equals(action)) {
			// The state extra must be present. True posts the finished notice and false posts the
			// request; an absent extra or bundle does nothing.
			BaseBundle data = intent.getExtras();
			if (data != null) {
				if (data.containsKey("jp.co.welrirel.android.keyguard.extra.STATE_CHANGE")) {
					if (data.getBoolean("jp.co.welrirel.android.keyguard.extra.STATE_CHANGE")) {
						DebugLog.debugLog("KeyguardGadgetViewer", "onReceive(" + action + ", on)");
						postNotifyFinished();
					} else {
						DebugLog.debugLog("KeyguardGadgetViewer", "onReceive(" + action + ", off)");
						postNotifyRequest();
					}
				}
			}
		}
	}

	/**
	 * Subclasses may override this to listen for more actions. The base list holds the
	 * gadget-change and welcome-sheet actions that handleIntent handles.
	 */
	protected List getReceiverActions() {
		List list = new ArrayList();
		list.add("jp.co.welrirel.android.emopa.action.local.ACTION_KEYGUARD_CHANGED_GADGET");
		list.add("jp.co.welrirel.android.emopa.action.local.WELCOMESHEET_STATE_CHANGED");
		return list;
	}

	/**
	 * Only stores its arguments; nothing is registered until onAttach.
	 */
	public KeyguardGadgetViewer(Context context, KeyguardGadgetFacade widgetManager) {
		this.context = context;
		this.widgetManager = widgetManager;
	}

	@Override
	public void onAttach() {
		// Removes every fixed tag first and then the tags this instance tracked. The keyguard's
		// slots are therefore empty before the receiver can deliver any broadcast to handleIntent.
		registerAllGadgets(context);
		// いったんすべて登録解除
		removeAllGadgets();
		registerReceiver();
	}

	// 旧タグを含め、キーガードに登録され得るガジェットをすべて削除する
	public static void registerAllGadgets(Context context) {
		// Static and independent of any viewer: it builds its own facade, so it can clear the
		// keyguard without an attached instance.
		KeyguardGadgetFacade manager = new KeyguardGadgetFacade(context);
		for (String className : legacyGadgetClassNames) {
			manager.removeGadget(className);
		}
		// Covers the numeric slot tags "0" through "4".
		for (int level = 0; level < 5; level++) {
			manager.removeGadget(intToString(level));
		}
		for (String className : gadgetClassNames) {
			manager.removeGadget(className);
		}
	}

	@Override
	public void onDetach() {
		// Unregisters first, so broadcasts arriving after detach no longer reach handleIntent
		// while the slots are removed.
		unregisterReceiver();
		removeAllGadgets();
	}

	private void removeAllGadgets() {
		// Removing each tracked tag and then clearing the list sets the slot count back to 0. The
		// next onLevelChanged then registers from "0" again.
		for (Iterator it = gadgetTags.iterator(); it.hasNext();) {
			String tag = (String) it.next();
			DebugLog.debugLog("KeyguardGadgetViewer", "KeyguardWidgetManager.removeKeyguardGadget(" + tag + ")");
			widgetManager.removeGadget(tag);
		}
		gadgetTags.clear();
	}

	/**
	 * The base registration passes no views, intents or flags, whatever the arguments are. Content
	 * arrives later through updateGadget, and subclasses override this method to register
	 * differently.
	 */
	protected void addGadgetView(String tag, int level, RemoteViews mainView, Intent mainViewIntent, boolean showTime, boolean showStatusIcon, PendingIntent actionIntent) {
		widgetManager.registerGadget(tag, level, null, null, false, false, null);
	}

	protected void updateGadget(String tag, RemoteViews contentView, PendingIntent mainViewIntent, boolean timeChanged, PendingIntent actionIntent) {
		// The time-changed flag always reaches the facade as false.
		widgetManager.updateGadget(tag, contentView, mainViewIntent, false, actionIntent);
	}

	@Override
	public void onShowGadget(int level, GadgetContents contents, ShowReason reason, String masterName) {
		DebugLog.debugLog("KeyguardGadgetViewer", "onShowGadget(" + reason + ")");
		String tag = intToString(level);
		// Levels without a registered slot are ignored, for example level 3 while only "0" to "2"
		// exist.
		if (gadgetTags.contains(tag)) {
			DebugLog.debugLog("KeyguardGadgetViewer", "KeyguardWidgetManager.updateKeyguardGadget(" + tag + ")");
			updateGadget(tag, contents.getMainView(), contents.getTapIntent(), false, contents.getActionIntent());

			// The slot is brought forward only when a current tag is known and differs. With
			// current "0" and level 1, slot "1" is shown and recorded. A null current tag leaves
			// the content updated but the shown slot unchanged.
			if ((currentGadgetTag != null) && (!currentGadgetTag.equals(tag))) {
				DebugLog.debugLog("KeyguardGadgetViewer", "KeyguardWidgetManager.showKeyguardGadget(" + currentGadgetTag + "->" + tag + ")");
				widgetManager.showGadget(tag);
				currentGadgetTag = tag;
			}
		}
	}

	@Override
	public String getViewName() {return "KeyguardGadgetViewer";}

	@Override
	public void onLevelChanged(int newLevel, boolean compact) {
		// Slot tags are contiguous from "0", so the list size is the current level.
		int oldLevel = gadgetTags.size();
		if (oldLevel > newLevel) {
			// Shrinking removes the top slots. With size 3 and newLevel 1, tags "1" and "2" are
			// removed and then 1 is saved.
			for (int level = newLevel; level < oldLevel; level++) {
				String tag = intToString(level);
				DebugLog.debugLog("KeyguardGadgetViewer", "KeyguardWidgetManager.removeKeyguardGadget(" + tag + ")");
				widgetManager.removeGadget(tag);
				// The tag is passed as an object, so remove deletes by value rather than by index.
				gadgetTags.remove(tag);
			}
			saveGadgetSize(newLevel);
		} else {
			// Growing or equal: the size is saved first, and for equal levels the loop does
			// nothing. With size 1 and newLevel 3, tags "1" and "2" are each registered, updated
			// with empty content and then tracked.
			saveGadgetSize(newLevel);
			for (int level = oldLevel; level < newLevel; level++) {
				String tag = intToString(level);
				DebugLog.debugLog("KeyguardGadgetViewer", "KeyguardWidgetManager.registKeyguardGadget(" + tag + ")");
				addGadgetView(tag, level, null, null, false, false, null);
				updateGadget(tag, null, null, false, null);
				gadgetTags.add(tag);
			}
		}
	}

	/**
	 * Parses a slot tag back to its level. "2" gives 2, and a non-numeric tag logs the exception
	 * and gives 0.
	 */
	private int parseGadgetIndex(String text) {
		int result = 0;
		try {
			result = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			result = 0;
		}
		return result;
	}
}
