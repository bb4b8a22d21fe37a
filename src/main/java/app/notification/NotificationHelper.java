/*
 * Posts or cancels the app's notifications, each under its own fixed id, so a later call with
 * false removes what an earlier call with true posted. Each show method either builds and posts
 * its notification or cancels its id; the update, progress, emomemo and TormeVan ones also require
 * the PreferenceStore emopar flag and cancel when it is off. Every notification goes through
 * createWarningChannel before build, which registers one high-importance channel and points the
 * builder at it. The two deck alerts check the active notifications first and skip posting if
 * their id is already showing.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import app.settings.PreferenceStore;

import jp.co.welrirel.android.emopar.deck2.DeckActivity2;
import jp.co.welrirel.android.emopar.preference.SettingDataActivity2;
import jp.co.welrirel.android.emopar.preference.SettingEmomemoActivity;
import jp.co.welrirel.android.emopar.startup.StartupTormeVanActivity;

public abstract class NotificationHelper {
  /**
   * Posts id 260 only when shouldUpdate and the stored emopar flag are both true; otherwise
   * cancels 260, so turning the flag off also clears one already showing.
   */
  public static void showUpdateNotification(Context context, boolean shouldUpdate, String packageName, String packageLabel) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    PreferenceStore preferenceStore = new PreferenceStore(context);
    boolean isEmoparEnabled = preferenceStore.isEmoparEnabled();

    if (shouldUpdate && isEmoparEnabled) {
      // Opens the Google Play details page for packageName; Android 12 and later require every
      // PendingIntent to declare mutability, hence FLAG_IMMUTABLE.
      PendingIntent notificationIntent = PendingIntent.getActivity(
          context,
          0,
          new Intent(
              "android.intent.action.VIEW",
              Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
          ),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );

      Notification.Builder builder = new Notification.Builder(context);
      builder.setSmallIcon(0x7f080448);
      builder.setContentTitle(context.getString(0x7f1203f0, packageLabel));
      builder.setContentText(context.getString(0x7f1203ef, packageLabel));
      builder.setContentIntent(notificationIntent);
      // The action reuses the content intent, so the button and a tap on the body lead to the same
      // page.
      builder.addAction(
          0,
          context.getString(0x7f1203ee),
          notificationIntent
      );
      // Swiping the notification away sends a broadcast with action "delete_notification".
      builder.setDeleteIntent(
          PendingIntent.getBroadcast(
              context,
              0,
              new Intent("delete_notification"),
              PendingIntent.FLAG_IMMUTABLE
          )
      );
      // The channel id must be set on the builder before build(), since the built notification
      // carries it.
      createWarningChannel(context, notificationManager, builder);
      notificationManager.notify(260, builder.build());
    } else {
      // Cancelling an id that is not showing has no effect, so repeated calls with false are
      // harmless.
      notificationManager.cancel(260);
    }
  }

  /**
   * Same gating as the update notification, but posts id 256 marked ongoing, and it is removed
   * here only when a call reaches the cancel branch.
   */
  public static void showProgressNotification(Context context, boolean shouldShow, String packageName, String packageLabel) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    PreferenceStore preferenceStore = new PreferenceStore(context);
    boolean isEmoparEnabled = preferenceStore.isEmoparEnabled();

    if (shouldShow && isEmoparEnabled) {
      PendingIntent notificationIntent = PendingIntent.getActivity(
          context,
          0,
          new Intent(
              "android.intent.action.VIEW",
              Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );

      Notification.Builder builder = new Notification.Builder(context);
      builder.setSmallIcon(0x7f080448);
      // getText keeps any styling in the title resource, while the text uses getString with
      // packageLabel as its format argument.
      builder.setContentTitle(context.getText(0x7f1203ed));
      builder.setContentText(context.getString(0x7f1203ec, packageLabel));
      builder.setContentIntent(notificationIntent);
      builder.setOngoing(true);
      builder.addAction(
          0,
          context.getString(0x7f1203eb),
          notificationIntent
      );
      createWarningChannel(context, notificationManager, builder);
      notificationManager.notify(256, builder.build());
    } else {
      notificationManager.cancel(256);
    }
  }

  /**
   * Posts the notification from buildEmomemoNotification under id 261 when shouldShow and the
   * emopar flag are both true, else cancels 261.
   */
  public static void showEmomemoNotification(Context context, boolean shouldShow) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    PreferenceStore preferenceStore = new PreferenceStore(context);
    boolean isEmoparEnabled = preferenceStore.isEmoparEnabled();

    if (shouldShow && isEmoparEnabled) {
      notificationManager.notify(
          261,
          buildEmomemoNotification(context, notificationManager, false)
      );
    } else {
      notificationManager.cancel(261);
    }
  }

  /**
   * Unlike the update, progress, emomemo and TormeVan notifications, this one ignores the emopar
   * flag and depends on shouldShow alone, using id 263.
   */
  public static void showDataNotification(Context context, boolean shouldShow) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    if (shouldShow) {
      notificationManager.notify(
          263,
          buildDataNotification(context, notificationManager)
      );
    } else {
      notificationManager.cancel(263);
    }
  }

  public static void showDeckAlertPrimary(Context context, boolean shouldShow) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    if (shouldShow) {
      StatusBarNotification[] notificationArray = notificationManager.getActiveNotifications();
      int n = notificationArray.length;
      // Returns early when id 258 is already showing, so repeated calls with true neither re-post
      // it nor replay its sound and vibration.
      for (int i = 0; i < n; i++) {
        StatusBarNotification notification = notificationArray[i];
        if (notification.getPackageName().equals(context.getPackageName()) && notification.getId() == 258) {
          return;
        }
      }

      Intent intent = new Intent(
          context,
          DeckActivity2.class
      );
      PendingIntent notificationIntent = PendingIntent.getActivity(
          context,
          0,
          intent,
          PendingIntent.FLAG_IMMUTABLE
      );
      Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
      builder.setContentIntent(notificationIntent);
      builder.setSmallIcon(0x7f080448);
      builder.setTicker(context.getText(0x7f1203e6));
      builder.setContentTitle(context.getString(0x7f1203e5));
      builder.setContentText(context.getString(0x7f1203e4));
      builder.setOngoing(true);
      // Priority 1 is PRIORITY_HIGH; on devices with channels the channel importance governs
      // instead.
      builder.setPriority(1);
      // Type 2 is RingtoneManager.TYPE_NOTIFICATION, the default notification sound.
      builder.setSound(
          RingtoneManager.getDefaultUri(2)
      );
      // Durations in milliseconds, alternating wait and vibrate: start at once, buzz 200, pause
      // 200, buzz 200.
      builder.setVibrate(
          new long[]{
              0, 200, 200, 200
          }
      );
      createWarningChannel(context, notificationManager, builder);
      notificationManager.notify(258, builder.build());
    } else {
      notificationManager.cancel(258);
    }
  }

  /**
   * Same as the primary deck alert except for id 262 and its title and text; each id is checked
   * separately, so both alerts can show at once.
   */
  public static void showDeckAlertSecondary(Context context, boolean shouldShow) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    if (shouldShow) {
      StatusBarNotification[] notificationArray = notificationManager.getActiveNotifications();
      int n = notificationArray.length;
      for (int i = 0; i < n; i++) {
        StatusBarNotification notification = notificationArray[i];
        if (notification.getPackageName().equals(context.getPackageName()) && notification.getId() == 262) {
          return;
        }
      }

      Intent intent = new Intent(context, DeckActivity2.class);
      PendingIntent notificationIntent = PendingIntent.getActivity(
          context,
          0,
          intent,
          PendingIntent.FLAG_IMMUTABLE
      );
      Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
      builder.setContentIntent(notificationIntent);
      builder.setSmallIcon(0x7f080448);
      builder.setTicker(context.getText(0x7f1203e6));
      builder.setContentTitle(context.getString(0x7f1203e3));
      builder.setContentText(context.getString(0x7f1203e2));
      builder.setOngoing(true);
      builder.setPriority(1);
      builder.setSound(
          RingtoneManager.getDefaultUri(2)
      );
      builder.setVibrate(
          new long[]{
              0, 200, 200, 200
          }
      );
      createWarningChannel(context, notificationManager, builder);
      notificationManager.notify(262, builder.build());
    } else {
      notificationManager.cancel(262);
    }
  }

  /**
   * Here the tap target is supplied by the caller and attached unchanged; the emopar flag is not
   * consulted, and the post goes under id 259.
   */
  public static void showOngoingNotification(Context context, PendingIntent intent, boolean shouldShow) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    if (shouldShow) {
      Notification.Builder builder = new Notification.Builder(context);
      builder.setSmallIcon(0x7f080448);
      // The large icon bitmap is decoded from resources each time this notification is posted.
      builder.setLargeIcon(
          BitmapFactory.decodeResource(
              context.getResources(),
              0x7f0f0000
          )
      );
      builder.setContentTitle(context.getText(0x7f1203df));
      builder.setContentText(context.getText(0x7f1203dd));
      builder.setOngoing(true);
      builder.setContentIntent(intent);
      createWarningChannel(context, notificationManager, builder);
      notificationManager.notify(259, builder.build());
    } else {
      notificationManager.cancel(259);
    }
  }

  /**
   * Gated on shouldShow and the emopar flag like the emomemo notification, but under id 257.
   */
  public static void showTormeVanNotification(Context context, boolean shouldShow) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    PreferenceStore preferenceStore = new PreferenceStore(context);
    boolean isEmoparEnabled = preferenceStore.isEmoparEnabled();

    if (shouldShow && isEmoparEnabled) {
      notificationManager.notify(
          257,
          buildTormeVanNotification(context, notificationManager, false)
      );
    } else {
      notificationManager.cancel(257);
    }
  }

  /**
   * Builds the notification without posting it; the caller picks the id, and tapping opens
   * SettingEmomemoActivity.
   */
  private static Notification buildEmomemoNotification(Context context, NotificationManager notificationManager, boolean emomemoEnabled) {
    PendingIntent notificationIntent = PendingIntent.getActivity(
        context,
        0,
        new Intent(context, SettingEmomemoActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder builder = new Notification.Builder(context);
    builder.setSmallIcon(0x7f080448);
    builder.setContentTitle(context.getText(0x7f1203ea));
    builder.setContentText(context.getString(0x7f1203e9));
    builder.setContentIntent(notificationIntent);
    createWarningChannel(context, notificationManager, builder);
    return builder.build();
  }

  /**
   * Builds the notification without posting it; tapping opens SettingDataActivity2.
   */
  private static Notification buildDataNotification(Context context, NotificationManager notificationManager) {
    PendingIntent notificationIntent = PendingIntent.getActivity(
        context,
        0,
        new Intent(context, SettingDataActivity2.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder builder = new Notification.Builder(context);
    builder.setSmallIcon(0x7f080448);
    builder.setContentTitle(context.getText(0x7f1203f4));
    builder.setContentText(context.getString(0x7f1203f3));
    builder.setContentIntent(notificationIntent);
    // BigTextStyle lets the expanded view show the content text beyond a single line.
    builder.setStyle(new Notification.BigTextStyle());
    createWarningChannel(context, notificationManager, builder);
    return builder.build();
  }

  /**
   * Builds the notification without posting it; tapping opens StartupTormeVanActivity.
   */
  private static Notification buildTormeVanNotification(Context context, NotificationManager notificationManager, boolean tormeVanEnabled) {
    PendingIntent notificationIntent = PendingIntent.getActivity(
        context,
        0,
        new Intent(context, StartupTormeVanActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder builder = new Notification.Builder(context);
    builder.setSmallIcon(0x7f080448);
    builder.setContentTitle(context.getText(0x7f1203f2));
    builder.setContentText(context.getString(0x7f1203f1));
    builder.setContentIntent(notificationIntent);
    createWarningChannel(context, notificationManager, builder);
    return builder.build();
  }

  /**
   * createNotificationChannel needs API 26 or later; re-creating an existing channel id keeps the
   * user's settings for it while refreshing its name from the string resource, so calling this
   * before every post is cheap.
   */
  public static void createWarningChannel(Context context, NotificationManager notificationManager, Notification.Builder builder) {
    notificationManager.createNotificationChannel(
        new NotificationChannel(
            "emopa_channel_id_warning",
            context.getString(0x7f1203dc),
            NotificationManager.IMPORTANCE_HIGH));
    // Must match the id registered just above, or the notification is posted to a channel that
    // does not exist.
    builder.setChannelId("emopa_channel_id_warning");
  }
}
