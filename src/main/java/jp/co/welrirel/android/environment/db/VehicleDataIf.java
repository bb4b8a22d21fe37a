/*
 * Republishes the VehicleType values as int constants so that callers can compare plain ints.
 */
package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

import jp.co.welrirel.android.environment.db.data.VehicleData;

/**
 * 乗物データのインターフェースクラス
 */
public class VehicleDataIf extends DataInterface {
    /**
     * Each value comes from the enum's toInteger, not from the constant's declaration order.
     */
    public final static int STOP  = VehicleData.VehicleType.STOP.toInteger();
    public final static int WALK  = VehicleData.VehicleType.WALK.toInteger();
    public final static int RIDE  = VehicleData.VehicleType.RIDE.toInteger();
    public final static int CAR   = VehicleData.VehicleType.CAR.toInteger();
    public final static int TRAIN = VehicleData.VehicleType.TRAIN.toInteger();
}
