/*
 * Builds one instance of each debug database reader class listed in a static table, and offers
 * them by position and as a list of titles. The static list fixes the order. The constructor
 * creates each class through its no-argument constructor. A class that fails with
 * InstantiationException or IllegalAccessException is skipped after its stack trace is printed, so
 * later readers move up one position. getReader and collectSummaries both walk the same instance
 * list, so an index chosen from the summary list selects the matching reader.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import java.util.ArrayList;
import java.util.List;

public class ReaderRegistry {
  /**
   * Shared by every registry. The order of the additions below sets both the display order and the
   * index getReader expects.
   */
  private static final List readerClasses = new ArrayList();
  /**
   * Filled once per registry by the constructor. It only holds classes that were created
   * successfully.
   */
  private List readers = new ArrayList();

  static {
    // Debug内容を表示するためにreaderを追加したい場合はこのリストに要素を追加する
    readerClasses.add(FileDownloadDbReader.class);
    readerClasses.add(HeadlineJSONDbReader.class);
    readerClasses.add(HabitDbReader.class);
    readerClasses.add(LocationDbReader.class);
    readerClasses.add(MonthlyClimbDbReader.class);
    readerClasses.add(DailyClimbDbReader.class);
    readerClasses.add(VehiclesDbReader.class);
    readerClasses.add(GetOnOffTrainDbReader.class);
    readerClasses.add(HomeDbReader.class);
    readerClasses.add(LocationPointDbReader.class);
    readerClasses.add(LandmarkDbReader.class);
    readerClasses.add(DiskUsageDbReader.class);
    readerClasses.add(NetworkUsageDbReader.class);
    readerClasses.add(PedometerDbReader.class);
    readerClasses.add(VisitCountDbReader.class);
    readerClasses.add(WeatherDbReader.class);
    readerClasses.add(WeatherPointDbReader.class);
    readerClasses.add(WeatherWidgetDbReader.class);
    readerClasses.add(NewsDbReader.class);
    readerClasses.add(NewsHotVectorDbReader.class);
    readerClasses.add(ValidNewsDbReader.class);
    readerClasses.add(LocalNewsDbReader.class);
    readerClasses.add(EpgDbReader.class);
    readerClasses.add(HabitHistoryDbReader.class);
    readerClasses.add(HabitSummaryDbReader.class);
    readerClasses.add(AnniversaryDbReader.class);
    readerClasses.add(FortuneDbReader.class);
    readerClasses.add(GoogleTrendDbReader.class);
    readerClasses.add(ProgramRatingDbReader.class);
    readerClasses.add(PhysicalLogWeightDbReader.class);
    readerClasses.add(PrefVisitDbReader.class);
    readerClasses.add(MostFarVisitDbReader.class);
    readerClasses.add(MyElementDbReader.class);
    readerClasses.add(GadgetHistoryDBReader.class);
    readerClasses.add(PhotopaHistoryDBReader.class);
    readerClasses.add(VisitCacheDBReader.class);
    readerClasses.add(SharedDaoDBReader.class);
    readerClasses.add(SpeakCountDbReader.class);
    readerClasses.add(DayTypeResultDbReader.class);
    readerClasses.add(ContentsImageDbReader.class);
    readerClasses.add(RailRouteDbReader.class);
    readerClasses.add(SyviVexDbReader.class);
    readerClasses.add(ApplianceDbReader.class);
    readerClasses.add(ErrorHistoryDbReader.class);
    readerClasses.add(RenriNoDbReader.class);
    readerClasses.add(VisitEventDbReader.class);
    readerClasses.add(CinemaRankingDbReader.class);
    readerClasses.add(Spot2DbReader.class);
    readerClasses.add(BrisaLorDbReader.class);
    readerClasses.add(GourmetDbReader.class);
    readerClasses.add(OperatingTimeDBReader.class);
  }

  public ReaderRegistry(){
    for (Class clazz : (List<Class>) readerClasses) {
      try {
        // newInstance needs an accessible no-argument constructor. The cast requires each listed
        // class to implement DbReader, and a ClassCastException is not caught by either handler
        // below.
        readers.add((DbReader)clazz.newInstance());
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  }

  public DbReader getReader(int index){
    // The index counts only readers that were created, and runs from 0 to size minus 1. Any other
    // value makes ArrayList.get throw IndexOutOfBoundsException.
    return (DbReader)readers.get(index);
  }

  public List collectSummaries(){
    ArrayList ret = new ArrayList();
    // Titles come out in the same order as readers, so position i in the result describes
    // getReader(i).
    for (DbReader reader : (java.util.List<DbReader>)readers) {
      ret.add(reader.getTitle());
    }
    return ret;
  }
}
