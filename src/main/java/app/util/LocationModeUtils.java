package app.util;

import android.content.Context;

import app.vellanix.VellaNixTypeDetector;
import jp.co.welrirel.android.systemwrapper.LocationSettings;

/**
 * ロケーションモードに関するユーティリティクラスです。
 * ロケーションサービスの状態を調べるための各種メソッドを提供します。
 */
public abstract class LocationModeUtils {

	/******************************
	 * Public methods
	 ******************************/

	/**
	 * ロケーションモードの状態を取得します。
	 * @param context コンテキスト
	 * @return ロケーションモード
	 */
	public static int getLocationMode(Context context) {

		return LocationSettings.getLocationMode(context);
	}


	/**
	 * ロケーションモードがオンかどうかを調べます。
	 * ロケーションモードの値が1または3の場合にtrue、
	 * それ以外の場合はfalseとして判定します。
	 * @param context コンテキスト
	 * @return ロケーションモードがオンの場合はtrue
	 */
	public static boolean isLocationOn(Context context) {

		int locationMode = getLocationMode(context);

		// Only 1 and 3 count as on. Mode 2 is off here but on for LocationModeMonitor and for
		// isLocationUsable without a sensor hub.
		return locationMode == 1
				|| locationMode == 3;
	}

	/**
	 * 位置情報関連情報の取得が可能かを調べます。
	 * @param context コンテキスト
	 * @return 取得可能な場合true
	 */
	public static boolean isLocationUsable(Context context) {

		// センサーハブタイプを取得
		VellaNixTypeDetector.VellaNixType vellaNixType =
				VellaNixTypeDetector.getVellaNixType(context);
		// センサーハブタイプがNone以外の場合はisLocationOnで判定する。
		if (vellaNixType != VellaNixTypeDetector.VellaNixType.None) {
			// With a sensor hub only modes 1 and 3 count. Without one, any nonzero mode does.
			return isLocationOn(context);
		} else {
			int locationMode = getLocationMode(context);
			return locationMode != 0;
		}
	}
}
