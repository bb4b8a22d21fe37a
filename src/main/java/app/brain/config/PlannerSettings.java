/*
 * Builds a fresh, ordered table that maps each planner's class name, or a fixed string key, to a
 * consent-preference object made by ConsentPreferenceFactory. The method first reads the edition
 * flags, speech support and resources from the given Context. It derives a few booleans from them
 * and passes those into the factory calls, so the table's contents vary by edition and device
 * capability. Nothing is cached between calls, and the map's iteration order follows the order of
 * the put calls below.
 */
package app.brain.config;

import android.content.Context;
import android.content.res.Resources;

import app.consent.ConsentPreferenceFactory;
import app.device.VoiceUtility;
import app.memo.VoiceCommandParser;
import app.settings.IconResources;
import app.settings.LocalNewsIcons;
import app.tormevan.TormeVanUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.welrirel.android.emopar.brain.planner.advertisement.AdvertisementPlanner;
import jp.co.welrirel.android.emopar.brain.planner.alarmtrigger.AlarmTriggerPlanner;
import jp.co.welrirel.android.emopar.brain.planner.calltrigger.CallTriggerPlanner;
import jp.co.welrirel.android.emopar.brain.planner.carelist.CareListPlanner;
import jp.co.welrirel.android.emopar.brain.planner.dialoguerequest.SyviVexRequestPlanner;
import jp.co.welrirel.android.emopar.brain.planner.emomemo.EmoMemoPlanner;
import jp.co.welrirel.android.emopar.brain.planner.emomemo.EmoMemoSchedulePlanner;
import jp.co.welrirel.android.emopar.brain.planner.hanguptrigger.HangupTriggerPlanner;
import jp.co.welrirel.android.emopar.brain.planner.moonphase.MoonPhasePlanner;
import jp.co.welrirel.android.emopar.brain.planner.news.AlleLiaNewsPlanner;
import jp.co.welrirel.android.emopar.planner.alarm.AlarmPlanner;
import jp.co.welrirel.android.emopar.planner.anniversary.AnniversaryPlanner;
import jp.co.welrirel.android.emopar.planner.anniversary.FlowerPlanner;
import jp.co.welrirel.android.emopar.planner.appliance.AppliancePlanner;
import jp.co.welrirel.android.emopar.planner.appliance.ApplianceSpeakPlanner;
import jp.co.welrirel.android.emopar.planner.atm.AtmPlanner;
import jp.co.welrirel.android.emopar.planner.cafe.CafePlanner;
import jp.co.welrirel.android.emopar.planner.cinemaranking.CinemaRankingPlanner;
import jp.co.welrirel.android.emopar.planner.conveni.ConvenienceStorePlanner;
import jp.co.welrirel.android.emopar.planner.diskusage.ExternalDiskUsagePlanner;
import jp.co.welrirel.android.emopar.planner.diskusage.InternalDiskUsagePlanner;
import jp.co.welrirel.android.emopar.planner.eventinfo.EventInfoPlanner;
import jp.co.welrirel.android.emopar.planner.famousspot.FamousSpotPlanner;
import jp.co.welrirel.android.emopar.planner.fortunetelling.FortuneTellingPlanner;
import jp.co.welrirel.android.emopar.planner.getoffStation.GetoffStationPlanner;
import jp.co.welrirel.android.emopar.planner.gourmetspot.GourmetSpotPlanner;
import jp.co.welrirel.android.emopar.planner.highway.SAPAPlanner;
import jp.co.welrirel.android.emopar.planner.home.HomePlanner;
import jp.co.welrirel.android.emopar.planner.localnews.LocalNewsPlanner;
import jp.co.welrirel.android.emopar.planner.music.MusicInfoPlanner;
import jp.co.welrirel.android.emopar.planner.networkusage.NetworkUsagePlanner;
import jp.co.welrirel.android.emopar.planner.news.NewsPlanner;
import jp.co.welrirel.android.emopar.planner.news.NewsSpeakPlanner;
import jp.co.welrirel.android.emopar.planner.notification.NotificationCallerPlanner;
import jp.co.welrirel.android.emopar.planner.office.OfficeInoutPlanner;
import jp.co.welrirel.android.emopar.planner.parking.ParkingNavigationPlanner;
import jp.co.welrirel.android.emopar.planner.pedometer.PedometerGoalPlanner;
import jp.co.welrirel.android.emopar.planner.pedometer.PedometerPlanner;
import jp.co.welrirel.android.emopar.planner.pedometer.PedometerWeekPlanner;
import jp.co.welrirel.android.emopar.planner.pedometer.PedometerYesterdayPlanner;
import jp.co.welrirel.android.emopar.planner.photopa.PhotopaPlanner;
import jp.co.welrirel.android.emopar.planner.prefvisit.PrefVisitPlanner;
import jp.co.welrirel.android.emopar.planner.programrating.ProgramRatingPlanner;
import jp.co.welrirel.android.emopar.planner.syvivex.SyviVexPlanner;
import jp.co.welrirel.android.emopar.planner.syvivex.RailEstimationPlanner;
import jp.co.welrirel.android.emopar.planner.regionalfood.RegionalFoodPlanner;
import jp.co.welrirel.android.emopar.planner.schedule.SchedulePlanner;
import jp.co.welrirel.android.emopar.planner.solarterm.SolarTermPlanner;
import jp.co.welrirel.android.emopar.planner.station.StationPlanner;
import jp.co.welrirel.android.emopar.planner.stayingtime.StayingTimePlanner;
import jp.co.welrirel.android.emopar.planner.topic.GoogleTrendPlanner;
import jp.co.welrirel.android.emopar.planner.visitcount.VisitCounterPlanner;
import jp.co.welrirel.android.emopar.planner.weather.WeatherPlanner;
import jp.co.welrirel.android.emopar.planner.weather.WeatherTopicPlanner;
import jp.co.welrirel.android.systemwrapper.BuildVersion;

