/*
 * Appends timestamped event lines to a text file in the app's internal files directory. The static
 * log methods all go through one shared instance that configure chooses. That instance is a
 * writing logger when logging is enabled with a non-null context, and otherwise a no-op subclass
 * that drops every message. Each appendLine call opens the current file in append mode, writes one
 * line, and closes it. The file name changes with the month and the week of the month, so a new
 * file starts as the calendar moves on.
 */
package app.util;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class EventLogger {

  /**
   * Starts as the no-op logger, so log calls made before configure write nothing.
   */
  private static EventLogger instance = new NoOpEventLogger();

  private boolean enabled = false;

  private Context context;
  private String prefix = "";

  /**
   * Indexed by the vehicle argument of logTransportStatus, so only 0 to 4 are accepted; any other
   * value throws ArrayIndexOutOfBoundsException.
   */
  private static String[] modeNames = new String[] {"STOP", "WALK", "RIDE", "CAR", "TRAIN"};

  /**
   * 落下イベント。
   */
  public static void logDrop() {
    getInstance().appendLine("DROP");
  }

  public static void logGrip() {
    getInstance().appendLine("GRIP");
  }

  public static void logPutDown() {
    getInstance().appendLine("PUTDOWN");
  }

  public static void logShake() {
    getInstance().appendLine("SHAKE");
  }

  public static void logVehicle(String name) {
    getInstance().appendLine("VEHICLE" + "," + name);
  }

  public static void logMessage(String message) {
    getInstance().appendLine(message);
  }

  public static void logChargeStart() {
    getInstance().appendLine("CHG_START");
  }

  public static void logChargeEnd() {
    getInstance().appendLine("CHG_END");
  }

  public static void logScreenOn() {
    getInstance().appendLine("SCREEN_ON");
  }

  public static void logScreenOff() {
    getInstance().appendLine("SCREEN_OFF");
  }

  /**
   * accuracy must hold at least three entries (car, train, other). A null array returns before
   * anything is logged or spoken.
   */
  public static void logTransportStatus(int vehicle, int[] accuracy) {
    if (accuracy == null) {
      return;
    }
    getInstance().appendLine("SH_STATUS" + "," + modeNames[vehicle] + ", accuracy"
        + " [car:" + accuracy[0] + ", train:" + accuracy[1] + ", other:" + accuracy[2]);
    SpeechAlert.speak("センサーハブからの通知です。 " + "種別は" + modeNames[vehicle] + "です。");
  }

  /**
   * Synchronized on the class lock, like getInstance and isActive, so readers see the whole swap.
   * Any call that is disabled or has a null context installs a fresh no-op logger.
   */
  public static synchronized void configure(Context context, boolean enabled) {
    if (enabled && context != null) {
      instance = new EventLogger();
      instance.context = context;
      return;
    }
    instance = new NoOpEventLogger();
  }

  private EventLogger() {
  }

  /**
   * Resolves the directory on every call, so a missing files directory makes the call return
   * silently. An IOException is printed and swallowed, so a failed write never reaches the caller.
   */
  protected synchronized void appendLine(String message) {
    String dirPath = getLogDirectory(context);
    if (dirPath == null) {
      return;
    }

    BufferedWriter bufferedWriter = null;
    FileOutputStream stream = null;
    try {
      String path = dirPath + "/" + buildLogFileName();
      stream = new FileOutputStream(path, true);

      bufferedWriter = new BufferedWriter(new OutputStreamWriter(stream, Xml.Encoding.UTF_8.name()));

      // The line starts with the year/month/day hour:minute:second.millis in the default locale,
      // then a space, then the message.
      bufferedWriter.write(new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm':'ss'.'SSS", Locale.getDefault()).format(Calendar.getInstance().getTime()) + " " + message);
      bufferedWriter.newLine();
      bufferedWriter.flush();

    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (bufferedWriter != null) {
        try {
          bufferedWriter.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private static String getLogDirectory(Context context) {
    if (context == null) {
      return null;
    }

    String dirPath = null;
    if (context.getFilesDir() != null) {
      dirPath = context.getFilesDir().getPath();
    }
    return dirPath;
  }

  /**
   * Builds the prefix, a 4-digit year, a 2-digit month and "-" plus the week of the month, ending
   * in ".txt". Calendar.MONTH is 0-based, so +1 turns month index 2 into "03".
   */
  private String buildLogFileName() {
    Calendar now = Calendar.getInstance();
    return String.format(Locale.US, "%s%04d%02d-%d%s", "EmopaLog", now.get(Calendar.YEAR), now.get(Calendar.MONTH)+1, now.get(Calendar.WEEK_OF_MONTH), ".txt");
  }

  /**
   * The dir parameter only fits the FilenameFilter shape. Any name with the prefix matches,
   * whatever its extension.
   */
  private static boolean isLogFile(File dir, String name) {
    return name.startsWith("EmopaLog");
  }

  /**
   * Uses the given context rather than the configured instance, so it works even while logging is
   * off. It returns an empty list when the directory or its listing is null.
   */
  public static List<File> listLogFiles(Context context) {
    List<File> fileList = new ArrayList<>();

    String dirPath = getLogDirectory(context);

    if (dirPath != null) {
      File dir = new File(dirPath);
      File[] files = dir.listFiles(EventLogger::isLogFile);
      if (files != null) {
        Collections.addAll(fileList, files);
      }
    }

    return fileList;
  }

  protected boolean isEnabled() {
    return true;
  }

  public static synchronized boolean isActive() {
    return instance.isEnabled();
  }

  private static synchronized EventLogger getInstance() {
    return instance;
  }

  /**
   * Installed by default and by configure whenever logging is disabled or has no context.
   */
  private static class NoOpEventLogger extends EventLogger {

    private NoOpEventLogger() {
      super();
    }

    @Override
    protected boolean isEnabled() {
      return false;
    }

    @Override
    protected synchronized void appendLine(String message) {
      // do nothing
    }
  }
}
