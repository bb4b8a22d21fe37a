/*
 * Requests repeated location fixes and gives up after a fixed timeout. startLocating registers a
 * private timeout receiver and asks each enabled provider, GPS and network, for updates every 5
 * seconds with no minimum distance. It then arms an RTC_WAKEUP alarm 10 minutes ahead, and each
 * fix goes straight to the callback. When the alarm fires, stopLocating cancels the alarm,
 * unregisters the receiver and removes updates, then onTimeout is reported.
 */
package app.device;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;
import jp.co.welrirel.android.systemwrapper.LocationManagerWrapper;

/**
 * LocationManagerWrapperを用いて位置情報を取得する。<br>
 * 仕様：<br>
 * 1. 呼び出し時にタイマーを実行。<br>
 * 2. 10分経過したらタイマー削除＆通信中止。<br>
 */
public class LocationGetter {
  /**
   * コンストラクタ
   *
   * @param context コンテキスト
   * @param callback 呼び出し主へのコールバック
   */
  public LocationGetter(final Context context, final LocationGetterCallback callback) {
    this.context = context;
    this.callback = callback;

    this.locationManager = new LocationManagerWrapper(context);

    // タイマー設定
    this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Request code 0 and a fixed action make the PendingIntent equal across instances in this app,
    // so a cancel from one instance also cancels another's pending alarm.
    this.timeoutIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            new Intent(ACTION_TIMEOUT_ALARM),
            PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * 位置情報取得要求を中止する。
   */
  public void stopLocating() {
    // Either permission is enough to proceed; the method returns early only when both are denied,
    // and startLocating uses the same rule.
    if ((ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED)
        && (ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED)) {
      // 権限がない場合は何もしない
      return;
    }

    Log.d("LocationGetter", "cancel");

    // タイムアウトタイマー無効化
    alarmManager.cancel(timeoutIntent);
    // タイムアウトレシーバー削除
    try {
      context.unregisterReceiver(timeoutReceiver);
    } catch (IllegalArgumentException e) {
      // 未登録の場合は例外となるため無視する。
    }

    // 位置情報取得中止
    locationManager.removeLocationUpdates(locationListener);
  }

  public void startLocating() {
    if ((ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED)
        && (ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED)) {
      // 権限がない場合は何もしない
      return;
    }

    // The receiver is registered before updates and the alarm so the timeout broadcast has a
    // listener. The alarm set at the end replaces any pending one for the same PendingIntent, so
    // calling again restarts the full 10-minute window.
    Log.d("LocationGetter", "request");

    // タイムアウトレシーバー登録
    context.registerReceiver(
        timeoutReceiver,
        new IntentFilter(ACTION_TIMEOUT_ALARM),
        Context.RECEIVER_NOT_EXPORTED);
    // 位置情報取得開始
    if (locationManager.isProviderEnabled("gps")) {
      // When neither provider is enabled no updates are requested, yet the alarm is still set, so
      // the caller receives onTimeout after 10 minutes.
      locationManager.requestLocationUpdates(
          "gps",
          REFRESH_INTERVAL,
          0,
          locationListener);
    }
    if (locationManager.isProviderEnabled("network")) {
      locationManager.requestLocationUpdates(
          "network",
          REFRESH_INTERVAL,
          0,
          locationListener);
    }

    // タイムアウトタイマー再設定
    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TIMEOUT, timeoutIntent);
  }

  /**
   * 位置情報の更新を受け取るリスナー。
   */
  private LocationListener locationListener =
      new LocationListener() {
        /**
         * 現在地に変更があったとき、新しい現在地を指定して呼び出される。
         */
        @Override
        public void onLocationChanged(Location location) {
          // 取得成功にて呼び出し主へ実行
          Log.d("LocationGetter", "onLocationChanged " + location.getProvider());
          // Called for each fix from either provider, about every 5 seconds per provider, until
          // stopLocating runs.
          callback.onLocationChanged(location);
        }

        /**
         * プロバイダの有効化→無効化に伴い、プロバイダを無効にするとき呼び出される。
         */
        @Override
        public void onProviderDisabled(String provider) {}

        /**
         * プロバイダの無効化→有効化に伴い、プロバイダを有効にするとき呼び出される。
         */
        @Override
        public void onProviderEnabled(String provider) {}

        /**
         * 位置情報取得の状態が変わったとき呼び出される。
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
      };

  /**
   * Registered without a Handler, so onReceive runs on the main thread; updates are stopped before
   * onTimeout, so the callback may call startLocating again.
   */
  private BroadcastReceiver timeoutReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // タイムアウト時の処理
          Log.d("LocationGetter", "timeout");
          // タイムアウトの場合、そのまま動作中断する。
          stopLocating();
          // 通信中断にて呼び出し主へ実行
          callback.onTimeout();
        }
      };

  /**
   * 本クラスを使用する場合の位置情報取得コールバック。<br>
   * 使用箇所でimplementsして各種イベント発生時の処理を記述する。
   */
  public interface LocationGetterCallback {
    /**
     * 取得成功時に呼び出される。設定以後stopLocating()が呼ばれるまでループする。
     *
     * @param location 取得された位置情報
     */
    public void onLocationChanged(Location location);

    /** 一定時間内に取得失敗時に呼び出される。 */
    public void onTimeout();
  }

  /** タイムアウトまでの時間(ミリ秒) */
  private static final long TIMEOUT = 10 * 60 * 1000; // 10分

  /** 位置情報更新の周期(ミリ秒) */
  private static final long REFRESH_INTERVAL = 5 * 1000; // 5秒

  private final Context context;
  private final LocationGetterCallback callback;
  /**
   * The same locationListener object is passed to request and to removal, which
   * removeLocationUpdates needs in order to match the registration.
   */
  private LocationManagerWrapper locationManager;
  private final AlarmManager alarmManager;
  private final PendingIntent timeoutIntent;

  /** タイムアウトのアラーム検知 */
  private static final String ACTION_TIMEOUT_ALARM =
      "jp.co.welrirel.android.emopar.util.locationgetter.ACTION_TIMEOUT_ALARM";
}
