package app.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 地図アプリの起動
 *
 * Opens the map app at a point through an ACTION_VIEW intent with a geo: URI. A label, when
 * given, names the pin.
 */
public abstract class MapLauncher {

  public static Intent getMapIntent(double latitude, double longitude, String label) {
    String point = latitude + "," + longitude;
    String query = (label == null || label.isEmpty()) ? point : point + "(" + label + ")";
    return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + Uri.encode(query)));
  }

  public static void launch(Context context, double latitude, double longitude, String label) {
    Intent intent = getMapIntent(latitude, longitude, label);
    // Callers may hold an application or service context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  public static void openMap(Context context, double latitude, double longitude) {
    launch(context, latitude, longitude, null);
  }

  public static void showLocation(Context context, double latitude, double longitude) {
    launch(context, latitude, longitude, null);
  }
}
