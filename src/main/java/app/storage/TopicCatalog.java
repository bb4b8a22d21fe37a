/*
 * Maps topic names and tag types to small integer codes through two fixed tables. indexOfName
 * scans the names array and returns a name's position, from 0 to 109. idOf looks tag types up in a
 * map of 15 entries coded 0 to 14. Both use exact, case-sensitive matches and fall back to a
 * constant outside their valid range.
 */
package app.storage;

import java.util.HashMap;
import java.util.Map;

public abstract class TopicCatalog {
	/**
	 * Positions are the codes, so inserting or reordering entries changes the code of every later
	 * name. "GetoffStation" and "GetoffStationEmo" each appear twice; only their first positions,
	 * 45 and 46, are ever returned.
	 */
	private static final String[] names = {
			"ATMEmo",
			"Anniversary",
			"ConvenienceStoreEmo",
			"DateTime",
			"DropTalkEmo",
			"EndCharge",
			"EndChargeEmo",
			"EventInfo",
			"EventInfoEmo",
			"ExternalDiskUsage",
			"ExternalDiskUsageEmo",
			"FamousSpotEmo",
			"FortuneTelling",
			"FortuneTellingEmo",
			"GourmetSpotEmo",
			"Greeting",
			"GreetingEmo",
			"HomeEmo",
			"InternalDiskUsage",
			"InternalDiskUsageEmo",
			"LowBatteryEmo",
			"NetworkUsage",
			"NetworkUsageEmo",
			"NightViewEmo",
			"OperatingTime",
			"ParkingNavigationEmo",
			"RecommendAlarm",
			"RecommendAlarmEmo",
			"RegionalFoodEmo",
			"SAPAEmo",
			"Schedule",
			"ScheduleEmo",
			"ShakeTalkEmo",
			"SolarTerm",
			"SolarTermEmo",
			"StartCharge",
			"StartChargeEmo",
			"StationEmo",
			"StayTimeEmo",
			"TodayStepcount",
			"TodayStepcountEmo",
			"Weather",
			"WeatherEmo",
			"YesterdayStepcount",
			"YesterdayStepcountEmo",
			"GetoffStation",
			"GetoffStationEmo",
			"again",
			"be_quiet",
			"Cafe",
			"CafeEmo",
			"CinemaRanking",
			"CinemaRankingEmo",
			"drop_other",
			"drop_Repeat",
			"EndTalk",
			"GetoffStation",
			"GetoffStationEmo",
			"HeadsetEmo",
			"News",
			"NewsEmo",
			"NightView",
			"NoTopic",
			"OfficeInout",
			"other",
			"OtherConnect",
			"ProgramRating",
			"ProgramRatingEmo",
			"RegionalFood",
			"SearchTopic",
			"SearchTopicEmo",
			"SettingDeleteData",
			"shake_other",
			"shake_Repeat",
			"sorry",
			"special",
			"TodayFlower",
			"TodayFlowerEmo",
			"TvRecommend",
			"TvRecommendEmo",
			"UpdateInfo",
			"UpdateInfoEmo",
			"EncounterExplainClosing",
			"EncounterExplainStart",
			"EncounterExplainStartNotAtHome",
			"fallback",
			"FamousSpot",
			"GpsRecommendEmo",
			"Headset",
			"KikipaTry",
			"KikipaTry_Reply",
			"OfficeInoutEmo",
			"StartupAccentConfirm",
			"StartupAccentFix",
			"StartupChoiceCharacter",
			"StartupStart",
			"StartupYourName",
			"thanks",
			"NewsSpeak",
			"NewsSPeakEmo",
			"GreetingMorning",
			"GreetingMorningEmo",
			"GreetingEvening",
			"GreetingEveningEmo",
			"GreetingGoout",
			"GreetingGooutEmo",
			"GreetingHome",
			"GreetingHomeEmo",
			"GreetingNoon",
			"GreetingNoonEmo"
	};
	private static final Map ids;

	static {
		// Raw HashMap with Integer values, which idOf casts back on read.
		Map tmp = new HashMap();
		tmp.put("Handset102", 0);
		tmp.put("Handset103", 1);
		tmp.put("Handset104", 2);
		tmp.put("Handset105", 3);
		tmp.put("Handset107", 4);
		tmp.put("Shake201", 5);
		tmp.put("Drop301", 6);
		tmp.put("Handset109", 7);
		tmp.put("Handset110", 8);
		tmp.put("Handset111", 9);
		tmp.put("Setting", 10);
		tmp.put("Comment", 11);
		tmp.put("Headset401", 12);
		tmp.put("Planner0", 13);
		tmp.put("PlannerTrigKey:OfficeInout", 14);
		ids = tmp;
	}

	// Returns 127 for unknown names.
	public static int indexOfName(String name) {
		// Linear scan that returns the first match; a null name matches nothing and gets 127.
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return 127;
	}

	// Returns 15 for unknown tag types.
	public static int idOf(String tagType) {
		// A null tagType is not a key, so it gets 15, one above the highest stored code.
		if (ids.containsKey(tagType)) {
			return (Integer) ids.get(tagType);
		}
		return 15;
	}
}
