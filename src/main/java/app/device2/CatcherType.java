/*
 * Enumerates catcher kinds; the constant names match the catcher name strings such as Shake, Light
 * and Drop in CatcherModeFilter.
 */
package app.device2;

public enum CatcherType {
    ChargerPlug,
    DiskUsage,
    Drop,
    GetOffStation,
    Habit,
    Handset,
    Headset,
    Location,
    LocationAlways,
    NetworkUsage,
    OfficeInout,
    Shake,
    TvRecommend,
    Vehicle,
    WakeUp,
    Light,
    Aperiodic,
    UpsideDown,
    Tumble,
    Raise,
    Strike,
    Poke,
    PickUp,
    PutDown,
    Servo,
    Stop,
    DataUpdated;
}
