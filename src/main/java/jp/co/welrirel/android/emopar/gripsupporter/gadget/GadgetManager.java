/*
 * Coordinates supporter gadgets, the topic planner and a set of gadget viewers. loadGadgets and
 * refreshGadgets build gadgets and register each as a planner topic. Each planner update rebuilds
 * an ordered active list, normally capped at five, plus a one- or two-entry cache used for next
 * and previous stepping. showGadget, onShowPlanner and onChanged pick a gadget; changeShowGadget
 * activates it only while a display is open; drawGadget pushes its views to every attached viewer
 * and into AppPreferences. startDisplay and stopDisplay count requesters by view name, and
 * listeners are registered with one background handler thread.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import gadget.DebugGadget;
import app.debug2.DebugGadget2;
import app.device.EyePrintSetting;
import app.device2.LorroDorManager;
import app.brain.SpeakDisplayConnector;
import app.brain.config.TopicPreferenceFilter;
import app.effect.DisplayEffectController;
import app.model.DialogueEvent;
import app.model.OutputType;
import app.model.PlannerManagerAdapter;
import app.model.SpeechPriority;
import app.model.TextHolder;
import settings.AppPreferences;
import settings.DataChangeListener;
import app.settings.PreferenceStore;
import app.speech2.SpeakPermissionChecker;
import app.util.DebugLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.advertisement.AdvertisementGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.alarm.AlarmGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.anniversary.AnniversaryGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.anniversary.FlowerGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.appliance.ApplianceGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.appliance.ApplianceSpeakGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.atm.AtmGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.backuprestore.BackupRestoreGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.cafe.CafeGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.carelist.CareListScheduleGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.carelist.CareListTodoGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.cinemaranking.CinemaRankingGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.cocorohome.CocoroHomeGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.cocoroid.BackupRecommendGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.conveni.ConvenienceStoreGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.demo.StoreDemoEndGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.demo.StoreDemoFirstGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.demo.StoreDemoSecondGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.demo.StoreDemoStartGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.dialoguerequest.BatteryRequestGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.dialoguerequest.DiskUsageRequestGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.dialoguerequest.SyviVexRequestGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.dialoguerequest.WeatherRequestGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.diskusage.ExternalDiskUsageGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.diskusage.InternalDiskUsageGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.emomemo.EmoMemoGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.emomemo.EmoMemoScheduleGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.emomemo.EmoMemoTriggerGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.encounter.EncounterGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.eventinfo.EventInfoGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.exttrigger.ExternalTriggerGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.famousspot.FamousSpotGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.finance.FinanceGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.fortunetelling.FortuneTellingGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.getoffStation.GetoffStationGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.gourmetspot.GourmetSpotGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.gpsrecommend.GpsRecommendGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.greeting.GreetingGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.healthsupport.BodyWeightUserInputReplyGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.healthsupport.UsedCaloriesGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.highway.SAPAGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.home.HomeGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.interview.InterviewGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.introduction.IntroductionGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.keyguard.KeyguardGadgetViewerFactory;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.localnews.LocalNewsGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.moonphase.MoonPhaseGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.mostfarvisit.MostFarVisitGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.mostfarvisit.MostFarVisitMonthGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.music.MusicInfoGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.networkusage.NetworkUsageGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.news.AlleLiaNewsGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.news.AlleLiaNewsRequestHeadlineGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.news.AlleLiaNewsRequestIdGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.news.NewsGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.news.NewsHeadlineGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.news.NewsHeadlineGadget2nd;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.news.NewsHeadlineGadget3rd;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.news.NewsSpeakGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.news.NewsSummaryGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.news.NewsWordHeadlineGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.news.RelatedNewsSpeakGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.nightview.NightViewGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.notification.NotificationCallerGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.office.OfficeInoutGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.operation.OperatingTimeGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.parking.ParkingNavigationGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.pedometer.PedometerGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.pedometer.PedometerGoalGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.pedometer.PedometerWeekGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.pedometer.PedometerYesterdayGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.permissionrequest.PermissionRequestGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.permissionrequest.PermissionRequestSpeakGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.prefvisit.PrefVisitGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.programrating.ProgramRatingGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.syvivex.SyviVexGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.syvivex.RailEstimationGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.railresetencourage.RailResetEncourageGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.recommend.SyvoLinGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.recommend.RecommendGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.reconsent.ReConsentGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.regionalfood.RegionalFoodGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.schedule.ScheduleGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.schedule.ScheduleOfficeInGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.solarterm.SolarTermGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.special.SpecialDayGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.station.StationGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.stayingtime.StayingTimeGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.talkstyle.TalkStyleGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.topic.GoogleTrendGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.tvrecommend.TvRecommendGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.update.UpdateInfoGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.visitcount.VisitCounterGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.voice.VoiceSearchGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.valdenia.ValdeNiaReplyGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.weather.WeatherGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.weather.WeatherTomorrowGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.weather.WeatherTopicGadget;

import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

/**
 * Acts as the callback target for the planner, every registered gadget, every attached viewer, the
 * speak channel and the comment controller, so all their notifications read and change the shared
 * fields below. Most methods that touch those fields synchronize on this instance.
 */
