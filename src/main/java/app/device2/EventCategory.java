/*
 * Enumerates named event categories; the constants carry no fields or behaviour, so only their
 * names and declaration order tell them apart.
 */
package app.device2;

public enum EventCategory {
    Anniversary,
    Battery,
    Cinema,
    DiskUsage,
    Emopercent,
    Fortune,
    Habit,
    Homes,
    Interests,
    NetworkUsage,
    NewsContents,
    NextAlarm,
    Offline,
    OperatingTime,
    Pedometer,
    TVRecommend,
    Vehicle,
    Visit,
    Weather,
    CityCode,
    DailyArea,
    DayType,
    Drop,
    StayingCount,
    InitialBootTime,
    SolarTerm,
    ElapsedTime,
    SelfCheck,
    Light,
    PlaceName,
    SyviVex
    ;
}
