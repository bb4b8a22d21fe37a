/*
 * Holds one static list of planner classes and hands it to a PlannerManager. The static
 * initializer fills the list when the class is first initialized, which in plain use is the first
 * registerAll call, so the DeviceCapabilities checks run once and their answer stays fixed for the
 * process. registerAll then walks the list in insertion order and passes each class together with
 * its fully qualified name. A primary device ends up with 70 entries, a device reporting
 * isOtherDevice with 59, and any other device with 57.
 */
package app.model;

import app.device.DeviceCapabilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.android.emopar.planner.AlwaysActivePlanner;
import jp.co.welrirel.android.emopar.planner.BatteryChargePlanner;
import jp.co.welrirel.android.emopar.planner.CommentPlanner;
import jp.co.welrirel.android.emopar.planner.VoiceSearchPlanner;
import jp.co.welrirel.android.emopar.planner.alarm.AlarmPlanner;
import jp.co.welrirel.android.emopar.planner.anniversary.AnniversaryPlanner;
import jp.co.welrirel.android.emopar.planner.anniversary.FlowerPlanner;
import jp.co.welrirel.android.emopar.planner.appliance.AppliancePlanner;
import jp.co.welrirel.android.emopar.planner.appliance.ApplianceSpeakPlanner;
import jp.co.welrirel.android.emopar.planner.atm.AtmPlanner;
import jp.co.welrirel.android.emopar.planner.backuprestore.BackupRestorePlanner;
import jp.co.welrirel.android.emopar.planner.cafe.CafePlanner;
import jp.co.welrirel.android.emopar.planner.cinemaranking.CinemaRankingPlanner;
import jp.co.welrirel.android.emopar.planner.conveni.ConvenienceStorePlanner;
import jp.co.welrirel.android.emopar.planner.demo.StoreDemoEndPlanner;
import jp.co.welrirel.android.emopar.planner.demo.StoreDemoFirstPlanner;
import jp.co.welrirel.android.emopar.planner.demo.StoreDemoSecondPlanner;
import jp.co.welrirel.android.emopar.planner.demo.StoreDemoStartPlanner;
import jp.co.welrirel.android.emopar.planner.diskusage.ExternalDiskUsagePlanner;
import jp.co.welrirel.android.emopar.planner.diskusage.InternalDiskUsagePlanner;
import jp.co.welrirel.android.emopar.planner.encounter.EncounterPlanner;
import jp.co.welrirel.android.emopar.planner.eventinfo.EventInfoPlanner;
import jp.co.welrirel.android.emopar.planner.famousspot.FamousSpotPlanner;
import jp.co.welrirel.android.emopar.planner.fortunetelling.FortuneTellingPlanner;
import jp.co.welrirel.android.emopar.planner.fortunetelling.FortuneTellingPlannerOther;
import jp.co.welrirel.android.emopar.planner.getoffStation.GetoffStationPlanner;
import jp.co.welrirel.android.emopar.planner.gourmetspot.GourmetSpotPlanner;
import jp.co.welrirel.android.emopar.planner.gpsrecommend.GpsRecommendPlanner;
import jp.co.welrirel.android.emopar.planner.greeting.GreetingPlanner;
import jp.co.welrirel.android.emopar.planner.healthsupport.UsedCaloriesPlanner;
import jp.co.welrirel.android.emopar.planner.highway.SAPAPlanner;
import jp.co.welrirel.android.emopar.planner.home.HomePlanner;
import jp.co.welrirel.android.emopar.planner.localnews.LocalNewsPlanner;
import jp.co.welrirel.android.emopar.planner.mostfarvisit.MostFarVisitMonthPlanner;
import jp.co.welrirel.android.emopar.planner.mostfarvisit.MostFarVisitPlanner;
import jp.co.welrirel.android.emopar.planner.music.MusicInfoPlanner;
import jp.co.welrirel.android.emopar.planner.networkusage.NetworkUsagePlanner;
import jp.co.welrirel.android.emopar.planner.news.NewsHeadline2ndPlanner;
import jp.co.welrirel.android.emopar.planner.news.NewsHeadline3rdPlanner;
import jp.co.welrirel.android.emopar.planner.news.NewsHeadlinePlanner;
import jp.co.welrirel.android.emopar.planner.news.NewsPlanner;
import jp.co.welrirel.android.emopar.planner.news.NewsSpeakPlanner;
import jp.co.welrirel.android.emopar.planner.news.NewsSpeakPlannerOther;
import jp.co.welrirel.android.emopar.planner.news.RelatedNewsSpeakPlanner;
import jp.co.welrirel.android.emopar.planner.nightview.NightViewPlanner;
import jp.co.welrirel.android.emopar.planner.noplanner.RecommendPlanner;
import jp.co.welrirel.android.emopar.planner.notification.NotificationCallerPlanner;
import jp.co.welrirel.android.emopar.planner.office.OfficeInoutPlanner;
import jp.co.welrirel.android.emopar.planner.operation.OperatingTimePlanner;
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
import jp.co.welrirel.android.emopar.planner.special.SpecialDayPlanner;
import jp.co.welrirel.android.emopar.planner.station.StationPlanner;
import jp.co.welrirel.android.emopar.planner.stayingtime.StayingTimePlanner;
import jp.co.welrirel.android.emopar.planner.topic.GoogleTrendPlanner;
import jp.co.welrirel.android.emopar.planner.tvrecommend.TvRecommendPlanner;
import jp.co.welrirel.android.emopar.planner.update.UpdateInfoPlanner;
import jp.co.welrirel.android.emopar.planner.visitcount.VisitCounterPlanner;
import jp.co.welrirel.android.emopar.planner.weather.WeatherPlanner;
import jp.co.welrirel.android.emopar.planner.weather.WeatherTomorrowPlanner;
import jp.co.welrirel.android.emopar.planner.weather.WeatherTopicPlanner;