public final class GadgetManager
        implements PlannerManagerAdapter.Callback,
                   SupporterGadget.SupporterGadgetListener,
                   GadgetViewer.IGadgetViewerCallback,
                   SpeakDisplayConnector.Listener,
                   CommentController.Callback,
                   DataChangeListener,
                   SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Package-visible subset of gadget classes, assigned once in the static initializer below.
     * Unlike gadgetClasses it is static, so it can be read without a GadgetManager instance.
     */
    static final java.util.List<Class<? extends SupporterGadget>> allGadgetClasses;
    /**
     * Gadget classes that loadGadgets instantiates by reflection, in this order. Each class needs
     * a public constructor taking a single Context. A class without one throws
     * NoSuchMethodException, which loadGadgets prints and skips, so that gadget never becomes a
     * planner topic.
     */
    private final java.util.List<Class<? extends SupporterGadget>> gadgetClasses = Arrays.asList(
            CommentGadget.class, WeatherGadget.class, HomeGadget.class,
            StayingTimeGadget.class, ParkingNavigationGadget.class,
            ConvenienceStoreGadget.class, AtmGadget.class, StationGadget.class,
            ScheduleGadget.class, VisitCounterGadget.class,
            ExternalDiskUsageGadget.class, InternalDiskUsageGadget.class,
            NetworkUsageGadget.class, OperatingTimeGadget.class,
            FortuneTellingGadget.class, PedometerGadget.class,
            PedometerYesterdayGadget.class, RecommendGadget.class,
            AnniversaryGadget.class, FlowerGadget.class,
            NewsGadget.class, NewsSpeakGadget.class,NightViewGadget.class,
            FamousSpotGadget.class, EventInfoGadget.class,
            BatteryChargeGadget.class, AlarmGadget.class,
            SolarTermGadget.class, SAPAGadget.class, RegionalFoodGadget.class,
            GourmetSpotGadget.class, GreetingGadget.class,
            GpsRecommendGadget.class, EncounterGadget.class,
            CinemaRankingGadget.class, GoogleTrendGadget.class,
            UpdateInfoGadget.class, MusicInfoGadget.class,
            GetoffStationGadget.class, CafeGadget.class,
            ProgramRatingGadget.class, OfficeInoutGadget.class,
            TvRecommendGadget.class, AdvertisementGadget.class,
            BackupRestoreGadget.class, EmoMemoScheduleGadget.class,EmoMemoGadget.class,
            FinanceGadget.class, SpecialDayGadget.class,
            PermissionRequestGadget.class, IntroductionGadget.class,
            MostFarVisitGadget.class, UsedCaloriesGadget.class,
            PedometerGoalGadget.class, BodyWeightUserInputReplyGadget.class,
            ValdeNiaReplyGadget.class, PedometerWeekGadget.class,
            VoiceSearchGadget.class, SyvoLinGadget.class,
            PrefVisitGadget.class, MostFarVisitMonthGadget.class,
            EmoMemoTriggerGadget.class, InterviewGadget.class,
            WeatherTopicGadget.class, CareListTodoGadget.class,
            CareListScheduleGadget.class, NotificationCallerGadget.class,
            WeatherRequestGadget.class, BatteryRequestGadget.class,
            DiskUsageRequestGadget.class, StoreDemoStartGadget.class,
            StoreDemoEndGadget.class, StoreDemoFirstGadget.class,
            StoreDemoSecondGadget.class, RelatedNewsSpeakGadget.class,
            NewsHeadlineGadget.class, NewsHeadlineGadget2nd.class,
            NewsHeadlineGadget3rd.class, SyviVexGadget.class,
            SyviVexRequestGadget.class, RailEstimationGadget.class,
            RailResetEncourageGadget.class, TalkStyleGadget.class,
            WeatherTomorrowGadget.class, ScheduleOfficeInGadget.class,
            NewsSummaryGadget.class, ApplianceGadget.class,
            AlleLiaNewsGadget.class, AlleLiaNewsRequestIdGadget.class,
            AlleLiaNewsRequestHeadlineGadget.class,
            NewsWordHeadlineGadget.class, LocalNewsGadget.class,
            CocoroHomeGadget.class, ApplianceSpeakGadget.class,
            ReConsentGadget.class, BackupRecommendGadget.class,
            ExternalTriggerGadget.class, MoonPhaseGadget.class,
            PermissionRequestSpeakGadget.class
        );
    /**
     * registerGadget passes true as the second argument of planner.addTopic for any gadget whose
     * exact runtime class is in this list, and false otherwise. A subclass of a listed class does
     * not count.
     */
    private final java.util.List<Class<? extends SupporterGadget>> priorityGadgetClasses = Arrays.asList(
            GreetingGadget.class,
            AnniversaryGadget.class,
            OperatingTimeGadget.class,
            UpdateInfoGadget.class,
            ProgramRatingGadget.class,
            TvRecommendGadget.class,
            NewsSpeakGadget.class,
            SpecialDayGadget.class,
            IntroductionGadget.class,
            MostFarVisitGadget.class,
            BodyWeightUserInputReplyGadget.class,
            ValdeNiaReplyGadget.class,
            SyvoLinGadget.class,
            PrefVisitGadget.class,
            MostFarVisitMonthGadget.class,
            BackupRestoreGadget.class,
            PedometerWeekGadget.class,
            InterviewGadget.class,
            PedometerGoalGadget.class,
            WeatherTopicGadget.class,
            NotificationCallerGadget.class,
            WeatherRequestGadget.class,
            BatteryRequestGadget.class,
            DiskUsageRequestGadget.class,
            StoreDemoStartGadget.class,
            StoreDemoEndGadget.class,
            StoreDemoFirstGadget.class,
            StoreDemoSecondGadget.class,
            RelatedNewsSpeakGadget.class,
            NewsHeadlineGadget.class,
            NewsHeadlineGadget2nd.class,
            NewsHeadlineGadget3rd.class,
            SyviVexRequestGadget.class,
            RailEstimationGadget.class,
            TalkStyleGadget.class,
            WeatherTomorrowGadget.class,
            ScheduleOfficeInGadget.class,
            NewsSummaryGadget.class,
            AlleLiaNewsGadget.class,
            AlleLiaNewsRequestIdGadget.class,
            AlleLiaNewsRequestHeadlineGadget.class,
            NewsWordHeadlineGadget.class,
            CocoroHomeGadget.class,
            ApplianceSpeakGadget.class,
            BackupRecommendGadget.class,
            ExternalTriggerGadget.class,
            LocalNewsGadget.class,
            MoonPhaseGadget.class,
            PermissionRequestSpeakGadget.class
        );

    /**
     * Watches package install, change and removal so that refreshGadgets can pick up outside
     * planners. initialize registers it; release and stopListening unregister it.
     */
    private GadgetManagerReceiver packageReceiver = new GadgetManagerReceiver();
    private Context context;
    private final PreferenceStore storage;
    private LorroDorManager viewerHost;
    private SpeakDisplayConnector speakManager;
    private TopicPreferenceFilter planner;
    /**
     * Gadgets keyed by getGadgetName(), the same string passed to planner.addTopic, so the topic
     * names the planner reports can be looked up here. A second registration under the same name
     * replaces the first in this map.
     */
    private Map<String, SupporterGadget> gadgetMap = new HashMap<>();
    /**
     * Gadgets chosen by the last onPlanUpdate, in the planner's order. A gadget's position here is
     * the index that showGadget and onShowPlanner use. LinkedHashMap keeps that order stable for
     * keyAt.
     */
    private Map<String, SpeechPriority> activeGadgets = new LinkedHashMap<>();
    /**
     * Last value given to setAppWidgetEnabled. It is replayed to viewers attached later by
     * addAppWidgetViewer and addGadgetViewers.
     */
    private boolean appWidgetEnabled;

    /**
     * One or two topics used by the next and previous steps of showGadget. With two entries they
     * are the topic just before Comment and Comment itself; with one entry it is the last topic
     * the planner listed. cacheSize holds how many entries may be tried.
     */
    private Map<String, SpeechPriority> cacheGadgets = new LinkedHashMap<>();
    /**
     * True between the first startDisplay and the final stopDisplay. Only while true are gadgets
     * activated and timed.
     */
    private boolean showing = false;
    /**
     * View names that have called startDisplay without a matching stopDisplay. The display opens
     * when the first name joins and closes when the list becomes empty again.
     */
    private List<String> displayRequesters = new ArrayList<>();
    /**
     * Set when showGadget gets a USER_ACTION and cleared by startDisplay. While it is set, canShow
     * returns false until the next display opens.
     */
    private boolean userAction = false;
    /**
     * Token under which showComment locks and sets special planner priority. stopDisplay uses the
     * same token to clear it.
     */
    private TextHolder displayToken = new TextHolder("display");
    /**
     * Per-gadget timer. It is started when a gadget is activated during a display and stopped or
     * cancelled when the gadget is deactivated. stopDisplay drains it through removeExpired for
     * planner.setOutputted.
     */
    private TimeCounter timeCounter = new TimeCounter();
    /**
     * Attached viewers, at most one per view name, because addGadgetViewer drops a viewer whose
     * name is already listed. drawGadget and deliver fan out to each of them.
     */
    private List<GadgetViewer> viewers = new ArrayList<>();
    private EyePrintSetting dataHelper = null;
    /**
     * True only after addAppWidgetViewer attached a LiveUxWidgetGadgetViewer. drawGadget then also
     * records PRIORITY_CHANGE draws in the bubble history.
     */
    private boolean liteViewerActive = false;
    /**
     * Position of the shown gadget. After onPlanUpdate and the numbered case of showGadget it is a
     * position in activeGadgets, while the next and previous steps store a position in
     * cacheGadgets. getCurrentGadgetName reads it against activeGadgets, and the -1 stored by a
     * hide makes that name null.
     */
    private int currentIndex;
    /**
     * Number of cache entries that showNextCacheGadget and showPrevCacheGadget may try: 2 when
     * onPlanUpdate found Comment after the first topic, otherwise 1. onPlanUpdate also sends it to
     * the viewers as their level.
     */
    private int cacheSize = 1;
    /**
     * Forwards a button click in the full-screen activity to the planner as USER_CLICK_RESPONSE
     * for the current gadget. initialize registers it on the local broadcast manager and
     * stopListening unregisters it.
     */
    private BroadcastReceiver fullScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String gadgetName = GadgetManager.this.getCurrentGadgetName();
            // The clicked position travels as a string and becomes -1 when the intent has no
            // ExtraClickedPos. With no current gadget, the list holds a single null name.
            GadgetManager.this.planner.dispatch(DialogueEvent.USER_CLICK_RESPONSE, String.valueOf(intent.getIntExtra("ExtraClickedPos", -1)), Collections.singletonList(gadgetName));
        }
    };
    /**
     * Looper of the GadgetThread background thread. It is passed along with this listener wherever
     * the constructor, registerGadget or addGadgetViewer registers one.
     */
    private Handler handler;
    private CommentController commentController;
    /**
     * Full-screen text effect. startDisplay starts it; stopDisplay and the startSpeak message stop
     * it. It is replaced with a new controller when the live effect mode preference changes.
     */
    private DisplayEffectController liveEffect;

    static {
        allGadgetClasses = Arrays.asList(
                CommentGadget.class,
                ScheduleGadget.class,
                OperatingTimeGadget.class,
                PedometerGadget.class,
                PedometerYesterdayGadget.class,
                RecommendGadget.class,
                BatteryChargeGadget.class,
                GreetingGadget.class,
                GpsRecommendGadget.class,
                EncounterGadget.class,
                UpdateInfoGadget.class,
                GetoffStationGadget.class,
                OfficeInoutGadget.class,
                BackupRestoreGadget.class,
                EmoMemoScheduleGadget.class,EmoMemoGadget.class,
                PermissionRequestGadget.class,
                IntroductionGadget.class,
                UsedCaloriesGadget.class,
                PedometerGoalGadget.class,
                BodyWeightUserInputReplyGadget.class,
                ValdeNiaReplyGadget.class,
                VoiceSearchGadget.class,
                EmoMemoTriggerGadget.class,
                InterviewGadget.class,
                NotificationCallerGadget.class,
                WeatherRequestGadget.class,
                BatteryRequestGadget.class,
                DiskUsageRequestGadget.class,
                StoreDemoStartGadget.class,
                StoreDemoEndGadget.class,
                StoreDemoFirstGadget.class,
                StoreDemoSecondGadget.class,
                TalkStyleGadget.class,
                ScheduleOfficeInGadget.class,
                CocoroHomeGadget.class,
                ReConsentGadget.class,
                BackupRecommendGadget.class,
                ExternalTriggerGadget.class,
                PermissionRequestSpeakGadget.class
        );
    }

    /**
     * Wires this manager into its collaborators without building any gadget; loadGadgets does
     * that, and initialize attaches the main viewers and receivers.
     */
    public GadgetManager(Context context, TopicPreferenceFilter planner, IScenarioManager scenarioManager, LorroDorManager viewerHost, SpeakDisplayConnector speakManager) {
        this.context = context;
        this.planner = planner;
        this.viewerHost = viewerHost;
        this.speakManager = speakManager;

        storage = new PreferenceStore(context);

        // The handler thread must be running before anything below is registered. Each
        // registration here, including addGadgetViewer reached through addAppWidgetViewer, hands
        // over this handler and would otherwise get null.
        HandlerThread t = new HandlerThread("GadgetThread");
        t.start();
        handler = new Handler(t.getLooper());

        speakManager.addListenerWithHandler(SpeakDisplayConnector.Channel.Speak, this, handler);
        planner.setCallback(this, handler);
        commentController = new ValvoRioCommentController(context, scenarioManager, handler, this);

        // Registering for key_appwidget_enable lets onDataChanged swap the app-widget viewer and
        // the lite viewer when the setting flips. An app-widget viewer is added here at once only
        // when an app widget exists or the keyguard viewer type is GadgetViewer.
        AppPreferences.getInstance().registerListener("key_appwidget_enable", this);
        if (AppWidgetGadgetViewer.hasAppWidget(context) || KeyguardGadgetViewerFactory.getViewerType(context) == KeyguardGadgetViewerFactory.GadgetViewerType.GadgetViewer) {
            addAppWidgetViewer();
        }

        this.liveEffect = new DisplayEffectController(context, false);
        // Lets onSharedPreferenceChanged rebuild liveEffect when preference_live_effect_mode
        // changes.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);

        // The isEnabled result of dataHelper decides, in startDisplay, whether the live effect is
        // shown. release unregisters it.
        this.dataHelper = new EyePrintSetting(context);
        this.dataHelper.register();
    }

    /**
     * Returns the name at currentIndex in activeGadgets. It is null when the index is out of
     * range, for example -1 after a hide, or any index once activeGadgets is empty.
     */
    private String getCurrentGadgetName() {
        return keyAt(activeGadgets, currentIndex);
    }

    /**
     * Walks the map in iteration order to the given position, so a lookup costs up to index steps.
     * A negative or too-large index returns null rather than throwing. Example: for the map
     * {Weather, Home, Comment}, index 2 gives Comment and index 3 gives null.
     */
    private String keyAt(Map<String, SpeechPriority> map, int index) {
        if (index >= 0 && index < map.size()) {
            Iterator<String> it = map.keySet().iterator();
            int i = 0;
            while (it.hasNext()) {
                String key = it.next();
                if (i++ == index) {
                    return key;
                }
            }
        }
        return null;
    }

    private void logDebug(String log) {
    }

    /**
     * Gathers the visible text of a view tree depth-first, appending a comma after each non-empty
     * TextView; drawGadget stores the result as the gadget's text. Example: a group with TextViews
     * Sunny, an empty one and Tokyo yields "Sunny,Tokyo," because the empty one is skipped.
     */
    public static String collectText(ViewGroup group) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); ++i) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                texts.append(collectText((ViewGroup)child));
            } else if (child instanceof TextView) {
                String text = ((TextView)child).getText().toString();
                if (!text.equals("")) {
                    texts.append(text);
                    texts.append(",");
                }
            }
        }

        // The 100-character cap is applied at every level of the recursion. A nested group's text
        // is cut to 100 characters before it is appended, and the outer result is cut again; the
        // cut can fall inside a word.
        if (texts.length() > 100) {
            texts.setLength(100);
        }

        return texts.toString();
    }

    /**
     * Steps forward through cacheGadgets from currentIndex, wrapping to 0, and shows the first
     * entry that the planner still lists as not INVISIBLE. Returns the index shown, or
     * currentIndex unchanged when no entry qualified. Example: cache {Home, Comment}, cacheSize 2,
     * currentIndex 0 and Comment INVISIBLE: index 1 is rejected, index 0 (Home) is shown, and 0 is
     * returned.
     */
    private int showNextCacheGadget(final int currentIndex, final GadgetViewer.ShowReason reason, final String speaker) {
        // With zero or one active gadget the cache is bypassed and index 0 is used. With none
        // active, the name is null and changeShowGadget only stops the current gadget.
        if (this.activeGadgets.size() <= 1) {
            final String name = this.keyAt(this.activeGadgets, 0);
            this.changeShowGadget(0, name, reason, speaker);
            return 0;
        }
        // Visibility is checked against the planner's current active topics, not against the
        // priorities stored in cacheGadgets. A topic that turned INVISIBLE since the last
        // onPlanUpdate is therefore skipped.
        final Map<String, SpeechPriority> mActiveTopics = this.planner.getActiveTopics();
        int nextIndex = currentIndex;
        int count = 0;
        int tried;
        // at most cacheSize entries are tried
        while (true) {
            tried = count + 1;
            if (count >= this.cacheSize) {
                break;
            }
            // The index is incremented first and then wrapped. With a one-entry cache the index
            // becomes 0 each time, including from -1 after a hide.
            if (this.cacheGadgets.size() <= ++nextIndex) {
                nextIndex = 0;
            }
            final String name = this.keyAt(this.cacheGadgets, nextIndex);
            if (name == null) {
                DebugLog.debugLog("GadgetManager", "nextCacheGadget() is null");
            } else {
                if (mActiveTopics.containsKey(name) && mActiveTopics.get(name) != SpeechPriority.INVISIBLE) {
                    this.changeShowGadget(nextIndex, name, reason, speaker);
                    break;
                }
                DebugLog.debugLog("GadgetManager", "nextCacheGadget(" + name + ") is INVISIBLE");
            }
            count = tried;
        }
        // tried exceeds cacheSize only when the loop ran out of tries; after a successful show it
        // stays at most cacheSize. Example: with cacheSize 1 and the single entry INVISIBLE, count
        // becomes 1 and tried becomes 2, so currentIndex is returned and nothing is shown or
        // stopped.
        if (tried > this.cacheSize) {
            return currentIndex;
        }
        return nextIndex;
    }

    /**
     * Mirror of showNextCacheGadget that steps backwards, wrapping from -1 to the last cache
     * index. The same try limit and return rule apply.
     */
    private int showPrevCacheGadget(final int currentIndex, final GadgetViewer.ShowReason reason, final String speaker) {
        if (this.activeGadgets.size() <= 1) {
            final String name = this.keyAt(this.activeGadgets, 0);
            this.changeShowGadget(0, name, reason, speaker);
            return 0;
        }
        final Map<String, SpeechPriority> mActiveTopics = this.planner.getActiveTopics();
        int nextIndex = currentIndex;
        int count = 0;
        int tried;
        // at most cacheSize entries are tried
        while (true) {
            tried = count + 1;
            if (count >= this.cacheSize) {
                break;
            }
            // From currentIndex 0 with cache {Home, Comment}, this wraps to 1, which is Comment.
            if (--nextIndex < 0) {
                nextIndex = this.cacheGadgets.size() - 1;
            }
            final String name = this.keyAt(this.cacheGadgets, nextIndex);
            if (name == null) {
                DebugLog.debugLog("GadgetManager", "prevCacheGadget() is null");
            } else {
                if (mActiveTopics.containsKey(name) && mActiveTopics.get(name) != SpeechPriority.INVISIBLE) {
                    this.changeShowGadget(nextIndex, name, reason, speaker);
                    break;
                }
                DebugLog.debugLog("GadgetManager", "prevCacheGadget() " + name + " is INVISIBLE");
            }
            count = tried;
        }
        if (tried > this.cacheSize) {
            return currentIndex;
        }
        return nextIndex;
    }

    private void removeAppWidgetViewer() {
        this.removeGadgetViewer("AppWidgetGadgetViewer");
    }

    /**
     * Detaches and drops every viewer with the given name, calling onDetach before detachCallback,
     * and returns whether any was removed. Removal goes through the iterator so the list can
     * shrink during the walk.
     */
    private boolean removeGadgetViewer(String viewName) {
        DebugLog.debugLog("GadgetManager", "removeGadgetViewer(" + viewName + ")");
        Iterator<GadgetViewer> it = this.viewers.iterator();
        boolean ret = false;
        while (it.hasNext()) {
            final GadgetViewer viewer = it.next();
            if (viewName.equals(viewer.getViewName())) {
                viewer.onDetach();
                viewer.detachCallback();
                it.remove();
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Stops the gadget at currentIndex: its timer ends and, if it is still active, it is
     * deactivated. Does nothing when no gadget is current. Callers must run this before moving
     * currentIndex, or a different gadget would be stopped.
     */
    private void stopCurrentGadget(final GadgetViewer.ShowReason reason) {
        String name = this.getCurrentGadgetName();
        if (name == null) {
            return;
        }
        final SupporterGadget gadget = this.gadgetMap.get(name);
        // A priority change or a speak switch cancels the gadget's timing. Any other reason, such
        // as the SCREEN_ON used by stopDisplay, stops it instead; TimeCounter decides what each of
        // the two means for removeExpired.
        if (reason == GadgetViewer.ShowReason.PRIORITY_CHANGE || reason == GadgetViewer.ShowReason.SPEAK) {
            this.timeCounter.cancel(name);
        } else {
            this.timeCounter.stop(name);
        }
        // A gadget drawn while no display was open was never activated. It is deactivated only if
        // it reports being active.
        if (gadget.isActive()) {
            DebugLog.debugLog("GadgetManager", "stopGadget() " + gadget.getClassName() + ".onStop() reason:" + reason);
            gadget.deactivate();
        }
    }

    /**
     * Gives each outside app's planner (a receiver of the request_priority action, registered by
     * ExternalPlannerWatcher under the receiver's name) an ExternalGadget of that name, so that
     * its topic passes the planner filter and the viewers can show it.
     */
    private synchronized void refreshGadgets(Context context) {
        // Each receiver of the request_priority action is looked up by its class name, and
        // receivers without activityInfo are skipped. This method only adds gadgets; a gadget
        // whose package is later removed stays registered.
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(new Intent("jp.co.welrirel.android.emopar.intent.action.request_priority"), 0)) {
            if (info.activityInfo == null) {
                continue;
            }
            // Receivers whose name is already a key of gadgetMap are skipped, so repeated package
            // broadcasts do not build another gadget for them.
            if (!this.gadgetMap.containsKey(info.activityInfo.name)) {
                // The anonymous subclass makes getGadgetName return getClassName(). That string
                // becomes the gadgetMap key and the planner topic in registerGadget.
                final SupporterGadget gadget = new ExternalGadget(this.context, info.activityInfo.name) {
                    @Override
                    public String getGadgetName() {
                        return getClassName();
                    }
                };
                gadget.setHost(this.viewerHost);
                this.registerGadget(gadget);
            }
        }
    }

    /**
     * Reads the flag that addGadgetViewers and onDataChanged set, and that removeLiteGadgetViewers
     * and the widget-enable path of onDataChanged clear.
     */
    public static boolean isLiteGadgetViewerEnabled() {
        return AppPreferences.getInstance().getBoolean("key_enable_lite_gadget_viewer");
    }

    /**
     * Adds the app-widget style viewer only on a legacy model outside the Nfp edition; on other
     * editions it returns after clearing liteViewerActive. Which viewer is added depends on
     * whether SystemServiceManager reports its library available.
     */
    private void addAppWidgetViewer() {
        this.liteViewerActive = false;
        if (EditionUtility.isNfpEdition(this.context)) {
            return;
        }
        if (!EditionUtility.isLegacyModel()) {
            return;
        }
        if (SystemServiceManager.checkLibraryAvailable(this.context)) {
            this.addGadgetViewer(new BlankWidgetGadgetViewer(this.context));
            DebugLog.debugLog("GadgetManager", "addAppWidgetGadgetViewer, vivid");
        } else {
            this.addGadgetViewer(new LiveUxWidgetGadgetViewer(this.context));
            this.liteViewerActive = true;
        }
        // Once a viewer is added, every viewer gets the stored widget flag and a level equal to
        // the number of active gadgets. The lock keeps onPlanUpdate, which shares it, from
        // rebuilding activeGadgets during the read.
        synchronized (this) {
            this.setAppWidgetEnabled(this.appWidgetEnabled);
            final int size = this.activeGadgets.size();
            this.logDebug("addAppWidgetGadgetViewer() update gadget size " + size);
            for (final GadgetViewer gadgetViewer : this.viewers) {
                gadgetViewer.setLevel(size);
            }
        }
    }

    /**
     * Adds a viewer unless one with the same view name is already attached; a duplicate is
     * discarded without onAttach. The callback and handler are set before onAttach.
     */
    private void addGadgetViewer(GadgetViewer viewer) {
        DebugLog.debugLog("GadgetManager", "addGadgetViewer(" + viewer.getViewName() + ")");
        final String viewName = viewer.getViewName();
        for (final GadgetViewer gadgetViewer : this.viewers) {
            if (viewName.equals(gadgetViewer.getViewName())) {
                DebugLog.debugLog("GadgetManager", viewer.getViewName() + " is already registered.");
                return;
            }
        }
        this.viewers.add(viewer);
        viewer.setCallback(this, this.handler);
        viewer.onAttach();
    }

    /**
     * Switches the shown gadget. While a display is open, the current gadget is stopped with the
     * same reason, and the new one is timed and activated before it is drawn; with no display open
     * it is only drawn. A null name only stops the current gadget. currentIndex still refers to
     * the old gadget here, which is why callers update it after this returns.
     */
    private void changeShowGadget(final int currentIndex, final String name, final GadgetViewer.ShowReason reason, final String speaker) {
        if (this.showing) {
            this.stopCurrentGadget(reason);
        }
        if (name == null) {
            DebugLog.debugLog("GadgetManager", "changeShowGadget(null)");
        } else {
            DebugLog.debugLog("GadgetManager", "changeShowGadget(" + name + ")");
            final SupporterGadget gadget = this.gadgetMap.get(name);
            if (this.showing) {
                this.timeCounter.start(name);
                DebugLog.debugLog("GadgetManager", gadget.getClassName() + ".onStart()");
                gadget.activate();
            }
            this.drawGadget(currentIndex, gadget, reason, speaker);
        }
    }

    /**
     * Detaches every viewer except the one named AppWidgetGadgetViewer, then clears the lite
     * viewer flag. release and stopListening use it.
     */
    private void removeLiteGadgetViewers() {
        final Iterator<GadgetViewer> iterator = this.viewers.iterator();
        while (iterator.hasNext()) {
            final GadgetViewer gadgetViewer = iterator.next();
            if ("AppWidgetGadgetViewer".equals(gadgetViewer.getViewName())) {
                continue;
            }
            gadgetViewer.onDetach();
            iterator.remove();
        }
        AppPreferences.getInstance().putBoolean("key_enable_lite_gadget_viewer", false);
    }

    /**
     * Removes every registered gadget's topic from the planner before clearing the map, so the
     * planner keeps no topic this manager can no longer look up.
     */
    private synchronized void releaseGadgets() {
        final Iterator<SupporterGadget> iterator = this.gadgetMap.values().iterator();
        while (iterator.hasNext()) {
            this.planner.removeTopic(iterator.next().getGadgetName());
        }
        this.gadgetMap.clear();
    }

    /**
     * Only withKeyguardViewer decides whether a keyguard viewer is attached, while the keyguard
     * viewer type and the edition flags decide which full-screen viewer is attached.
     */
    private void addGadgetViewers(final boolean withKeyguardViewer) {
        // On the Nfp edition a sub-LCD viewer is attached first, regardless of the other flags.
        if (EditionUtility.isNfpEdition(this.context)) {
            this.addGadgetViewer(new SubLcdGadgetViewer(this.context, this.viewerHost));
        }
        // The keyguard viewer is added only when withKeyguardViewer is true.
        if (withKeyguardViewer) {
            this.addGadgetViewer(KeyguardGadgetViewerFactory.createViewer(this.context));
        }
        final KeyguardGadgetViewerFactory.GadgetViewerType viewerType = KeyguardGadgetViewerFactory.getViewerType(this.context);
        // The first branch is taken when withKeyguardViewer is false, or when the type is NullViewer
        // on a non-NextLite edition. isNfpEdition then gets ActivityGadgetViewer; any other edition
        // gets the full-screen viewer and the lite flag.
        if (!withKeyguardViewer || (viewerType == KeyguardGadgetViewerFactory.GadgetViewerType.NullViewer && !EditionUtility.isNextLiteEdition(this.context))) {
            if (EditionUtility.isNfpEdition(this.context)) {
                this.addGadgetViewer(new ActivityGadgetViewer(this.context, this.speakManager, this.viewerHost));
            } else {
                this.addGadgetViewer(new VividFullScreenGadgetViewer(this.context));
                // Turns the lite viewer flag on, which isLiteGadgetViewerEnabled reports.
                AppPreferences.getInstance().putBoolean("key_enable_lite_gadget_viewer", true);
            }
        } else if (viewerType == KeyguardGadgetViewerFactory.GadgetViewerType.BlankGadgetViewer || EditionUtility.isNextLiteEdition(this.context)) {
            // A repeat VividFullScreenGadgetViewer is dropped by addGadgetViewer's name check.
            // VividGadgetViewer receives the current widget flag at once.
            this.addGadgetViewer(new VividFullScreenGadgetViewer(this.context));
            final VividGadgetViewer vividGadgetViewer = new VividGadgetViewer(this.context, this.viewerHost);
            this.addGadgetViewer(vividGadgetViewer);
            vividGadgetViewer.enableAppWidget(this.appWidgetEnabled);
        }
    }

    /**
     * Renders a gadget to every viewer. Views come from loadViews for the gadget name, otherwise
     * from getViews; with neither, nothing is drawn or stored. The same call publishes the
     * gadget's intent, display name, collected text, views and class name to AppPreferences, so
     * readers outside this class see the last drawn gadget.
     */
    private void drawGadget(int currentIndex, final SupporterGadget gadget, final GadgetViewer.ShowReason reason, final String speaker) {
        RemoteViews remoteViews = gadget.loadViews(gadget.getGadgetName());
        if (remoteViews == null) {
            remoteViews = gadget.getViews();
        }
        if (remoteViews == null) {
            DebugLog.logError("GadgetManager", "drawGadget(" + currentIndex + ", " + gadget.getClassName() + ") null view");
            return;
        }
        DebugLog.debugLog("GadgetManager", "drawGadget(" + currentIndex + ", " + gadget.getClassName() + ")");
        Intent infoIntent = gadget.getIntent();
        // A Comment shown for speech with no intent of its own borrows the intent of the gadget
        // named by CommentData's extra, when that name is registered.
        if (infoIntent == null && reason == GadgetViewer.ShowReason.SPEAK && "Comment".equals(gadget.getGadgetName())) {
            String cmntExt = CommentData.getInstance().getExtra();
            if (cmntExt != null) {
                SupporterGadget cmntGadget = this.gadgetMap.get(cmntExt);
                if (cmntGadget != null) {
                    DebugLog.debugLog("GadgetManager", "Use InfoIntent of CommentGadget from " + cmntExt);
                    infoIntent = cmntGadget.getIntent();
                }
            }
        }
        // nameEx identifies the drawing. A Comment is named after CommentData's extra plus
        // _cmtgdt, and NewsSpeak gets the NewsSpeakLine preference appended, so different comments
        // or news lines get distinct names. Example: the extra Weather gives Weather_cmtgdt.
        String nameEx = gadget.getGadgetName();
        if ("Comment".equals(nameEx)) {
            nameEx = CommentData.getInstance().getExtra() + "_cmtgdt";
        } else if ("NewsSpeak".equals(nameEx)) {
            nameEx += AppPreferences.getInstance().getString("NewsSpeakLine");
        }
        String backgroundAsset;
        // The background takes precedence over getFullScreenWallpaper() as the asset passed to viewers.
        if ((backgroundAsset = gadget.getBackground()) == null) {
            backgroundAsset = gadget.getFullScreenWallpaper();
        }
        // The stored copy is cloned before inflation and kept apart from the views handed to
        // viewers. Changes on the viewer side therefore do not reach the copy kept in
        // AppPreferences and the bubble history.
        final RemoteViews storedRemoteViews = remoteViews.clone();
        String className = gadget.getClass().getName();
        // apply inflates the views with no parent, and the result is cast to ViewGroup so that
        // collectText can read its text.
        String gadgetText = collectText((ViewGroup) storedRemoteViews.apply(this.context, null));
        AppPreferences.getInstance().putObject("KeyGadgetInfoIntent", infoIntent);
        AppPreferences.getInstance().putString("KeyGadgetInfoName", nameEx);
        AppPreferences.getInstance().putString("KeyGadgetInfoText", gadgetText);
        AppPreferences.getInstance().putObject("KeyGadgetRemoteViews", storedRemoteViews);
        AppPreferences.getInstance().putString("KeyGadgetClassName", className);

        // Each viewer gets its own clone of the views and its own GadgetContents. Its pending
        // intent is built from the same name, text, stored views and class name that were just
        // published.
        for (final GadgetViewer gadgetViewer : this.viewers) {
            final GadgetContents gadgetContents = new GadgetContents(remoteViews.clone(),
                DelayedIntentSender.createPendingIntent(this.context, infoIntent, nameEx, gadgetText, storedRemoteViews, className),
                gadget.createSettingsIntent(),
                gadget.getClickIntent(), infoIntent, null, gadget.getText(),
                gadget.getGroup(), gadget.getSubtitle(),
                gadget.getBackgroundPath(), backgroundAsset,
                gadget.getIconPath(), gadget.getIconResId(), gadget.isTransparent(),
                gadget.isClickable(), gadget.isCompact(), gadget.isShadeEnabled(),
                gadget.isAnimationFrozen(), gadget.createViews());
            gadgetViewer.onShowGadget(currentIndex, gadgetContents, reason, speaker);
        }
        // Only draws caused by speech or screen-on are added to the bubble history, plus priority
        // changes while the LiveUx widget viewer is active. User steps and REQUEST_GADGET redraws
        // are not added.
        if (reason.equals(GadgetViewer.ShowReason.SPEAK) || reason.equals(GadgetViewer.ShowReason.SCREEN_ON) || (reason.equals(GadgetViewer.ShowReason.PRIORITY_CHANGE) && this.liteViewerActive)) {
            GadgetBubbleHistory.addToHistory(this.context, gadget.getClass().getName(), gadget.getIntent(), gadget.getBackgroundAlpha(), storedRemoteViews, nameEx);
        }
    }

    /**
     * Returns the current gadget object, or null when no name is current or the name has no
     * registered gadget.
     */
    private SupporterGadget getCurrentGadget() {
        String name = this.getCurrentGadgetName();
        if (name == null) {
            return null;
        }
        return this.gadgetMap.get(name);
    }

    /**
     * Builds every class in gadgetClasses with its Context constructor, gives it the viewer host
     * and registers it. Then, when debug logging is on, it adds the two debug gadgets, and finally
     * any outside planners found by refreshGadgets. A constructor failure only prints a stack
     * trace and skips that class. Calling this again builds new instances that replace the old
     * ones under the same names.
     */
    public synchronized void loadGadgets() {
        for (final Class c : this.gadgetClasses) {
            try {
                final SupporterGadget gadget = (SupporterGadget) c.getConstructor(Context.class).newInstance(this.context);
                gadget.setHost(this.viewerHost);
                this.registerGadget(gadget);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        if (DebugLog.isEnabled()) {
            final SupporterGadget gadget = new DebugGadget(this.context);
            gadget.setHost(this.viewerHost);
            this.registerGadget(gadget);
            final SupporterGadget secondDebugGadget = new DebugGadget2(this.context);
            secondDebugGadget.setHost(this.viewerHost);
            this.registerGadget(secondDebugGadget);
        }
        this.refreshGadgets(this.context);
    }

    @Override
    public synchronized void onPlanUpdate(final boolean b) {
        if (this.showing && !b) {
            DebugLog.debugLog("GadgetManager", "onChangePlannerPriority(false) but ignore because showing.");
            return;
        }
        DebugLog.debugLog("GadgetManager", "onChangePlannerPriority(" + b + ")");
        // The old set is torn down first. The current gadget is stopped with PRIORITY_CHANGE,
        // which cancels its timing, and every previously active gadget gets onPause.
        this.stopCurrentGadget(GadgetViewer.ShowReason.PRIORITY_CHANGE);
        for (final String key : this.activeGadgets.keySet()) {
            if (this.gadgetMap.containsKey(key)) {
                DebugLog.debugLog("GadgetManager", key + ".onRelease()");
                this.gadgetMap.get(key).onPause();
            }
        }
        this.activeGadgets.clear();
        this.cacheGadgets.clear();
        final Map<String, SpeechPriority> activeTopics = this.planner.getActiveTopics();
        SpeechPriority emoMemoTriggerPriority = SpeechPriority.INVISIBLE;
        // cacheGadgets ends up holding the last topic seen before the loop stops. If Comment
        // appears after the first position, the topic just before it and Comment are kept, and
        // cacheSize becomes 2. Example: topics Weather, Home, Comment, News give {Home, Comment}.
        // Topics Comment, Weather give {Weather} with cacheSize 1, because a leading Comment is
        // treated like any other topic.
        this.cacheSize = 1;
        int n = 0;
        for (final Map.Entry<String, SpeechPriority> entry : activeTopics.entrySet()) {
            final String key = entry.getKey();
            final SpeechPriority speechPriority = entry.getValue();
            if ("Comment".equals(key) && n != 0) {
                this.cacheSize = 2;
                this.cacheGadgets.put(key, speechPriority);
                break;
            }
            ++n;
            this.cacheGadgets.clear();
            this.cacheGadgets.put(key, speechPriority);
        }
        for (final Map.Entry<String, SpeechPriority> entry : activeTopics.entrySet()) {
            // Once five gadgets are active, only SPECIAL_HIGH topics are still added, so the list
            // can grow past five. This check comes before the EmoMemoTrigger branch, so that topic
            // is also dropped past the cap unless it is SPECIAL_HIGH.
            if (5 <= this.activeGadgets.size() && !SpeechPriority.SPECIAL_HIGH.equals(entry.getValue())) {
                continue;
            }
            final String key = entry.getKey();
            // EmoMemoTrigger is held back here and appended after all the others below, so when it
            // is kept it is last in activeGadgets.
            if ("EmoMemoTrigger".equals(key)) {
                emoMemoTriggerPriority = entry.getValue();
            }
            else if ((key.equals("SyviVexRequest") || key.equals("SyviVex")) && (this.activeGadgets.containsKey("SyviVexRequest") || this.activeGadgets.containsKey("SyviVex"))) {
                // Only the first of SyviVexRequest and SyviVex in planner order is kept.
                continue;
            }
            else {
                this.activeGadgets.put(key, entry.getValue());
                if (this.gadgetMap.containsKey(key)) {
                    DebugLog.debugLog("GadgetManager", key + ".onPrepare()");
                    this.gadgetMap.get(key).onResume();
                }
            }
        }
        // An INVISIBLE value here means EmoMemoTrigger was absent, skipped by the cap, or itself
        // INVISIBLE. In each of these cases it is not added.
        if (emoMemoTriggerPriority != SpeechPriority.INVISIBLE) {
            this.activeGadgets.put("EmoMemoTrigger", emoMemoTriggerPriority);
            if (this.gadgetMap.containsKey("EmoMemoTrigger")) {
                DebugLog.debugLog("GadgetManager", "EmoMemoTrigger" + ".onPrepare()");
                this.gadgetMap.get("EmoMemoTrigger").onResume();
            }
        }
        if (DebugLog.isEnabled()) {
            int index = 0;
            for (final Map.Entry<String, SpeechPriority> entry : this.activeGadgets.entrySet()) {
                DebugLog.debugLog("GadgetManager", index + " " + this.gadgetMap.get(entry.getKey()).getClassName() + " " + entry.getValue());
                ++index;
            }
        }
        // The rebuilt list starts at its first gadget. Viewers receive cacheSize (1 or 2) as their
        // level here, whereas addAppWidgetViewer sends the active gadget count.
        this.currentIndex = 0;
        this.logDebug("onChangePlannerPriority() update gadget size " + cacheSize);
        for (GadgetViewer gadgetViewer : viewers) {
            gadgetViewer.setLevel(cacheSize);
        }
        // With no display open, the first active gadget is drawn without being activated, so the
        // viewers show the new head of the list. During a display nothing is drawn here.
        if ((!this.showing) && (!this.activeGadgets.isEmpty())) {
            String name = (String) this.activeGadgets.keySet().toArray()[0];
            drawGadget(0, this.gadgetMap.get(name), GadgetViewer.ShowReason.PRIORITY_CHANGE, "PlannerManager");
        }
    }

    /**
     * Makes a gadget known. Its listener is set to this manager with the handler, it is stored by
     * name, and its name is added as a planner topic. It shares the instance lock with
     * onPlanUpdate and refreshGadgets.
     */
    public synchronized void registerGadget(final SupporterGadget gadget) {
        gadget.setListener(this, handler);
        gadgetMap.put(gadget.getGadgetName(), gadget);
        planner.addTopic(gadget.getGadgetName(), priorityGadgetClasses.contains(gadget.getClass()));
    }

    @Override
    public synchronized void onChanged(final SupporterGadget gadget) {
        final SupporterGadget currentGadget = this.getCurrentGadget();
        if (currentGadget != null && currentGadget.getClassName().equals(gadget.getClassName())) {
            this.drawGadget(this.currentIndex, gadget, GadgetViewer.ShowReason.REQUEST_GADGET, gadget.getClassName());
        }
    }

    @Override
    public void onStateChanged(final String s, final int n) {
    }

    @Override
    public synchronized void onShowPlanner(final String s) {
        DebugLog.debugLog("GadgetManager", "onShowPlanner(" + s + ")");
        int n = 0;
        for (final String s2 : this.activeGadgets.keySet()) {
            if (s2.equals(s)) {
                this.showGadget("Speak", n, GadgetViewer.ShowReason.SPEAK);
            }
            ++n;
        }
    }

    @Override
    public synchronized void showGadget(final String speaker, int index, final GadgetViewer.ShowReason reason) {
        DebugLog.debugLog("GadgetManager", "changeGadget(" + speaker + ", " + index + ", " + reason + ")");
        // A USER_ACTION makes canShow return false until the next startDisplay.
        if (reason == GadgetViewer.ShowReason.USER_ACTION) {
            this.userAction = true;
        }
        // -3: hide, -2: previous, -1: next, otherwise the position in the active gadgets
        switch (index) {
            case -3: {
                this.changeShowGadget(-1, null, reason, speaker);
                this.currentIndex = -1;
                return;
            }
            case -2: {
                this.currentIndex = this.showPrevCacheGadget(this.currentIndex, reason, speaker);
                return;
            }
            case -1: {
                this.currentIndex = this.showNextCacheGadget(this.currentIndex, reason, speaker);
                return;
            }
            default: {
                // An out-of-range position leaves both the display and currentIndex unchanged.
                if (index < 0) {
                    return;
                }
                if (index >= this.activeGadgets.size()) {
                    return;
                }
                final Iterator<String> iterator = this.activeGadgets.keySet().iterator();
                int n = 0;
                while (iterator.hasNext()) {
                    final String name = iterator.next();
                    if (n++ == index) {
                        final SupporterGadget currentGadget = this.getCurrentGadget();
                        // While Comment is shown and the cache holds two entries, a numbered
                        // request does not switch gadgets. currentIndex is only set to Comment's
                        // cache position, which is 1 in the cache that onPlanUpdate builds, and
                        // the display stays on Comment.
                        if (currentGadget != null && "Comment".equals(currentGadget.getGadgetName()) && this.cacheSize == 2) {
                            final Iterator<String> cacheIterator = this.cacheGadgets.keySet().iterator();
                            n = 0;
                            while (cacheIterator.hasNext() && !"Comment".equals(cacheIterator.next())) {
                                ++n;
                            }
                            this.currentIndex = n;
                            return;
                        }
                        // changeShowGadget runs before currentIndex moves, so it stops the
                        // previously current gadget.
                        this.changeShowGadget(index, name, reason, speaker);
                        this.currentIndex = index;
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Opens a display on the first requester and activates and times the current gadget.
     */
    @Override
    public synchronized void startDisplay(final String viewName) {
        DebugLog.debugLog("GadgetManager", "startDisplay(" + viewName + ")");
        // A view name that already has an open request is ignored, so repeated calls from one
        // viewer count once.
        if (this.displayRequesters.contains(viewName)) {
            return;
        }
        this.displayRequesters.add(viewName);
        // Only the first requester starts the display. Later ones only join the list that
        // stopDisplay drains.
        if (this.displayRequesters.size() != 1) {
            return;
        }
        if (this.showing) {
            DebugLog.debugLog("GadgetManager", "startDisplay but already showing.");
            return;
        }
        // showing stays true even if no gadget is current below; stopDisplay from the last
        // requester resets it.
        this.showing = true;
        this.userAction = false;
        final String currentGadgetName = this.getCurrentGadgetName();
        if (currentGadgetName == null) {
            DebugLog.debugLog("GadgetManager", "startDisplay but planner is null.");
            return;
        }
        final SupporterGadget gadget = this.gadgetMap.get(currentGadgetName);
        this.timeCounter.start(currentGadgetName);
        DebugLog.debugLog("GadgetManager", "startDisplay() " + gadget.getClassName() + ".onStart()");
        gadget.activate();
        // The live text effect runs only when SpeakPermissionChecker reports a full-screen gadget
        // and dataHelper is not enabled.
        if (new SpeakPermissionChecker(this.context).isInFullScreenGadget() && !this.dataHelper.isEnabled()) {
            this.liveEffect.showEffect(gadget.getText());
        }
        final Intent intent = gadget.getIntent();
        // Finally hands the gadget name and its intent to the comment controller; stopDisplay
        // cancels that controller.
        this.commentController.showScenarioComment(currentGadgetName, intent);
    }

    /**
     * True while a display is open and no user action has arrived since it opened.
     */
    @Override
    public boolean canShow() {
        return this.showing && !this.userAction;
    }

    /**
     * Raises a comment. It locks special priority under displayToken, stores the comment text and
     * intent in CommentData, gives special priority to topic s and Comment, and asks the planner
     * to show Comment. stopDisplay clears the priority under the same token.
     */
    @Override
    public synchronized void showComment(final String s, final String s2, final Intent intent, final String s3) {
        this.planner.lockSpecialPriority(this.displayToken);
        CommentData.getInstance().setComment(s2, intent, s3, s);
        this.planner.setSpecialPriority(this.displayToken, Arrays.asList(s, "Comment"), true);
        this.planner.showPlanner(this.displayToken, "Comment");
    }

    /**
     * The counterpart of startDisplay: releases the display only when its last requester leaves.
     */
    @Override
    public synchronized void stopDisplay(final String viewName) {
        // A name that never started is ignored, so an unmatched stopDisplay cannot close a display
        // that another viewer holds open.
        if (!this.displayRequesters.contains(viewName)) {
            DebugLog.debugLog("GadgetManager", "stopDisplay(" + viewName + ") but ignore, because not started");
            return;
        }
        this.displayRequesters.remove(viewName);
        if (this.displayRequesters.size() > 0) {
            DebugLog.debugLog("GadgetManager", "stopDisplay(" + viewName + ") but ignore, because other viewer require");
            return;
        }
        DebugLog.debugLog("GadgetManager", "stopDisplay(" + viewName + ")");
        // The comment controller is cancelled and the live effect stopped whenever the last
        // requester leaves, even if showing was already false.
        this.commentController.cancel();
        if (this.showing) {
            this.showing = false;
            // SCREEN_ON makes stopCurrentGadget stop rather than cancel the timer. The entries
            // that removeExpired collects are then reported to the planner as DISPLAY output.
            this.stopCurrentGadget(GadgetViewer.ShowReason.SCREEN_ON);
            this.planner.clearSpecialPriority(this.displayToken);
            this.planner.setOutputted(OutputType.DISPLAY, this.timeCounter.removeExpired());
        } else {
            DebugLog.debugLog("GadgetManager", "stopDisplay but already stopped");
        }
        this.liveEffect.stopEffectImmediately(false);
    }

    /**
     * Only preference_live_effect_mode matters here. A new DisplayEffectController replaces the
     * old one, and later effects come from the new controller.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        if ("preference_live_effect_mode".equals(key)) {
            this.liveEffect = new DisplayEffectController(this.context, false);
        }
    }

    /**
     * Reacts only to key_appwidget_enable. Turning it on swaps LiteGadgetViewer for the app-widget
     * viewer and clears the lite flag. Turning it off removes the app-widget viewer and, only when
     * the keyguard viewer type is NullViewer, attaches a LiteGadgetViewer and sets the lite flag.
     */
    @Override
    public void onDataChanged(final String key) {
        if (!"key_appwidget_enable".equals(key)) {
            return;
        }
        if (AppPreferences.getInstance().getBoolean(key)) {
            removeGadgetViewer("LiteGadgetViewer");
            addAppWidgetViewer();
            AppPreferences.getInstance().putBoolean("key_enable_lite_gadget_viewer", false);
        }
        else {
            removeAppWidgetViewer();
            if (KeyguardGadgetViewerFactory.getViewerType(context) == KeyguardGadgetViewerFactory.GadgetViewerType.NullViewer) {
                addGadgetViewer(new LiteGadgetViewer(this.context, this.speakManager));
                AppPreferences.getInstance().putBoolean("key_enable_lite_gadget_viewer", true);
            }
        }
    }

    /**
     * Unregisters the preference, data, speak and package listeners and dataHelper. It then
     * detaches every viewer except the app-widget one and drops all gadgets together with their
     * planner topics.
     */
    public synchronized void release()  {
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
        AppPreferences.getInstance().unregisterListener(this);
        speakManager.removeListener(this);
        packageReceiver.unregister(context);
        dataHelper.unregister();

        removeLiteGadgetViewers();

        releaseGadgets();
    }

    /**
     * Unregisters the full-screen click receiver and the package receiver and detaches every
     * viewer except the app-widget one; gadgets stay registered.
     */
    public synchronized void stopListening()  {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(fullScreenReceiver);
        removeLiteGadgetViewers();
        packageReceiver.unregister(context);
    }

    /**
     * Stores the flag for viewers attached later and passes it now to each viewer whose view name
     * and type both match AppWidgetGadgetViewer or VividGadgetViewer. Other viewers are skipped.
     */
    public synchronized void setAppWidgetEnabled(final boolean appWidgetEnabled) {
        this.appWidgetEnabled = appWidgetEnabled;
        for (final GadgetViewer gadgetViewer : this.viewers) {
            DebugLog.debugLog("GadgetManager", "enableAppWidget " + gadgetViewer.getViewName());
            if ("AppWidgetGadgetViewer".equals(gadgetViewer.getViewName()) && gadgetViewer instanceof AppWidgetGadgetViewer) {
                ((AppWidgetGadgetViewer)gadgetViewer).enableAppWidget(appWidgetEnabled);
            } else {
                if (!"VividGadgetViewer".equals(gadgetViewer.getViewName()) || !(gadgetViewer instanceof VividGadgetViewer)) {
                    continue;
                }
                ((VividGadgetViewer)gadgetViewer).enableAppWidget(appWidgetEnabled);
            }
        }
    }

    /**
     * Fans speech and scenario messages from the speak channel out to every viewer. Unknown
     * messages are ignored, and endScenario is only logged.
     */
    @Override
    public void deliver(final String message, final String data) {
        switch (message) {
            case "stopEffect": {
                for (final GadgetViewer gadgetViewer : this.viewers) {
                    gadgetViewer.onStopSpeakEffect();
                }
                break;
            }
            case "endScenario": {
                DebugLog.debugLog("GadgetManager", "onNotify() message : " + message + " gadget : " + this.getCurrentGadget());
                break;
            }
            // stopSpeakHasNext and stopSpeak differ only in the boolean passed to onStopSpeak.
            case "stopSpeakHasNext": {
                for (final GadgetViewer gadgetViewer : this.viewers) {
                    gadgetViewer.onStopSpeak(data, true);
                }
                break;
            }
            case "stopSpeak": {
                for (final GadgetViewer gadgetViewer : this.viewers) {
                    gadgetViewer.onStopSpeak(data, false);
                }
                break;
            }
            case "startScenario": {
                for (final GadgetViewer gadgetViewer : this.viewers) {
                    gadgetViewer.onRelease();
                }
                break;
            }
            // A running live text effect is stopped before the viewers are told that speech
            // started and are given its text.
            case "startSpeak": {
                this.liveEffect.stopEffectImmediately(false);
                for (final GadgetViewer gadgetViewer : this.viewers) {
                    gadgetViewer.onStartSpeak();
                    gadgetViewer.onText(data);
                }
                break;
            }
            case "requestScreenOn": {
                for (final GadgetViewer gadgetViewer : this.viewers) {
                    gadgetViewer.onPrepare();
                }
                break;
            }
        }
    }

    /**
     * Starts listening and attaches viewers in this order: the package receiver, a scan for
     * outside planners, the viewer set chosen by addGadgetViewers, then the full-screen click
     * receiver. The scan runs here even if loadGadgets already ran it; names already known are
     * skipped.
     */
    public synchronized void initialize(final boolean withKeyguardViewer) {
        this.packageReceiver.register(this.context);
        this.refreshGadgets(this.context);
        this.addGadgetViewers(withKeyguardViewer);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.fullScreenReceiver, new IntentFilter("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_CLICK_BUTTON"));
    }

    /**
     * Rescans for outside planners when any package is added, changed or removed. refreshGadgets
     * takes the manager's lock, so the rescan cannot interleave with onPlanUpdate or
     * registerGadget.
     */
    private class GadgetManagerReceiver extends BroadcastReceiver {
        /**
         * Guards against registering twice and against unregistering a receiver that was never
         * registered, which Context.unregisterReceiver rejects with an exception.
         */
        private boolean registered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.PACKAGE_ADDED".equals(action)
                    || "android.intent.action.PACKAGE_CHANGED".equals(action)
                    || "android.intent.action.PACKAGE_REMOVED".equals(action)) {
                logDebug("onReceive(" + action + ")");
                refreshGadgets(context);
            }
        }

        public void register(Context context) {
            if (this.registered) {
                return;
            }
            IntentFilter appfFilter = new IntentFilter();
            appfFilter.addAction("android.intent.action.PACKAGE_ADDED");
            appfFilter.addAction("android.intent.action.PACKAGE_CHANGED");
            appfFilter.addAction("android.intent.action.PACKAGE_REMOVED");
            // Package broadcasts carry a package: data URI, so without this scheme the filter
            // would match none of them.
            appfFilter.addDataScheme("package");
            IntentFilter initFilter = new IntentFilter();
            context.registerReceiver(this, appfFilter, Context.RECEIVER_EXPORTED);
            context.registerReceiver(this, initFilter, Context.RECEIVER_EXPORTED);
            this.registered = true;
        }

        /**
         * One unregisterReceiver call removes both registrations made in register, because they
         * share this receiver.
         */
        public void unregister(Context context) {
            if (!this.registered) {
                return;
            }
            context.unregisterReceiver(this);
            this.registered = false;
        }

    }
}
