/*
 * Pairs a starting and an ending VehicleData value.
 */
package jp.co.welrirel.android.environment.db.data

class GetOnOffData(
    val from: VehicleData,
    val to: VehicleData
)
