/*
 * Posts or removes a status bar notification whose tap opens the settings screen. Both methods use
 * id 100, so showing again replaces the notification and cancel removes it.
 */
package widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.EmoparSettingActivity;

public class SettingNotifier {

    public void cancelNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(100);
    }

    public void showNotification(Context context, boolean isGadgetSupport) {
        // Notification(ステータスエリア)から設定画面に遷移するためのIntentを作成
        Intent settingActivityIntent = new Intent(context, EmoparSettingActivity.class);
        // Explicit intent to the settings activity with request code 0; FLAG_IMMUTABLE stops a
        // sender from changing it with a fill-in intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingActivityIntent, PendingIntent.FLAG_IMMUTABLE);

        // Notification生成
        Notification.Builder builder = new Notification.Builder(context)
                .setTicker(context.getString(R.string.text_widget_setting_notify_ticker)
                        + (isGadgetSupport
                        ? context.getString(
                        R.string.text_widget_setting_notify_ticker_is_gadget_support)
                        : context.getString(
                                R.string.text_widget_setting_notify_ticker_is_not_gadget_support))
                        + context.getString(R.string.text_widget_setting_notify_ticker_suffix))
                .setContentTitle(context.getString(R.string.text_widget_setting_notify_title))
                .setContentText(context.getString(R.string.text_widget_setting_notify_discription))
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.app_icon))
                .setSmallIcon(R.drawable.notify_setting)
                .setOngoing(false);

        // Notification実行
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel helper gets the builder before getNotification runs, so anything it sets on
        // the builder is in the posted notification. The ticker is the prefix, then the supported
        // or not-supported part chosen by isGadgetSupport, then the suffix.
        app.notification.NotificationHelper.createWarningChannel(context, notificationManager, builder);
        Notification notification = builder.getNotification();
        // Ongoing is false, so the user can swipe it away; cancelNotification is the other way to
        // remove it.
        notificationManager.notify(100, notification);
    }
}
