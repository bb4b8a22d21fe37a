/*
 * Resource IDs of the device-list and station-list string arrays.
 */
package app.util;

public abstract class ResourceIds {

  public static final int deviceListRes;
  public static final int stationListRes;

  static {
    deviceListRes = 2130903167;
    stationListRes = 2130903172;
  }
}
