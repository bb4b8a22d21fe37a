/*
 * Forwards six values from the Bundle to a SixValueListener in a single call: a timestamp, the
 * capacity and usage of internal and external storage, and a storage status code. Argument order
 * matters, with max before used for each storage. Absent keys arrive as 0.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;
import app.environment.listener.SixValueListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

/**
 * ディスク使用量の変更を通知する
 * 
 * <p>
 * ディスク使用量の変更を通知します。
 * </p>
 * 
 */
public class DiskUsageChangeHelper extends ListenerChangeHelper {

	/**
	 * 変更を通知するヘルパーの種類を返す
	 * 
	 * @return String 登録された種類
	 * 
	 */
	@Override
	public String getName() {
		return "DiskUsage";
	}
	
	/**
	 * ディスク使用量の変更を通知する
	 * 
	 * @param listener
	 *            ディスク使用量リスナーの実装
	 * @param data
	 *            ディスク使用量データ
	 * 
	 */
	@Override
	public void notifyListener(final EnvListener listener, final Bundle data) {
		((SixValueListener) listener)
				.onSixValues(data.getLong("TimeStamp"),
						data.getLong("InternalSdMax"),
						data.getLong("InternalSdUsed"),
						data.getLong("ExternalSdMax"),
						data.getLong("ExternalSdUsed"),
						data.getInt("StorageStatus"));

    
}

}