/**
 * Fixed list of planner classes. All of them are registered with a PlannerManager under their class
 * names.
 */
public abstract class PlannerCatalog {
	/**
	 * Raw List of Class objects. Only the static initializer appends to it and nothing clears it,
	 * so its contents do not change after class initialization.
	 */
	private static final List planners = new ArrayList();

	/**
	 * Each call passes every class again. How a repeated name is treated is up to
	 * PlannerManager.registerPlanner.
	 */
	public static void registerAll(PlannerManager dbReader) {
		// The list has no type parameter, so each element is cast back to Class.
		for (Iterator i = planners.iterator(); i.hasNext(); ) {
			Class klass = (Class) i.next();

			// The key is Class.getName(), the binary name including the package, for example
			// jp.co.welrirel.android.emopar.planner.CommentPlanner.
			dbReader.registerPlanner(klass.getName(), klass);
		}
	}

	static { // static initialization
		// Planners from here down to VisitCounterPlanner are added on every device, whatever the
		// capability checks return.
		planners.add(CommentPlanner.class);
		planners.add(WeatherPlanner.class);
		planners.add(StayingTimePlanner.class);
		planners.add(HomePlanner.class);
		planners.add(ParkingNavigationPlanner.class);
		planners.add(ConvenienceStorePlanner.class);
		planners.add(StationPlanner.class);
		planners.add(SchedulePlanner.class);

		// Blank lines between groups have no effect. Each group is appended to the same list in
		// sequence, so registration order follows source order.
		planners.add(ExternalDiskUsagePlanner.class);
		planners.add(InternalDiskUsagePlanner.class);
		planners.add(NetworkUsagePlanner.class);
		planners.add(OperatingTimePlanner.class);
		planners.add(GreetingPlanner.class);
		planners.add(FortuneTellingPlanner.class);
		planners.add(PedometerPlanner.class);
		planners.add(PedometerYesterdayPlanner.class);
		planners.add(AnniversaryPlanner.class);
		planners.add(FlowerPlanner.class);
		planners.add(NewsPlanner.class);
		planners.add(NewsSpeakPlanner.class);
		planners.add(FamousSpotPlanner.class);
		planners.add(RecommendPlanner.class);
		planners.add(AtmPlanner.class);
		planners.add(GourmetSpotPlanner.class);
		planners.add(RegionalFoodPlanner.class);
		planners.add(EventInfoPlanner.class);

		planners.add(BatteryChargePlanner.class);
		planners.add(AlarmPlanner.class);

		planners.add(SolarTermPlanner.class);
		planners.add(SAPAPlanner.class);
		planners.add(EncounterPlanner.class);
		planners.add(GpsRecommendPlanner.class);
		planners.add(UpdateInfoPlanner.class);
		planners.add(MusicInfoPlanner.class);
		planners.add(GetoffStationPlanner.class);
		planners.add(CafePlanner.class);
		planners.add(CinemaRankingPlanner.class);
		planners.add(GoogleTrendPlanner.class);
		planners.add(ProgramRatingPlanner.class);
		planners.add(OfficeInoutPlanner.class);
		planners.add(UsedCaloriesPlanner.class);
		planners.add(AlwaysActivePlanner.class);
		planners.add(MostFarVisitPlanner.class);
		planners.add(PrefVisitPlanner.class);
		planners.add(PedometerGoalPlanner.class);
		planners.add(PedometerWeekPlanner.class);
		planners.add(MostFarVisitMonthPlanner.class);
		planners.add(WeatherTopicPlanner.class);
		planners.add(NotificationCallerPlanner.class);
		planners.add(SyviVexPlanner.class);
		planners.add(RailEstimationPlanner.class);
		planners.add(AppliancePlanner.class);
		planners.add(ApplianceSpeakPlanner.class);
		planners.add(LocalNewsPlanner.class);
		planners.add(NightViewPlanner.class);
		planners.add(TvRecommendPlanner.class);
		// This is the last of the 57 unconditional entries. Everything added after this point
		// depends on the device checks below.
		planners.add(VisitCounterPlanner.class);

		// isPrimaryDevice is checked first, so a device for which both checks report true gets
		// only this branch's classes and never the two in the else-if.
		if(DeviceCapabilities.isPrimaryDevice()){
			// The primary branch adds 13 classes, raising the total from 57 to 70.
			planners.add(BackupRestorePlanner.class);
			planners.add(SpecialDayPlanner.class);
			planners.add(VoiceSearchPlanner.class);
			planners.add(StoreDemoStartPlanner.class);
			planners.add(StoreDemoEndPlanner.class);
			planners.add(StoreDemoFirstPlanner.class);
			planners.add(StoreDemoSecondPlanner.class);
			planners.add(PhotopaPlanner.class);

			planners.add(RelatedNewsSpeakPlanner.class);
			planners.add(NewsHeadlinePlanner.class);
			planners.add(NewsHeadline2ndPlanner.class);
			planners.add(NewsHeadline3rdPlanner.class);

			planners.add(WeatherTomorrowPlanner.class);
		}
		else if (DeviceCapabilities.isOtherDevice() == true) {
			// Reached only when isPrimaryDevice is false. These two are added alongside
			// FortuneTellingPlanner and NewsSpeakPlanner, which stay registered from the common
			// part, for 59 in all. If neither check is true, nothing more is added and the list
			// keeps 57 entries.
			planners.add(FortuneTellingPlannerOther.class);
			planners.add(NewsSpeakPlannerOther.class);
		}

	}
}
