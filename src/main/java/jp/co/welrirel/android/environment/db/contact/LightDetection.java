/*
 * Defines the listener types, event keys and default brightness thresholds for illuminance events,
 * and decides whether an illuminance sensor can be used on this device. isLightDetectionSupported
 * tries two routes: a sensor-framework lookup for a sensor with a fixed string type, then a
 * VellaNix parameter query. Both routes return false on an NFP edition.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.RemoteException;

import app.vellanix.VellaNixFacade;
import app.vellanix.VellaNixParameterHolder;
import app.vellanix.VellaNixTypeDetector;

import jp.co.welrirel.android.systemwrapper.EditionUtility;

/**
 * 照度センサー情報の定義.
 * 
 */
public class LightDetection {

    /** プラグイン登録種別. */
    public static final String LISTENER_TYPE = "LightDetection";

    /** プラグイン登録種別(ロボットHAL用). */
    public static final String LISTENER_TYPE_ROBOT = "Light";

    /** 明るさイベントの種別 : 暗くなった. */
    public static final int EVENT_TYPE_DARKEN = 1;

    /** 明るさイベントの種別 : 明るくなった. */
    public static final int EVENT_TYPE_BRIGHTEN = 2;

    /** 明るさイベントのキー名 : 明るさイベント種別. */
    public static final String EVENT_TYPE = "LightDetection.EventType";

    /** 明るさイベントのキー名 : 照度値. */
    public static final String ILLUMINANCE_VALUE = "LightDetection.IlluminanceValue";

    /** 明るさレベルのキー名 : 明るさレベル. */
    public static final String ILLUMINANCE_LEVEL = "LightDetection.IlluminanceLevel";

    /** 明るいスレッショルドのデフォルト値. */
    public static final int LOWER_BRIGHTNESS_LEVEL_DEFAULT = 6;

    /** 暗いと判断されるスレッショルドのデフォルト値. */
    public static final int UPPER_BRIGHTNESS_LEVEL_DEFAULT = 8;

    /** 明るいスレッショルドのデフォルト値(ロボットHAL用). */
    public static final int LOWER_BRIGHTNESS_LEVEL_ROBOT_DEFAULT = 3;

    /** 暗いと判断されるスレッショルドのデフォルト値(ロボットHAL用). */
    public static final int UPPER_BRIGHTNESS_LEVEL_ROBOT_DEFAULT = 6;

    /**
     * SSC用照度センサー取得.
     * @param sensorManager SensorManager
     * @return SSC用照度センサーインスタンス(取得できない場合はnull)
     */
    public static Sensor getSscLightDetectionSensor(SensorManager sensorManager) {
        // A null manager gives null rather than throwing, so isSscLightDetectionSupported can pass
        // the result of getSystemService straight in.
        if (sensorManager == null) {
            return null;
        }
        // TYPE_ALL lists every sensor. The first one whose string type equals the fixed name is
        // returned, so any later sensor with the same name is ignored.
        for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            if ("jp.co.welrirel.sensor.light_detection".equals(sensor.getStringType())) {
                return sensor;
            }
        }
        // No match gives null, and so does an empty sensor list.
        return null;
    }

    /**
     * 照度センサーが有効か確認.<br>
     * @param context Context
     * @return true:照度センサーが有効状態, false:無効状態
     */
    public static boolean isLightDetectionSupported(Context context) {
        // The SSC check runs first, and the VellaNix query, which may make a remote call, runs
        // only when the SSC check fails.
        return isSscLightDetectionSupported(context) || isVellaNixLightDetectionSupported(context);
    }

    /**
     * 照度センサーが有効か確認.(SensorHub用)<br>
     * Info
     * 機能判定対象外時（NFPエディションならfalse固定）
     * SensorHub種別が外部ならtrue、なしならfalse.
     * それ以外はパラメータ（種別:99）を取得し、parameterOnOff:2～4 かつ parameterValue:0 の場合はtrue.
     * @param context Context
     * @return true:照度センサーが有効状態, false:無効状態
     */
    public static boolean isVellaNixLightDetectionSupported(Context context) {
        // NFPエディションなら機能判定対象外
        if (EditionUtility.isNfpEdition(context)) {
            return false;
        }

        // The External type counts as supported without reading any parameter, and None counts as
        // unsupported. Every other type falls through to the parameter query for device type 99.
        VellaNixTypeDetector.VellaNixType type = VellaNixTypeDetector.getVellaNixType(context);
        if (type == VellaNixTypeDetector.VellaNixType.External) {
            return true;
        } else if (type == VellaNixTypeDetector.VellaNixType.None) {
            return false;
        }

        // TYPE機（SensorHubあり）
        // 有効（ parameterOnOff:2～4 parameterValue:0 ）
        int lightParameterDeviceType = 99;
        VellaNixFacade shubFacade = new VellaNixFacade(context);
        VellaNixParameterHolder lightParameterHolder;
        try {
            // The query may make a remote call, and a RemoteException is printed and treated as
            // unsupported.
            lightParameterHolder = shubFacade.getVellaNixParam(lightParameterDeviceType);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }

        // A null holder means there is nothing to judge, so it counts as unsupported.
        if (lightParameterHolder == null) {
            return false;
        }

        // 照度センサーが無効か判断する為に取得するサブ状態
        int lightParameterOnOffSub = lightParameterHolder.getOnoff();
        int paramValue = lightParameterHolder.getValue();
        // The sensor is supported only when the on/off sub-state is 2, 3 or 4 and the value is
        // exactly 0. For example, on/off 3 with value 0 gives true, while on/off 3 with value 1,
        // or on/off 1 with value 0, gives false.
        if (lightParameterOnOffSub >= 0x02 && lightParameterOnOffSub <= 0x04
                && paramValue == 0) {
            return true;
        }
        return false;
    }

    /**
     * SSC用照度センサーが有効か確認.<br>
     * Info
     * 機能判定対象外かつ、対象センサーが取得できた場合true
     * @param context Context
     * @return true:照度センサーが有効状態, false:無効状態
     */
    public static boolean isSscLightDetectionSupported(Context context) {
        // NFPエディションなら機能判定対象外
        if (EditionUtility.isNfpEdition(context)) {
            return false;
        }
        SensorManager sensorMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        // Support means only that the sensor exists; the sensor itself is not registered or read
        // here.
        if (getSscLightDetectionSensor(sensorMgr) != null) {
            return true;
        }
        return false;
    }

}
