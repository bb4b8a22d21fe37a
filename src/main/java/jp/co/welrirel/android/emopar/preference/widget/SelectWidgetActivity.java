/*
 * Lists six home-screen widget layouts and lets the user add one by tapping its holder view.
 * onCreate builds a ComponentName for each widget provider class and wires each holder's click to
 * requestPinOrShowDialog. That method asks the launcher to pin the widget when none is placed yet,
 * or opens a dialog otherwise. onResume queries AppWidgetManager for each provider's placed ids to
 * show or hide its measure holder and tint its background. It then shows or hides the help button
 * by comparing the current density with the device default, and sends a local update broadcast.
 * The ComponentName fields and appWidgetManager are set in onCreate, before any click or onResume
 * reads them.
 */
package jp.co.welrirel.android.emopar.preference.widget;

import app.device.AppThemeKt;
import app.device.MaterialDialogs;
import app.util.DebugLog;
import jp.co.welrirel.android.systemwrapper.SystemPropertyReader;

import android.app.Dialog;
import android.app.DialogFragment;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.homewidget.EmoparHomeSimpleLeftWidget;
import jp.co.welrirel.android.emopar.homewidget.EmoparHomeSimpleRightWidget;
import jp.co.welrirel.android.emopar.homewidget.EmoparHomeSimpleWidget;
import jp.co.welrirel.android.emopar.homewidget.EmoparHomeVerticalLeftWidget;
import jp.co.welrirel.android.emopar.homewidget.EmoparHomeVerticalRightWidget;
import jp.co.welrirel.android.emopar.homewidget.EmoparHomeWidget;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SelectWidgetActivity extends androidx.appcompat.app.AppCompatActivity {

  /**
   * Serves both as the log tag and as the fragment tag for every dialog this activity shows.
   */
  private static final String TAG = "SelectWidgetActivity";


  /**
   * Shown when the chosen widget already has at least one placed instance; it offers to pin
   * another copy when the launcher supports pinning, and otherwise shows only an OK button.
   */
  public static class PinWidgetDialog extends DialogFragment {

    /**
     * Read from the arguments in onCreateDialog rather than kept from the constructor, so it is
     * still available when the framework re-creates the dialog through the no-argument
     * constructor.
     */
    private ComponentName widgetName;

    /** Used when the framework re-creates the dialog; the widget comes back from the arguments. */
    public PinWidgetDialog() {
    }

    /**
     * Stores the widget under the "widgetName" key, the same key onCreateDialog reads back.
     */
    public PinWidgetDialog(ComponentName widgetName) {
      Bundle args = new Bundle();
      args.putParcelable("widgetName", widgetName);
      setArguments(args);
    }


    /**
     * The dialog and button index are ignored; passing null extras and a null callback means no
     * result of the pin request comes back to this code.
     */
    private void requestPin(AppWidgetManager manager, DialogInterface dialog, int which) {
      manager.requestPinAppWidget(widgetName, null, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Needs arguments set by the one-argument constructor, or restored by the framework after
      // re-creation.
      widgetName = getArguments().getParcelable("widgetName");
      MaterialAlertDialogBuilder builder = MaterialDialogs.createDialogBuilder(getActivity());
      builder.setMessage(getString(R.string.mes_add_widget_select_action));
      final AppWidgetManager manager = AppWidgetManager.getInstance(getActivity());
      // Support is checked again here, so the dialog offers pinning only on launchers that accept
      // pin requests.
      if (manager.isRequestPinAppWidgetSupported()) {
        builder.setPositiveButton(getString(R.string.btn_add_widget_to_desktop),
            (dialog, which) -> requestPin(manager, dialog, which));
        // A null listener means this button only dismisses the dialog.
        builder.setNegativeButton(getString(R.string.btn_add_widget_add_another_widget), null);
      } else {
        builder.setPositiveButton("OK", null);
      }
      return builder.create();
    }
  }

  /**
   * Shown by requestPinOrShowDialog when the widget has no placed instance and the launcher cannot
   * pin widgets; it only informs and closes on OK.
   */
  public static class PinUnsupportedDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Built with the AppCompat builder and the help dialog theme, not the MaterialDialogs
      // builder that PinWidgetDialog uses.
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatHelpDialogTheme);
      builder.setTitle(getString(R.string.appwidget_dialog_title));
      builder.setMessage(getString(R.string.appwidget_use_menu));
      builder.setPositiveButton("OK", null);
      return builder.create();
    }
  }

  /**
   * Opened from the help button, whose visibility onResume sets from the display density.
   */
  public static class HelpDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatHelpDialogTheme);
      builder.setMessage(getString(R.string.appwidget_help));
      builder.setPositiveButton(getString(R.string.ok_btn_dialog), null);
      return builder.create();
    }
  }

  /**
   * Application context set in onCreate; used to build the ComponentNames, to get the
   * AppWidgetManager and to send the local broadcast.
   */
  private Context context;

  private AppWidgetManager appWidgetManager;

  /**
   * One ComponentName per widget provider; each is passed to getAppWidgetIds in onResume and to
   * the pin request on click.
   */
  private ComponentName homeWidgetName;
  private ComponentName simpleWidgetName;
  private ComponentName simpleLeftWidgetName;
  private ComponentName simpleRightWidgetName;
  private ComponentName verticalLeftWidgetName;
  private ComponentName verticalRightWidgetName;

  /** ro.sf.lcd_density, or -1 when unavailable */
  private int defaultDensity = -1;



  /**
   * Chooses among three outcomes. If getAppWidgetIds returns an empty array and pinning is
   * supported, the system pin request is sent. If it is empty and pinning is unsupported,
   * PinUnsupportedDialog is shown. If it returns, say, one id, PinWidgetDialog is shown, which can
   * still pin another copy. A null array is handled the same as an empty one.
   */
  private void requestPinOrShowDialog(ComponentName widgetName) {
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetName);
    if (appWidgetIds == null || appWidgetIds.length == 0) {
      if (appWidgetManager.isRequestPinAppWidgetSupported()) {
        appWidgetManager.requestPinAppWidget(widgetName, null, null);
      } else {
        DialogFragment dialog = new PinUnsupportedDialog();
        // getFragmentManager is the framework fragment manager, which matches
        // android.app.DialogFragment used by these dialogs.
        dialog.show(getFragmentManager(), TAG);
      }
    } else {
      DialogFragment dialog = new PinWidgetDialog(widgetName);
      dialog.show(getFragmentManager(), TAG);
    }
  }

  /**
   * Sends a local broadcast so that the widgets refresh their state.
   */
  private void sendUpdateBroadcast() {
    DebugLog.debugLog(TAG, "updateWidgetStatus");
    // Only receivers registered with LocalBroadcastManager for this exact action inside this
    // process receive it.
    Intent intent = new Intent("jp.co.welrirel.android.emopar.homewidget.WIDGET_LOCAL_UPDATE");
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_select_widget);
    AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());

    // An empty or missing property skips parsing and leaves defaultDensity at -1.
    String density = SystemPropertyReader.getString("ro.sf.lcd_density");
    if (!TextUtils.isEmpty(density)) {
      try {
        defaultDensity = Integer.parseInt(density);
      } catch (NumberFormatException e) {
        DebugLog.debugLog(TAG, "can not get lcd_density");
      }
    }

    findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DialogFragment dialog = new HelpDialog();
        dialog.show(getFragmentManager(), TAG);
      }
    });

    // Must be set before the lines below, which build the ComponentNames and get the
    // AppWidgetManager from it.
    context = getApplicationContext();
    homeWidgetName = new ComponentName(context, EmoparHomeWidget.class);
    simpleWidgetName = new ComponentName(context, EmoparHomeSimpleWidget.class);
    simpleLeftWidgetName = new ComponentName(context, EmoparHomeSimpleLeftWidget.class);
    simpleRightWidgetName = new ComponentName(context, EmoparHomeSimpleRightWidget.class);
    verticalLeftWidgetName = new ComponentName(context, EmoparHomeVerticalLeftWidget.class);
    verticalRightWidgetName = new ComponentName(context, EmoparHomeVerticalRightWidget.class);

    // Assigned in onCreate so that onResume, which always follows it, can query placed widget ids.
    appWidgetManager = AppWidgetManager.getInstance(context);

    // EmoparHomeWidget
    findViewById(R.id.widget_layout_holder).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each holder passes its own provider's ComponentName; the five listeners below follow the
        // same pattern.
        requestPinOrShowDialog(homeWidgetName);
      }
    });

    // EmoparHomeSimpleWidget
    findViewById(R.id.widget_layout_holder_simple).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestPinOrShowDialog(simpleWidgetName);
      }
    });

    // EmoparHomeSimpleLeftWidget
    findViewById(R.id.widget_layout_holder_simple_left).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestPinOrShowDialog(simpleLeftWidgetName);
      }
    });

    // EmoparHomeSimpleRightWidget
    findViewById(R.id.widget_layout_holder_simple_right).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestPinOrShowDialog(simpleRightWidgetName);
      }
    });

    // EmoparHomeVerticalLeftWidget
    findViewById(R.id.widget_layout_holder_vertical_left).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestPinOrShowDialog(verticalLeftWidgetName);
      }
    });

    // EmoparHomeVerticalRightWidget
    findViewById(R.id.widget_layout_holder_vertical_right)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            requestPinOrShowDialog(verticalRightWidgetName);
          }
        });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // android.R.id.home is the action bar Up button; finishing returns to whatever screen started
    // this activity.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Re-checked on every resume, so the screen reflects widgets placed while the user was away,
    // for example after the launcher pin flow. With one placed home widget the id array has length
    // 1, so its measure holder becomes visible and its holder gets the installed color.
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(homeWidgetName);
    if (appWidgetIds != null && appWidgetIds.length != 0) {
      findViewById(R.id.measure_layout_holder).setVisibility(View.VISIBLE);
      findViewById(R.id.widget_layout_holder).setBackgroundColor(
          ContextCompat.getColor(this, R.color.settings_widget_holder_backcolor_installed));
    } else {
      findViewById(R.id.measure_layout_holder).setVisibility(View.GONE);
      findViewById(R.id.widget_layout_holder).setBackgroundColor(
          ContextCompat.getColor(this, R.color.settings_widget_holder_backcolor));
    }

    // EmoparHomeSimpleWidget
    appWidgetIds = appWidgetManager.getAppWidgetIds(simpleWidgetName);
    // Each of the six blocks pairs a measure holder with the widget holder that has the same id
    // suffix and switches both on the same placed-id check.
    if (appWidgetIds != null && appWidgetIds.length != 0) {
      findViewById(R.id.measure_layout_holder_simple).setVisibility(View.VISIBLE);
      findViewById(R.id.widget_layout_holder_simple).setBackgroundColor(
          ContextCompat.getColor(this, R.color.settings_widget_holder_backcolor_installed));
    } else {
      findViewById(R.id.measure_layout_holder_simple).setVisibility(View.GONE);
      findViewById(R.id.widget_layout_holder_simple).setBackgroundColor(
          ContextCompat.getColor(this, R.color.settings_widget_holder_backcolor));
    }

    // EmoparHomeSimpleLeftWidget
    appWidgetIds = appWidgetManager.getAppWidgetIds(simpleLeftWidgetName);
    if (appWidgetIds != null && appWidgetIds.length != 0) {
      findViewById(R.id.measure_layout_holder_simple_left).setVisibility(View.VISIBLE);
      findViewById(R.id.widget_layout_holder_simple_left).setBackgroundColor(
          ContextCompat.getColor(this, R.color.settings_widget_holder_backcolor_installed));
    } else {
      findViewById(R.id.measure_layout_holder_simple_left).setVisibility(View.GONE);
      findViewById(R.id.widget_layout_holder_simple_left).setBackgroundColor(
          ContextCompat.getColor(this, R.color.settings_widget_holder_backcolor));
    }

    // EmoparHomeSimpleRightWidget
    appWidgetIds = appWidgetManager.getAppWidgetIds(simpleRightWidgetName);
    if (appWidgetIds != null && appWidgetIds.length != 0) {
      findViewById(R.id.measure_layout_holder_simple_right).setVisibility(View.VISIBLE);
      findViewById(R.id.widget_layout_holder_simple_right).setBackgroundColor(
          ContextCompat.getColor(this, R.color.settings_widget_holder_backcolor_installed));
    } else {
      findViewById(R.id.measure_layout_holder_simple_right).setVisibility(View.GONE);
      findViewById(R.id.widget_layout_holder_simple_right).setBackgroundColor(
          ContextCompat.getColor(this, R.color.settings_widget_holder_backcolor));
    }

    // EmoparHomeVerticalLeftWidget
    appWidgetIds = appWidgetManager.getAppWidgetIds(verticalLeftWidgetName);
    if (appWidgetIds != null && appWidgetIds.length != 0) {
      findViewById(R.id.measure_layout_holder_vertical_left).setVisibility(View.VISIBLE);
      findViewById(R.id.widget_layout_holder_vertical_left).setBackgroundColor(
          ContextCompat.getColor(this, R.color.settings_widget_holder_backcolor_installed));
    } else {
      findViewById(R.id.measure_layout_holder_vertical_left).setVisibility(View.GONE);
      findViewById(R.id.widget_layout_holder_vertical_left).setBackgroundColor(
          ContextCompat.getColor(this, R.color.settings_widget_holder_backcolor));
    }

    // EmoparHomeVerticalRightWidget
    appWidgetIds = appWidgetManager.getAppWidgetIds(verticalRightWidgetName);
    if (appWidgetIds != null && appWidgetIds.length != 0) {
      findViewById(R.id.measure_layout_holder_vertical_right).setVisibility(View.VISIBLE);
      findViewById(R.id.widget_layout_holder_vertical_right).setBackgroundColor(
          ContextCompat.getColor(this, R.color.settings_widget_holder_backcolor_installed));
    } else {
      findViewById(R.id.measure_layout_holder_vertical_right).setVisibility(View.GONE);
      findViewById(R.id.widget_layout_holder_vertical_right).setBackgroundColor(
          ContextCompat.getColor(this, R.color.settings_widget_holder_backcolor));
    }

    // Show the help button only when the display density exceeds the device default
    {
      DisplayMetrics dm = getResources().getDisplayMetrics();
      int densitydpi = dm.densityDpi;
      DebugLog.debugLog(TAG, "densitydpi:" + densitydpi + "defaultdensity" + defaultDensity);

      // Example: with a default of 420 and a current densityDpi of 480 the button is visible,
      // while at 420 it is hidden. A default of -1 from a missing or unparsable property hides it
      // at any density.
      if (defaultDensity <= 0 || densitydpi <= defaultDensity) {
        findViewById(R.id.help).setVisibility(View.GONE);
      } else {
        findViewById(R.id.help).setVisibility(View.VISIBLE);
      }
    }

    // Sent on every resume, after the holders have been updated.
    sendUpdateBroadcast();
  }
}