/**
 * Declares only one static method, so callers never need an instance to use it.
 */
public abstract class PlannerSettings {

    /**
     * The context must not be null, because getResources is called on it directly. The result is a
     * raw Map whose keys are all Strings and whose values are whatever the factory methods return.
     */
    public static Map buildPlannerSettings(Context context) {
        // LinkedHashMap keeps insertion order, so reordering these puts changes iteration order.
        // Every key below is distinct, but a repeated key would replace the earlier value and keep
        // the old position.
        Map map = new LinkedHashMap();
        boolean isNfp = BuildVersion.isNfpEdition(context);
        boolean isOversea = BuildVersion.isOverseaEdition(context);
        Resources resources = context.getResources();
        // The next-lite check can turn this back on even for NFP or oversea builds. For example, a
        // standard build gives !(false||false) = true. An NFP build that is not next-lite gives
        // false||false = false. An NFP next-lite build gives false||true = true.
        boolean enableGeneral = !(isNfp || isOversea) || BuildVersion.isNextLiteEdition(context);
        // Same test as enableGeneral but without the next-lite exception, so an NFP next-lite
        // build gets enableGeneral true and enableGetoff false.
        boolean enableGetoff = !(isNfp || isOversea);
        // Read once and reused, negated, by the AlleLia news, EmoMemo schedule, "emomemo" and
        // EmoMemoPlanner entries.
        boolean speechAvailable = VoiceCommandParser.isSpeechAvailable(context);

        // The sixth argument of every factory call below is the one that tracks edition or
        // capability. Here it is isOversea, and the same string id fills both id slots.
        map.put(NewsPlanner.class.getName(), ConsentPreferenceFactory
                .createMultiWithLists(IconResources.getKeyIconMap(), R.string.emophrase_threed_news, R.string.emophrase_threed_news, true, true, isOversea, IconResources.getTitleIds(), IconResources.getActiveIconIds()));
        // Shares the news icon map but passes -1 in both id slots and omits the title and icon
        // lists.
        map.put(NewsSpeakPlanner.class.getName(), ConsentPreferenceFactory.createMulti(IconResources.getKeyIconMap(), -1, -1, true, true, isOversea));
        // The sixth argument is true when the build is oversea or speech is unavailable. For
        // example, a domestic build without speech gives false||true = true.
        map.put(AlleLiaNewsPlanner.class.getName(), ConsentPreferenceFactory.createMulti(IconResources.getKeyIconMap(), -1, -1, true, true, isOversea || !speechAvailable));

        // Uses LocalNewsIcons fields directly, where the news entry calls IconResources getters
        // for its lists.
        map.put(LocalNewsPlanner.class.getName(), ConsentPreferenceFactory.createMultiWithLists(LocalNewsIcons.getKeyIconMap(), R.string.topic_local_news_title, R.string.topic_local_news_title, true, true, isOversea, LocalNewsIcons.titleIds, LocalNewsIcons.iconIds));
        // The three topic entries share the preference_keys_topic key and isOversea as the sixth
        // argument. The last two arguments are a pair of icon ids.
        map.put(CinemaRankingPlanner.class.getName(), ConsentPreferenceFactory
                .createSingleWithOrder(R.string.emophrase_cinema_ranking_name, resources.getString(R.string.topic_movie_title), R.string.preference_keys_topic, true, true, isOversea, R.drawable.view_emophrase_threed_icon_protyno, 2131231899));
        map.put(ProgramRatingPlanner.class.getName(), ConsentPreferenceFactory
                .createSingleWithOrder(R.string.emophrase_program_rating_name, resources.getString(R.string.topic_program_rating_title), R.string.preference_keys_topic, true, true, isOversea,
                        R.drawable.view_emophrase_threed_icon_tvy, R.drawable.view_emophrase_threed_icon_tvi));
        map.put(GoogleTrendPlanner.class.getName(), ConsentPreferenceFactory
                .createSingleWithOrder(R.string.emophrase_google_trend_name, resources.getString(R.string.topic_google_trend_title), R.string.preference_keys_topic, true, true, isOversea,
                        R.drawable.view_emophrase_threed_icon_trny, R.drawable.view_emophrase_threed_icon_trni));

        // Location entries use !enableGeneral as the sixth argument. An NFP next-lite build
        // therefore passes false here, and a plain NFP build passes true.
        map.put(EventInfoPlanner.class.getName(), ConsentPreferenceFactory
                .createSingleWithOrder(R.string.emophrase_event_info_name, resources.getString(2131887208), R.string.preference_keys_yourlocation, true, true, !enableGeneral, R.drawable.view_emophrase_threed_icon_evny, R.drawable.view_emophrase_threed_icon_evni));
        // Keyed by a fixed string, not a class name. It uses !enableGetoff, so an NFP next-lite
        // build passes true here even though EventInfo gets false.
        map.put("getoff_train", ConsentPreferenceFactory.createSingleWithOrder(R.string.emophrase_getoff_train_name, resources.getString(R.string.topic_train_guide_title), R.string.preference_keys_yourlocation, true, true, !enableGetoff, R.drawable.view_emophrase_threed_icon_dlny, R.drawable.view_emophrase_threed_icon_dlni));
        // This entry and the ones through SAPAPlanner pass the same train-guide title, -1 ids and
        // !enableGeneral. Changing one of them does not change the others.
        map.put(StationPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_train_guide_title), -1, true, true, !enableGeneral));
        map.put(ConvenienceStorePlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_train_guide_title), -1, true, true, !enableGeneral));
        map.put(CafePlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_train_guide_title), -1, true, true, !enableGeneral));
        map.put(AtmPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_train_guide_title), -1, true, true, !enableGeneral));
        map.put(ParkingNavigationPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_train_guide_title), -1, true, true, !enableGeneral));
        map.put(StayingTimePlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_train_guide_title), -1, true, true, !enableGeneral));
        map.put(HomePlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_train_guide_title), -1, true, true, !enableGeneral));
        map.put(FamousSpotPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_train_guide_title), -1, true, true, !enableGeneral));
        map.put(SAPAPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_train_guide_title), -1, true, true, !enableGeneral));
        // Passes a literal string instead of a resolved resource, and a constant true as the sixth
        // argument regardless of edition.
        map.put(VisitCounterPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, "preference_topics_yourlocation_nvisit", -1, true, true, true));
        // The title resolved here is resolved again for RegionalFoodPlanner. Both entries follow
        // !enableGeneral.
        map.put(GourmetSpotPlanner.class.getName(), ConsentPreferenceFactory
                .createSingleWithOrder(R.string.emophrase_gourmet_spot_name, resources.getString(2131887209), R.string.preference_keys_yourlocation, true, true, !enableGeneral, R.drawable.view_emophrase_threed_icon_lony, R.drawable.view_emophrase_threed_icon_loni));
        map.put(RegionalFoodPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(2131887209), -1, true, true, !enableGeneral));

        // The sixth argument is the constant false, so the weather entries do not vary by edition.
        map.put(WeatherPlanner.class.getName(), ConsentPreferenceFactory
                .createSingleWithOrder(R.string.emophrase_wether_name, resources.getString(R.string.topic_weather_title), R.string.preference_keys_yourfuture, true, true, false, R.drawable.view_emophrase_threed_icon_wfny, 2131231919));
        // Reuses the weather title with -1 ids. It pairs with WeatherPlanner under the same
        // constant false.
        map.put(WeatherTopicPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_weather_title), -1, true, true, false));

        // The anniversary title is repeated for SolarTerm, Flower and MoonPhase. All four follow
        // isOversea.
        map.put(AnniversaryPlanner.class.getName(), ConsentPreferenceFactory
                .createSingleWithOrder(R.string.emophrase_anniversary_name, resources.getString(R.string.topic_prognosis_title), R.string.preference_keys_yourfuture, true, true, isOversea, R.drawable.view_emophrase_threed_icon_anny, R.drawable.view_emophrase_threed_icon_anni));
        map.put(SolarTermPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_prognosis_title), -1, true, true, isOversea));
        map.put(FlowerPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_prognosis_title), -1, true, true, isOversea));
        map.put(MoonPhasePlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_prognosis_title), -1, true, true, isOversea));
        // Has its own title and icon pair, but the same yourfuture key and isOversea condition as
        // the anniversary entry.
        map.put(FortuneTellingPlanner.class.getName(), ConsentPreferenceFactory
                .createSingleWithOrder(R.string.emophrase_fortune_telling_name, resources.getString(R.string.topic_fortune_telling_title), R.string.preference_keys_yourfuture, true, true, isOversea, R.drawable.view_emophrase_threed_icon_fvny, R.drawable.view_emophrase_threed_icon_fvni));
        // Uses createPreference, which takes one more boolean (false) before the icon pair than
        // createSingleWithOrder does.
        map.put(SyviVexPlanner.class.getName(), ConsentPreferenceFactory
                .createPreference(R.string.emophrase_train_delay_name, resources.getString(R.string.topic_train_delay_title), R.string.preference_keys_yourfuture, true, true, isOversea, false, R.drawable.view_emophrase_threed_icon_mony, R.drawable.view_emophrase_threed_icon_mond));
        // Both reconsent entries reuse the train-delay title. They pass false as the fifth
        // argument, where SyviVexPlanner passes true.
        map.put(RailEstimationPlanner.class.getName(), ConsentPreferenceFactory.createSingleWithReconsent(-1, resources.getString(R.string.topic_train_delay_title), -1, true, false, isOversea, false));
        map.put(SyviVexRequestPlanner.class.getName(), ConsentPreferenceFactory.createSingleWithReconsent(-1, resources.getString(R.string.topic_train_delay_title), -1, true, false, isOversea, false));

        // The pedometer group passes the constant false as the sixth argument, except for the goal
        // entry.
        map.put(PedometerPlanner.class.getName(), ConsentPreferenceFactory
                .createSingleWithOrder(R.string.emophrase_pedometer_name, resources.getString(R.string.topic_pedometer_title), R.string.preference_keys_handsetstatus, true, true, false, R.drawable.view_emophrase_threed_icon_wbny, R.drawable.view_emophrase_threed_icon_wbni));
        map.put(PedometerYesterdayPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_pedometer_title), -1, true, true, false));
        map.put(PedometerWeekPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_pedometer_title), -1, true, true, false));
        // The goal entry uses isNfp || isOversea, which always equals !enableGetoff.
        map.put(PedometerGoalPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_pedometer_title), -1, true, true, isNfp || isOversea));

        // Network, external-disk and internal-disk usage share the usage title and a constant
        // false.
        map.put(NetworkUsagePlanner.class.getName(), ConsentPreferenceFactory
                .createSingleWithOrder(R.string.emophrase_network_name, resources.getString(R.string.topic_usage_title), R.string.preference_keys_handsetstatus, true, true, false, R.drawable.view_emophrase_threed_icon_nwny, R.drawable.view_emophrase_threed_icon_nwni));
        map.put(ExternalDiskUsagePlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_usage_title), -1, true, true, false));
        map.put(InternalDiskUsagePlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_usage_title), -1, true, true, false));

        // Reuses the usage title even though it sits apart from the usage group.
        map.put(PhotopaPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_usage_title), -1, true, true, false));

        // Schedule and CareList use a constant false. EmoMemoSchedule instead follows
        // !speechAvailable.
        map.put(SchedulePlanner.class.getName(), ConsentPreferenceFactory
                .createSingleWithOrder(R.string.emophrase_schedule_name, resources.getString(R.string.topic_schedule_title), R.string.preference_keys_handsetstatus, true, true, false, R.drawable.view_emophrase_threed_icon_svny, R.drawable.view_emophrase_threed_icon_svni));
        map.put(EmoMemoSchedulePlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_schedule_title), -1, true, true, !speechAvailable));
        map.put(CareListPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_schedule_title), -1, true, true, false));

        // The version check is evaluated on each call. For example, version 3 gives true and
        // version 4 gives false.
        map.put(CallTriggerPlanner.class.getName(), ConsentPreferenceFactory
                .createSingleWithOrder(R.string.emophrase_calltrigger_name, resources.getString(R.string.topic_calltrigger_title), R.string.preference_keys_handsetstatus, true, true, BuildVersion.getVersion() < 4, R.drawable.view_emophrase_threed_icon_phny, R.drawable.view_emophrase_threed_icon_phni));
        // Same version condition as the call trigger, but the fifth argument is false.
        map.put(HangupTriggerPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_calltrigger_title), -1, true, false, BuildVersion.getVersion() < 4));
        // The alarm pair uses a constant false, so both entries are present with the same flags on
        // every edition.
        map.put(AlarmPlanner.class.getName(), ConsentPreferenceFactory
                .createSingleWithOrder(R.string.emophrase_alarm_name, resources.getString(R.string.topic_alarm_title), R.string.preference_keys_handsetstatus, true, true, false, R.drawable.view_emophrase_threed_icon_aly, 2131231919));
        map.put(AlarmTriggerPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, resources.getString(R.string.topic_alarm_title), -1, true, true, false));
        // Uses a false fifth argument, unlike most ordered entries, which pass true.
        map.put(NotificationCallerPlanner.class.getName(), ConsentPreferenceFactory
                .createSingleWithOrder(R.string.emophrase_notification_caller_name, resources.getString(R.string.topic_only_notification_title), R.string.preference_keys_handsetstatus, true, false, false, R.drawable.view_emophrase_threed_icon_nfny, 2131231899));

        // Both entries pass literal keys and follow !enableGetoff, matching the "getoff_train"
        // entry rather than the general location entries.
        map.put(GetoffStationPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, "preference_topics_yourlocation_getout_stastion", -1, true, true, !enableGetoff));
        map.put(OfficeInoutPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, "preference_topics_yourlocation_office_inout", -1, true, true, !enableGetoff));

        // Constant true as the sixth argument, like the visit counter and advertisement entries.
        map.put(MusicInfoPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, "preference_topics_handsetstatus_music", -1, true, true, true));
        // The key and the second argument are the same string. This is the only entry with false
        // as the fourth argument, and its sixth argument depends on whether a voice device is
        // present.
        map.put("preference_greet_more_talk_dftoff", ConsentPreferenceFactory
                .createSingleWithReconsent(R.string.feature_7stage_greeting_name, "preference_greet_more_talk_dftoff", -1, false, false, !VoiceUtility.hasVoiceDevice(context), false));

        // This entry and EmoMemoPlanner share the "preference_emomemo_enable" string and
        // !speechAvailable. They differ only in the first argument, so edits to one usually need
        // matching edits to the other.
        map.put("emomemo", ConsentPreferenceFactory
                .createSingleWithReconsent(R.string.feature_emomemo_name, "preference_emomemo_enable", -1, true, false, !speechAvailable, false));
        map.put(EmoMemoPlanner.class.getName(), ConsentPreferenceFactory
                .createSingleWithReconsent(-1, "preference_emomemo_enable", -1, true, false, !speechAvailable, false));

        // The prefecture-visit entry follows isOversea and passes a literal key.
        map.put(PrefVisitPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, "preference_topics_prefvisit", -1, true, true, isOversea));
        // AdvertiseId and EmoLogView carry a name resource id, a false fifth argument and a
        // constant false sixth argument.
        map.put("AdvertiseId", ConsentPreferenceFactory.createSingle(R.string.feature_advertise_id_name, "preference_advertise_id", -1, true, false, false));

        map.put("EmoLogView", ConsentPreferenceFactory.createSingle(R.string.feature_emolog_view_name, "preference_emolog", -1, true, false, false));

        // A constant true sixth argument, independent of edition.
        map.put(AdvertisementPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, "preference_topics_advertisement", -1, true, true, true));

        // The sixth argument is true exactly when TormeVanUtils reports that the device is
        // unsupported.
        map.put("tormevan", ConsentPreferenceFactory.createSingle(R.string.voice_wakeup_title, "preference_tormevan_enable", -1, true, true, !TormeVanUtils.isDeviceSupported(context)));

        // Every boolean here is constant, so this entry is identical on all editions and devices.
        map.put("calltrigger_with_name", ConsentPreferenceFactory
                .createSingleWithReconsent(R.string.feature_calltrigger_with_name, "preference_topics_handsetstatus_calltrigger_with_name", -1, true, false, false, false));

        // These two reconsent entries also use only constant flags and -1 for both ids.
        map.put("cocoro_id_link", ConsentPreferenceFactory.createSingleWithReconsent(-1, "preference_cocoro_id_link", -1, true, false, false, false));
        map.put("Emopa_off_log_upload", ConsentPreferenceFactory.createSingleWithReconsent(-1, "preference_emopa_off_log_upload", -1, true, false, false, false));

        // Both appliance planners share the "preference_appliance_linked" string and identical
        // flags.
        map.put(AppliancePlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, "preference_appliance_linked", -1, true, true, false));
        map.put(ApplianceSpeakPlanner.class.getName(), ConsentPreferenceFactory.createSingle(-1, "preference_appliance_linked", -1, true, true, false));

        // A new map is returned on every call and is not wrapped as unmodifiable, so the caller
        // owns it and may change it.
        return map;
    }
}
