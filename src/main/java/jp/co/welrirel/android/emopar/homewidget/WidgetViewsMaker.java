/*
 * Builds the RemoteViews shown by the home screen widgets from the widget options, preferences,
 * consent state, location and weather data. buildWidgetViews picks a layout resource and size
 * flags, then chooses one ShowType through a priority chain: gadget, startup not finished, consent
 * missing or refused, weather consent, topic off, emopar off. buildViews fills that layout through
 * the small set* helpers, click PendingIntents are attached, and finalizeViews pairs the result
 * into landscape and portrait views. Every method is static and the class keeps no fields, so all
 * state comes from preferences, databases and singletons read on each call.
 */
package jp.co.welrirel.android.emopar.homewidget;

import app.consent.ConsentPreferenceManager;
import app.db.LocationDb;
import app.db.WeatherDao;
import app.device.IconResolver;
import app.device.LockScreenState;
import weather.WeatherDownloader;
import app.home.StartupProgressManager;
import app.settings.PreferenceStore;
import jp.co.welrirel.android.systemwrapper.SystemPropertyReader;
import app.util.DateUtils;
import app.util.DebugLog;
import app.widget.WallpaperDynamicUiManager;
import app.weather.WeatherCodeTable;
import app.weather.WeatherIcon;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetManager;
import jp.co.welrirel.android.emopar.planner.weather.WeatherPlanner;
import jp.co.welrirel.android.emopar.preference.LauncherActivity;
import jp.co.welrirel.android.environment.db.contact.SolarTerm;
import jp.co.welrirel.android.environment.db.contact.SolarTermTable;
import jp.co.welrirel.android.environment.db.data.LocationData;
import jp.co.welrirel.android.environment.db.data.WeatherData;

/**
 * RemoteViews を組み立てるクラス。
 */
public abstract class WidgetViewsMaker {

    /**
     * Display state chosen once per build in buildWidgetViews and then switched on by the helpers;
     * the NOTINIT_ prefix marks states chosen while startup is not finished. Each label equals the
     * constant name, so toString gives the same text as name() and is used only for the debug log.
     */
    private enum ShowType {
        NOTINIT_HASWATHER("NOTINIT_HASWATHER"),
        NOTINIT_HASTHREEWATHER("NOTINIT_HASTHREEWATHER"),
        NOTINIT_NOWATHER("NOTINIT_NOWATHER"),
        NEEDRECONSENT("NEEDRECONSENT"),
        HASWATHER("HASWATHER"),
        HASTHREEWATHER("HASTHREEWATHER"),
        NOWATHER("NOWATHER"),
        GADGET("GADGET"),
        TOPICOFF("TOPICOFF"),
        EMOPAROFF("EMOPAROFF");

        private String label;
        ShowType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Horizontal placement handed to ThreeDaysWeatherBuilder; alignmentOf maps provider class
     * names to these values.
     */
    enum WidgetAlignment {
        LEFT("LEFT"),
        RIGHT("RIGHT"),
        CENTER("CENTER");

        private String label;
        WidgetAlignment(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Reads OPTION_PROVIDER_NAME, EXTRA_WIDGET_UPDATE_ACTION and the app widget min width and max
     * height from option. Missing size entries read as 0, so a simple widget with no sizes is
     * treated as vertical and narrow, and a home widget as narrow. Returns views already paired by
     * finalizeViews.
     */
    public static RemoteViews buildWidgetViews(Context context, Bundle option) {
        // The target class set here is replaced below by the provider class, or by
        // EmoparHomeSimpleWidget when that class cannot be loaded.
        Intent intent = new Intent(context, EmoparHomeWidget.class);
        intent.setAction("jp.co.welrirel.android.emopar.homewidget.ACTION_CLICK");

        // Entry 0 of the style array means follow the wallpaper, entry 1 forces dark text and
        // entry 2 forces light text; a stored value matching none of them keeps light text.
        // Entries 1 and 2 are read whenever the value differs from entry 0, so the array needs at
        // least three entries.
        String[] widgetColorNames = context.getResources().getStringArray(R.array.widget_background_styles);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String prefValue = pref.getString("change_widget_color", widgetColorNames[0]);

        boolean supportsDarkText = false;
        if (prefValue.equals(widgetColorNames[0])) {
            WallpaperDynamicUiManager builder =
                    WallpaperDynamicUiManager.getInstance(context);
            supportsDarkText = builder.isPrimaryFlagEnabled();
            // Only the primary flag decides supportsDarkText; the secondary flag appears in this
            // log and nowhere else.
            DebugLog.debugLog("WidgetViewsMaker", "isDark:"
                    + builder.isSecondaryFlagEnabled() + ", supportsDarkText:" + builder.isPrimaryFlagEnabled());
        } else if (prefValue.equals(widgetColorNames[1])) {
            supportsDarkText = true;
        } else if (prefValue.equals(widgetColorNames[2])) { //NOPMD
            supportsDarkText = false;
        }

        // The system property names the device font; an empty or missing value is treated as the
        // default font name, which then counts as supporting the double clock font.
        String fontName = SystemPropertyReader.getString("persist.sys.jp.co.sharp.dfont");
        DebugLog.debugLog("WidgetViewsMaker", "font setting:" + fontName);
        if (TextUtils.isEmpty(fontName)) {
            fontName = "MRSW-ShinGo";
        }
        // When true, each provider uses its layout variant ending in 2; otherwise the plain
        // variant is used.
        boolean supportsDoubleClockFont = TextUtils.equals(fontName, "MRSW-ShinGo")
                || TextUtils.equals(fontName, "Roboto Regular")
                || TextUtils.equals(fontName, "NotoSansCJK");

        // If the class cannot be loaded, only the intent target falls back; providerClassName
        // keeps its value, matches none of the branches below and so gets the plain tiny
        // horizontal layout.
        String providerClassName = option.getString(
                "OPTION_PROVIDER_NAME", EmoparHomeWidget.class.getName());

        try {
            intent.setClass(context, Class.forName(providerClassName));
        } catch (ClassNotFoundException e) {
            intent.setClass(context, EmoparHomeSimpleWidget.class);
        }

        // These are the size options reported through AppWidgetManager, in dp.
        int minWidth = option.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxHeight = option.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // Example: a simple widget with minWidth 250 and maxHeight 200 is wide; minWidth must be
        // strictly above 230 and maxHeight at least 180.
        boolean isWide = isSimpleWidget(providerClassName) && minWidth > 230
                && maxHeight >= 180;
        boolean isNarrow = false;
        boolean isVertical = false;
        // Example: a simple widget with maxHeight 100 is vertical but not narrow, with maxHeight
        // 80 it is both; a home widget with maxHeight 80 is narrow only. Vertical widget providers
        // never set either flag.
        if (isSimpleWidget(providerClassName) && maxHeight < 105) {
            isNarrow = maxHeight < 85;
            isVertical = true;
        } else if (isHomeWidget(providerClassName) && maxHeight < 81) {
            isNarrow = true;
        }

        int layoutId;

        // Layout groups matter later: the first two map to the tiny layouts, the next four to the
        // large ones and the vertical providers to the vertical ones, as tested by isTinyLayout,
        // isLargeLayout and isVerticalLayout.
        if (providerClassName.equals(EmoparHomeWidget.class.getName())) {
            layoutId = supportsDoubleClockFont ? R.layout.widget_simple_small_horizontal2 : R.layout.widget_simple_small_horizontal;
        } else if (providerClassName.equals(EmoparHomeSimpleWidget.class.getName())) {
            layoutId = supportsDoubleClockFont ? R.layout.widget_large_horizontal2 : R.layout.widget_large_horizontal;
        } else if (providerClassName.equals(EmoparHomeSimpleLeftWidget.class.getName())) {
            layoutId = supportsDoubleClockFont ? R.layout.widget_large_horizontal_left2 : R.layout.widget_large_horizontal_left;
        } else if (providerClassName.equals(EmoparHomeSimpleRightWidget.class.getName())) {
            layoutId = supportsDoubleClockFont ? R.layout.widget_large_horizontal_right2 : R.layout.widget_large_horizontal_right;
        } else if (providerClassName.equals(EmoparHomeVerticalLeftWidget.class.getName())) {
            layoutId = supportsDoubleClockFont ? R.layout.widget_small_vertical_left2 : R.layout.widget_small_vertical_left;
        } else if (providerClassName.equals(EmoparHomeVerticalRightWidget.class.getName())) {
            layoutId = supportsDoubleClockFont ? R.layout.widget_small_vertical_right2 : R.layout.widget_small_vertical_right;
        } else {
            layoutId = R.layout.widget_simple_small_horizontal;
        }

        PreferenceStore pStore = new PreferenceStore(context);
        String action = option.getString("EXTRA_WIDGET_UPDATE_ACTION", "");
        ShowType showType;
        List<WeatherData> weatherDataList = null;
        // Only simple widgets at least 280 tall show three days; they can never also be vertical,
        // which needs a height under 105.
        boolean isHavingThreeDaysWeatherData =
                isSimpleWidget(providerClassName) && maxHeight >= 280;
        RemoteViews rv = null;
        RemoteViews subViews = null;
        String gadgetInfo = null;

        // Gadget content is considered only for a screen-on or gadget update action; any other
        // action leaves subViews null and skips the gadget state.
        if (TextUtils.equals(action, Intent.ACTION_SCREEN_ON)
                || TextUtils.equals(action, "jp.co.welrirel.android.emopar.homewidget.WIDGET_GADGET_UPDATE")) {
            // ガジェットの場合

            rv = WidgetGadgetData.getInstance().getViews();
            if (rv != null && !LockScreenState.isLockScreenInactive(context)) {
                // The gadget views are cloned before being inflated so the instance held by
                // WidgetGadgetData is not changed; the inflated tree feeds both the rebuilt
                // subviews and the text collected for the click extras.
                View v = rv.clone().apply(context, null);
                subViews = WidgetGadgetBuilder.buildRemoteViews(
                        context, v, WidgetGadgetData.getInstance().getKey(),
                        providerClassName, supportsDarkText, rv.getLayoutId());
                gadgetInfo = GadgetManager.collectText((ViewGroup) v);
            }
        }
        // Branches are tried in priority order, so a built gadget wins over every consent and
        // startup check below.
        if (subViews != null) {
            showType = ShowType.GADGET;
        } else if (!StartupProgressManager.isFinished(context)) {
            // 動作開始直後の処理

            String areaName = EmoparWidgetManager.getWidgetArea(context);
            List<WeatherData> list = null;
            if (!TextUtils.isEmpty(areaName)) {
                list = WeatherDao.getWidgetWeather(context, areaName);
            }
            showType = ShowType.NOTINIT_NOWATHER;
            if (list != null && !list.isEmpty()) {
                // pickWeatherData returns null unless every needed day is present, so a partial
                // three-day set falls back to the no-weather state.
                weatherDataList = pickWeatherData(list, isHavingThreeDaysWeatherData);
                if (weatherDataList != null) {
                    DebugLog.debugLog("WidgetViewsMaker", "showArea:" + areaName);
                    if (isHavingThreeDaysWeatherData) {
                        showType = ShowType.NOTINIT_HASTHREEWATHER;
                        subViews = ThreeDaysWeatherBuilder.build(context, weatherDataList, alignmentOf(providerClassName), supportsDarkText);
                    } else {
                        showType = ShowType.NOTINIT_HASWATHER;
                    }
                }
            }
        } else if (ConsentPreferenceManager.getInstance(context).getPreferenceMap().isEmpty()) {
            DebugLog.debugLog("WidgetViewsMaker", "preferenceMap can not get");
            showType = ShowType.NOWATHER;
        } else if (ConsentPreferenceManager.getInstance(context).hasNotAgreed()) {
            showType = ShowType.NEEDRECONSENT;
        } else if (pStore.isEmoparEnabled()) {
            if (ConsentPreferenceManager.getInstance(context).isFullyAgreedFor(WeatherPlanner.class.getName())) {
                showType = ShowType.NOWATHER;
                // A missing location keeps NOWATHER without starting any download.
                LocationData longLocationData = LocationDb.getLatestLocationData(context);

                if (longLocationData != null) {
                    List<WeatherData> list = WeatherDao.getWeeklyWeather(context, longLocationData.getLocation());
                    if (!list.isEmpty()) {
                        weatherDataList = pickWeatherData(list, isHavingThreeDaysWeatherData);
                        if (weatherDataList != null) {
                            if (isHavingThreeDaysWeatherData) {
                                showType = ShowType.HASTHREEWATHER;
                                subViews = ThreeDaysWeatherBuilder.build(context, weatherDataList, alignmentOf(providerClassName), supportsDarkText);
                            } else {
                                showType = ShowType.HASWATHER;
                            }
                        }
                    } else {
                        DebugLog.debugLog("WidgetViewsMaker", "No Weather Data. Download now");
                        new WeatherDownloader(context, null).download(longLocationData.getLocation(), "", "emo");
                    }
                }
            } else {
                showType = ShowType.TOPICOFF;
            }
        } else {
            showType = ShowType.EMOPAROFF;
        }

        // content area
        RemoteViews views = buildViews(context, layoutId, showType, subViews, weatherDataList,
                supportsDarkText, isWide, isVertical, isNarrow);

        // Each PendingIntent in this method has its own request code; extras do not make broadcast
        // PendingIntents distinct, so without separate codes the plain click, gadget and weather
        // taps would share one. This one is created before any extras are put on the intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, -1804726701, intent,
                PendingIntent.FLAG_IMMUTABLE);

        // The clickable views differ by widget family; a provider class matching no family gets no
        // plain click target.
        if (isSimpleWidget(providerClassName)) {
            views.setOnClickPendingIntent(R.id.characterImage, pendingIntent);
            views.setOnClickPendingIntent(R.id.emopar_home_widget_talk_layout, pendingIntent);
            views.setOnClickPendingIntent(R.id.btnWidgetWeather, pendingIntent);
        } else if (isHomeWidget(providerClassName)) {
            views.setOnClickPendingIntent(R.id.emopar_home_widget_talk_layout, pendingIntent);
        } else if (isVerticalWidget(providerClassName)) {
            views.setOnClickPendingIntent(R.id.txtStatusEmopar, pendingIntent);
            views.setOnClickPendingIntent(R.id.txtMsgNoinit, pendingIntent);
            views.setOnClickPendingIntent(R.id.emopar_home_widget_talk_layout, pendingIntent);
            views.setOnClickPendingIntent(R.id.btnWidgetWeather, pendingIntent);
        }

        // For a gadget, the gadget segment click carries the gadget key and its collected text,
        // plus the gadget's own intent when one is set.
        if (showType.equals(ShowType.GADGET)) {
            WidgetGadgetData data = WidgetGadgetData.getInstance();
            intent.putExtra("EXTRA_GADGET_INFO_NAME", data.getKey());
            intent.putExtra("EXTRA_GADGET_INFO_TEXT", gadgetInfo);
            if (data.getIntent() != null) {
                DebugLog.debugLog("WidgetViewsMaker", "set Gadget infoIntent");
                intent.putExtra("EXTRA_GADGET_INFO_INTENT", data.getIntent());
                PendingIntent infoIntent = PendingIntent.getBroadcast(context, 1392133525,
                        intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.gadgetSegmentLayout, infoIntent);
            } else {
                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this
                // code, so the latest gadget name and text are delivered.
                PendingIntent infoIntent = PendingIntent.getBroadcast(context, 1351861176,
                        intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.gadgetSegmentLayout, infoIntent);
            }
        } else {
            // 天気に関する情報を出す
            PendingIntent weatherIntent;
            // The weather flag marks taps from the weather area; on three-day widgets the gadget
            // segment holds the three-day views, so it gets the same intent.
            intent.putExtra("EXTRA_TAP_WEATHER_AREA", true);
            weatherIntent = PendingIntent.getBroadcast(context,
                    385316328, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.weatherSegmentLayout, weatherIntent);
            // 3 Days Widget の天気も同じように
            if (isHavingThreeDaysWeatherData) {
                views.setOnClickPendingIntent(R.id.gadgetSegmentLayout, weatherIntent);
            }
        }

        // isVertical is passed into finalizeViews' isNarrow parameter, so a simple widget under
        // 105 tall is the one that receives the vertical split pairing.
        return finalizeViews(context, views, showType, supportsDarkText, isVertical, maxHeight);
    }

    /**
     * Returns one of three pairings: vertical layouts get a portrait copy with shorter status
     * text, a true isNarrow pairs the vertical split layout as landscape with views as portrait,
     * and everything else uses views for both orientations.
     */
    private static RemoteViews finalizeViews(Context context, RemoteViews views,
                                             ShowType showType, boolean supportsDarkText,
                                             boolean isNarrow, int maxHeight) {
        // A copy is inflated only to read the status text already set by setStatusText; the three
        // known long strings are swapped for their vertical versions and any other text is kept as
        // is.
        if (isVerticalLayout(views.getLayoutId())) {
            RemoteViews tmpViews = views.clone();
            View v = tmpViews.apply(context, null);
            TextView viewStatus = v.findViewById(R.id.txtStatusEmopar);
            if (viewStatus != null) {
                String statusText = viewStatus.getText().toString();
                if (statusText.equals(context.getString(R.string.home_widget_talk_start))) {
                    statusText = context.getString(R.string.home_widget_vertical_talk_start);
                } else if (statusText.equals(context.getString(R.string.home_widget_status_emopar_off))) {
                    statusText = context.getString(R.string.home_widget_vertical_emopar_off);
                } else if (statusText.equals(context.getString(R.string.home_widget_status_topic_off))) {
                    statusText = context.getString(R.string.home_widget_vertical_topic_off);
                }
                tmpViews.setTextViewText(R.id.txtStatusEmopar, statusText);

                // 高さが小さい場合は余白と時計の文字サイズを詰める
                if (maxHeight < 210) {
                    float scale = context.getResources().getDisplayMetrics().density;
                    int pl = 0;
                    int pt = (int)(2 * scale);;
                    int pr = 0;
                    int pb = 0;
                    tmpViews.setViewPadding(R.id.emopar_home_widget_status_text_area, pl, pt, pr, pb);
                    tmpViews.setTextViewTextSize(R.id.txtTime, TypedValue.COMPLEX_UNIT_DIP, 40);
                }

                // 縦型で使う RemoteViews とマージする
                return new RemoteViews(views, tmpViews);
            }
        } else if (isNarrow) {
            // 縦分割型の場合
            RemoteViews verticalSplitViews = new RemoteViews(context.getPackageName(), R.layout.widget_large_vertical_split);
            setClockSize(context, verticalSplitViews, false, isNarrow, false);
            setSolarTermText(verticalSplitViews);
            setEventIcon(verticalSplitViews, false);
            setStatusText(context, verticalSplitViews, showType, false);
            setHintVisibility(context, verticalSplitViews, showType);
            setTextColors(context, verticalSplitViews, supportsDarkText);
            setBackground(context, verticalSplitViews, supportsDarkText);
            return new RemoteViews(verticalSplitViews, views);
        } else {
            // Non-vertical, non-split layouts use the same views for both orientations.
            return new RemoteViews(views, views);
        }

        // Reached only when a vertical layout has no status text view; the views are then returned
        // without pairing.
        return views;
    }

    /**
     * Places entries by whole-day offset from today's midnight: three-day mode fills slots 0, 1
     * and 2, and a later entry with the same offset overwrites an earlier one. Single mode keeps
     * the first entry for today, or for tomorrow from 18:00 on, then stops scanning. Any empty
     * slot, including an empty input list, makes the result null.
     */
    static List<WeatherData> pickWeatherData(List<WeatherData> list, boolean isHavingThreeDaysWeatherData) {
        WeatherData data[];
        if (isHavingThreeDaysWeatherData) {
            data = new WeatherData[3];
        } else {
            data = new WeatherData[1];
        }
        Calendar current = Calendar.getInstance();
        DateUtils.clearTimeOfDay(current);
        for (WeatherData weatherData : list) {
            Calendar target = Calendar.getInstance();
            target.setTimeInMillis(weatherData.getTargetTimeStamp());
            DateUtils.clearTimeOfDay(target);
            // Both timestamps are cut to midnight first, so any entry from yesterday or earlier
            // gives a negative offset and is ignored by both modes.
            int diffDay = (int)((target.getTimeInMillis() - current.getTimeInMillis()) / TimeUnit.DAYS.toMillis(1));
            if (isHavingThreeDaysWeatherData) {
                if (diffDay == 0 || diffDay == 1 || diffDay == 2) {
                    data[diffDay] = weatherData;
                }
            } else if ((diffDay == 1 && isEvening()) || (diffDay == 0 && !isEvening())) {
                DebugLog.debugLog("WidgetViewsMaker", "current:" + current.getTimeInMillis() + ", target:" + target.getTimeInMillis()
                        + ", diff:" + diffDay);
                data[0] = weatherData;
                break;
            }
        }
        for (WeatherData datum : data) {
            // どれかnullがあったら、その時点で抜ける
            if (datum == null) {
                return null;
            }
        }
        return Arrays.asList(data);
    }

    /**
     * Creates a new RemoteViews from layoutId on every call and applies each helper to it;
     * vertical layouts hide the weather segment and skip its content entirely.
     */
    private static RemoteViews buildViews(Context context, int layoutId,
                                          ShowType showType,
                                          RemoteViews subViews, List<WeatherData> weatherData,
                                          boolean supportsDarkText,
                                          boolean isWide, boolean isVertical, boolean isNarrow) {
        DebugLog.debugLog("WidgetViewsMaker", "ShowType:" + showType.toString());
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        setWeatherPlaceholderVisibility(views, isVertical);
        if (!isVertical) {
            setWeatherSection(context, views, showType, subViews, weatherData);
        }

        setClockSize(context, views, isWide, isVertical, isNarrow);
        setSolarTermText(views);

        // 行事アイコン
        boolean isInvisible = isVerticalLayout(layoutId)
                && SolarTermTable.getCurrentSolarTerm() != null;
        setEventIcon(views, isInvisible);
        setStatusText(context, views, showType, isVertical);
        setHintVisibility(context, views, showType);
        setTextColors(context, views, supportsDarkText);
        setBackground(context, views, supportsDarkText);
        return views;
    }

    /**
     * Only the single tiny-layout provider counts as the home widget.
     */
    static boolean isHomeWidget(String widgetClazz) {
        return widgetClazz.equals(EmoparHomeWidget.class.getName());
    }

    /**
     * Covers the centered, left and right large providers; these alone can be wide, vertical by
     * height or three-day.
     */
    private static boolean isSimpleWidget(String widgetClazz) {
        return widgetClazz.equals(EmoparHomeSimpleWidget.class.getName())
                || widgetClazz.equals(EmoparHomeSimpleLeftWidget.class.getName())
                || widgetClazz.equals(EmoparHomeSimpleRightWidget.class.getName());
    }

    static boolean isVerticalWidget(String className) {
        return className.equals(EmoparHomeVerticalLeftWidget.class.getName())
                || className.equals(EmoparHomeVerticalRightWidget.class.getName());
    }

    /**
     * Unknown class names, and EmoparHomeSimpleWidget, get CENTER; the home widget is grouped with
     * the right-aligned providers.
     */
    static WidgetAlignment alignmentOf(String className) {
        WidgetAlignment align = WidgetAlignment.CENTER;
        if (className.equals(EmoparHomeSimpleWidget.class.getName())) {
            align = WidgetAlignment.CENTER;
        } else if (className.equals(EmoparHomeSimpleRightWidget.class.getName())
                || className.equals(EmoparHomeVerticalRightWidget.class.getName())
                || className.equals(EmoparHomeWidget.class.getName())) {
            align = WidgetAlignment.RIGHT;
        } else if (className.equals(EmoparHomeSimpleLeftWidget.class.getName())
                || className.equals(EmoparHomeVerticalLeftWidget.class.getName())) {
            align = WidgetAlignment.LEFT;
        }
        return align;
    }

    /**
     * Uses the device's local hour, so from 18:00 until midnight weather for tomorrow is wanted.
     */
    private static boolean isEvening() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 18;
    }

    /**
     * The tiny, large and vertical layout sets share no layout, so at most one of these three
     * checks is true for any id.
     */
    private static boolean isTinyLayout(int layoutId) {
        return (layoutId == R.layout.widget_simple_small_horizontal || layoutId == R.layout.widget_simple_small_horizontal2);
    }

    private static boolean isLargeLayout(int layoutId) {
        return (layoutId == R.layout.widget_large_horizontal
                || layoutId == R.layout.widget_large_horizontal2
                || layoutId == R.layout.widget_large_horizontal_left
                || layoutId == R.layout.widget_large_horizontal_left2
                || layoutId == R.layout.widget_large_horizontal_right
                || layoutId == R.layout.widget_large_horizontal_right2);
    }

    private static boolean isVerticalLayout(int layoutId) {
        return (layoutId == R.layout.widget_small_vertical_left
                || layoutId == R.layout.widget_small_vertical_left2
                || layoutId == R.layout.widget_small_vertical_right
                || layoutId == R.layout.widget_small_vertical_right2);
    }

    /**
     * setWeatherSection may change this visibility again for non-vertical layouts, so the call
     * order in buildViews matters.
     */
    private static void setWeatherPlaceholderVisibility(RemoteViews views, boolean isVertical) {
        if (isVertical) {
            // 縦型の場合は非表示
            views.setViewVisibility(R.id.weatherSegmentLayout, View.GONE);
        } else {
            views.setViewVisibility(R.id.weatherSegmentLayout, View.VISIBLE);
        }
    }

    /**
     * When the preference hides the startup message it is hidden for every state; otherwise only
     * the three NOTINIT states show it.
     */
    private static void setHintVisibility(Context context, RemoteViews views, ShowType type) {
        boolean notShowInitMessage = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_key_notshow_noinit_text", false);
        if (notShowInitMessage) {
            views.setViewVisibility(R.id.txtMsgNoinit, View.GONE);
        } else {
            switch (type) {
                case NOTINIT_HASWATHER:
                case NOTINIT_NOWATHER:
                case NOTINIT_HASTHREEWATHER:
                    views.setViewVisibility(R.id.txtMsgNoinit, View.VISIBLE);
                    break;
                default:
                    views.setViewVisibility(R.id.txtMsgNoinit, View.GONE);
                    break;
            }
        }
    }

    /**
     * Sets the status line and, for large layouts only, its size. A gadget without weather consent
     * shows the topic-off text; other weather and gadget states show the greeting for the current
     * character. Tiny layouts get the short variants of each fixed message.
     */
    private static void setStatusText(Context context,
                                      RemoteViews views, ShowType type, boolean isVertical) {
        switch (type) {
            case NOTINIT_HASWATHER:
            case HASWATHER:
            case NOTINIT_NOWATHER:
            case NOWATHER:
            case NOTINIT_HASTHREEWATHER:
            case HASTHREEWATHER:
            case GADGET:
                if (type.equals(ShowType.GADGET)
                        && !ConsentPreferenceManager.getInstance(context).isFullyAgreedFor(WeatherPlanner.class.getName())) {
                    if (!isTinyLayout(views.getLayoutId())) {
                        views.setTextViewText(R.id.txtStatusEmopar, context.getString(R.string.home_widget_topic_off));
                    } else {
                        views.setTextViewText(R.id.txtStatusEmopar, context.getString(R.string.home_widget_topic_off_tiny));
                    }
                } else {
                    // Falls back to the ID emo when the character database throws SQLiteException
                    // or returns an empty ID, so a greeting is always requested with a non-empty
                    // ID.
                    CharacterStore cDB = CharacterRepositoryProvider.getInstance(context);
                    String charID = "emo";
                    try {
                        charID = cDB.getCurrentPackage();
                    } catch (SQLiteException e) {
                        // DB 壊れ等を考慮
                        DebugLog.logError("WidgetViewsMaker", "Can not use CharacterDB");
                    }
                    if (TextUtils.isEmpty(charID)) {
                        DebugLog.debugLog("WidgetViewsMaker", "charID is Empty");
                        charID = "emo";
                    }
                    String status = LauncherActivity.getGreetingText(context, charID);
                    views.setTextViewText(R.id.txtStatusEmopar, status);
                }
                break;
            case TOPICOFF:
                if (!isTinyLayout(views.getLayoutId())) {
                    views.setTextViewText(R.id.txtStatusEmopar, context.getString(R.string.home_widget_topic_off));
                } else {
                    views.setTextViewText(R.id.txtStatusEmopar, context.getString(R.string.home_widget_topic_off_tiny));
                }
                break;
            case EMOPAROFF:
                if (!isTinyLayout(views.getLayoutId())) {
                    views.setTextViewText(R.id.txtStatusEmopar, context.getString(R.string.home_widget_emopar_off));
                } else {
                    views.setTextViewText(R.id.txtStatusEmopar, context.getString(R.string.home_widget_emopar_off_tiny));
                }
                break;
            case NEEDRECONSENT:
                if (!isTinyLayout(views.getLayoutId())) {
                    views.setTextViewText(R.id.txtStatusEmopar, context.getString(R.string.home_widget_need_reset_tos));
                } else {
                    views.setTextViewText(R.id.txtStatusEmopar, context.getString(R.string.home_widget_need_reset_tos_tiny));
                }
                break;
        }

        // Example: a large layout shows the status at 11 dip for NOTINIT states or when vertical,
        // and at 13 dip otherwise.
        if (isLargeLayout(views.getLayoutId())) {
            switch (type) {
                case NOTINIT_HASWATHER:
                case NOTINIT_NOWATHER:
                case NOTINIT_HASTHREEWATHER:
                    views.setTextViewTextSize(R.id.txtStatusEmopar, TypedValue.COMPLEX_UNIT_DIP, 11);
                    break;
                default:
                    if (isVertical) {
                        views.setTextViewTextSize(R.id.txtStatusEmopar, TypedValue.COMPLEX_UNIT_DIP, 11);
                    } else {
                        views.setTextViewTextSize(R.id.txtStatusEmopar, TypedValue.COMPLEX_UNIT_DIP, 13);
                    }
                    break;
            }
        }
    }

    /**
     * Both branches set the same nine views; the hint also swaps its rectangle background so it
     * stays readable against the chosen text colour.
     */
    private static void setTextColors(Context context, RemoteViews views, boolean supportsDarkText) {
        if (supportsDarkText) {
            views.setTextColor(R.id.txtStatusEmopar,
                    context.getColor(R.color.widget_dark));
            views.setTextColor(R.id.txtMsgNoinit,
                    context.getColor(R.color.widget_dark));
            views.setInt(R.id.txtMsgNoinit, "setBackgroundResource", R.drawable.rectangle_dark_theme);
            views.setTextColor(R.id.txtTime,
                    context.getColor(R.color.widget_dark));
            views.setTextColor(R.id.txtTimeAmPm,
                    context.getColor(R.color.widget_dark));
            views.setTextColor(R.id.btnWidgetWeatherLabel,
                    context.getColor(R.color.widget_dark));
            views.setTextColor(R.id.solar_term_text,
                    context.getColor(R.color.widget_dark));
            views.setTextColor(R.id.txtLocaleArea,
                    context.getColor(R.color.widget_dark));
            views.setTextColor(R.id.txtWeather,
                    context.getColor(R.color.widget_dark));
            views.setTextColor(R.id.txtTemperature,
                    context.getColor(R.color.widget_dark));
        } else {
            views.setTextColor(R.id.txtStatusEmopar,
                    context.getColor(R.color.widget_white));
            views.setTextColor(R.id.txtMsgNoinit,
                    context.getColor(R.color.widget_white));
            views.setInt(R.id.txtMsgNoinit, "setBackgroundResource", R.drawable.rectangle_bright_theme);
            views.setTextColor(R.id.txtTime,
                    context.getColor(R.color.widget_white));
            views.setTextColor(R.id.txtTimeAmPm,
                    context.getColor(R.color.widget_white));
            views.setTextColor(R.id.solar_term_text,
                    context.getColor(R.color.widget_white));
            views.setTextColor(R.id.btnWidgetWeatherLabel,
                    context.getColor(R.color.widget_white));
            views.setTextColor(R.id.txtWeather,
                    context.getColor(R.color.widget_white));
            views.setTextColor(R.id.txtTemperature,
                    context.getColor(R.color.widget_white));
            views.setTextColor(R.id.txtLocaleArea,
                    context.getColor(R.color.widget_white));
        }
    }

    /**
     * The solar term text is shown only while SolarTermTable reports a current term, and hidden
     * otherwise.
     */
    private static void setSolarTermText(RemoteViews views) {
        SolarTerm solaTmem = SolarTermTable.getCurrentSolarTerm();
        if (solaTmem != null) {
            views.setViewVisibility(R.id.solar_term_text, View.VISIBLE);
            views.setTextViewText(R.id.solar_term_text, solaTmem.getName());
        } else {
            views.setViewVisibility(R.id.solar_term_text, View.GONE);
        }
    }

    /**
     * Hides the icon view not in use, then shows the resolved image in the other only when the
     * resolver returns info with an image id above 0; null info or a zero id hides it too.
     */
    private static void setEventIcon(RemoteViews views, boolean isInvisible) {
        int resId = 0;
        int invId;
        // 使わない方のアイコンは非表示にする
        if (isInvisible) {
            views.setViewVisibility(R.id.event_icon, View.GONE);
            invId = R.id.event_icon_stub;
        } else {
            views.setViewVisibility(R.id.event_icon_stub, View.GONE);
            invId = R.id.event_icon;
        }
        IconResolver eventIcon = new IconResolver(null);
        IconResolver.IconInfo iconInfo = eventIcon.resolve();
        if (iconInfo == null) {
            views.setViewVisibility(invId, View.GONE);
        } else {
            resId = iconInfo.getImage();
            if (resId > 0) {
                views.setViewVisibility(invId, View.VISIBLE);
                views.setImageViewResource(invId, resId);
            } else {
                views.setViewVisibility(invId, View.GONE);
            }
        }
    }

    /**
     * Only the two HASWATHER states fill weather fields, from the first list entry; the three-day
     * and gadget states change nothing here. The today or tomorrow label uses the same 18:00 rule
     * as pickWeatherData, so it matches the picked day.
     */
    private static void setWeatherContent(Context context, RemoteViews views, ShowType type,
                                          List<WeatherData> weatherData) {
        switch (type) {
            case NOTINIT_HASWATHER:
            case HASWATHER:
                if (weatherData == null || weatherData.isEmpty()) {
                    break;
                }
                WeatherData data = weatherData.get(0);
                String areaName = data.getLocale();
                if (!TextUtils.isEmpty(areaName)) {
                    views.setTextViewText(R.id.txtLocaleArea, areaName);
                }
                if (isEvening()) {
                    views.setTextViewText(R.id.txtWeather, context.getString(R.string.weather_data_label_tomorrow));
                } else {
                    views.setTextViewText(R.id.txtWeather, context.getString(R.string.weather_data_label_today));
                }
                // The icon drawable is looked up by name from the table's short name; an unknown
                // code, or a name with no drawable, leaves a blank name or a zero id.
                WeatherIcon icon = WeatherCodeTable.lookup(data.getWeatherCode());
                String shortName;
                if (icon != null) {
                    shortName = icon.getIconName();
                } else {
                    shortName = "";
                }
                if (!TextUtils.isEmpty(shortName)) {
                    String id = "widget_weather_simpleicon_" + shortName;
                    Resources resources = context.getResources();
                    int resId = resources.getIdentifier(id, "drawable", context.getPackageName());
                    views.setImageViewResource(R.id.weatherIcon, resId);
                }
                String unitText = "\u2103";
                // Casting truncates toward zero: a maximum of 23.7 and a minimum of -1.5 show as
                // 23/-1 followed by the Celsius sign.
                views.setTextViewText(R.id.txtTemperature, (int) data.getMaxTemp() + "/" + (int) data.getMinTemp() + unitText);
                break;
            case NOTINIT_NOWATHER:
            case NOWATHER:
            case TOPICOFF:
            case EMOPAROFF:
            case NEEDRECONSENT:
                resetWeatherViews(context, views, type);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the weather fields for every state without data; only the two no-weather states also
     * show the no-data label.
     */
    private static void resetWeatherViews(Context context, RemoteViews views, ShowType type) {
        views.setImageViewResource(R.id.weatherIcon, R.drawable.widget_weather_simpleicon_unknown);
        views.setTextViewText(R.id.txtTemperature, "");
        views.setTextViewText(R.id.txtLocaleArea, "");
        switch (type) {
            case NOTINIT_NOWATHER:
            case NOWATHER:
                views.setTextViewText(R.id.txtWeather, context.getString(R.string.weather_data_none));
                break;
            default:
                views.setTextViewText(R.id.txtWeather, "");
                break;
        }
    }

    /**
     * subViews holds either gadget or three-day views; when present they replace any children of
     * the gadget segment and the single-day weather segment is hidden, otherwise the gadget
     * segment is hidden and single-day content is filled.
     */
    private static void setWeatherSection(
            Context context, RemoteViews views, ShowType type, RemoteViews subViews, List<WeatherData> weatherDataList) {
        if (subViews != null) {
            views.removeAllViews(R.id.gadgetSegmentLayout);
            views.addView(R.id.gadgetSegmentLayout, subViews);
            views.setViewVisibility(R.id.weatherSegmentLayout, View.GONE);
            views.setViewVisibility(R.id.gadgetSegmentLayout, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.weatherSegmentLayout, View.VISIBLE);
            views.setViewVisibility(R.id.gadgetSegmentLayout, View.GONE);
            setWeatherContent(context, views, type, weatherDataList);
        }
    }

    /**
     * Only large and tiny layouts get sizes; other layouts are only affected by the AM/PM
     * visibility. With 24-hour time a large layout uses 50 dip when narrow, 72 when wide and not
     * vertical, else 55, and a tiny one uses 34/12 when narrow, else 36/13 for the clock and
     * weather texts.
     */
    private static void setClockSize(Context context, RemoteViews views,
                                     boolean isWide, boolean isVertical, boolean isNarrow) {
        if (DateFormat.is24HourFormat(context)) {
            // 24 時間表示の時用
            if (isLargeLayout(views.getLayoutId())) {
                if (isNarrow) {
                    views.setTextViewTextSize(R.id.txtTime, TypedValue.COMPLEX_UNIT_DIP, 50);
                } else if (isWide && !isVertical) {
                    // ワイドの場合
                    views.setTextViewTextSize(R.id.txtTime, TypedValue.COMPLEX_UNIT_DIP, 72);
                } else {
                    views.setTextViewTextSize(R.id.txtTime, TypedValue.COMPLEX_UNIT_DIP, 55);
                }
                views.setViewPadding(R.id.txtTime, 0, 0, 0, 0);
            } else if (isTinyLayout(views.getLayoutId())) {
                if (isNarrow) {
                    views.setTextViewTextSize(R.id.txtTime, TypedValue.COMPLEX_UNIT_DIP, 34);
                    views.setTextViewTextSize(R.id.txtLocaleArea, TypedValue.COMPLEX_UNIT_DIP, 12);
                    views.setTextViewTextSize(R.id.txtWeather, TypedValue.COMPLEX_UNIT_DIP, 12);
                    views.setTextViewTextSize(R.id.txtTemperature, TypedValue.COMPLEX_UNIT_DIP, 12);
                } else {
                    views.setTextViewTextSize(R.id.txtTime, TypedValue.COMPLEX_UNIT_DIP, 36);
                    views.setTextViewTextSize(R.id.txtLocaleArea, TypedValue.COMPLEX_UNIT_DIP, 13);
                    views.setTextViewTextSize(R.id.txtWeather, TypedValue.COMPLEX_UNIT_DIP, 13);
                    views.setTextViewTextSize(R.id.txtTemperature, TypedValue.COMPLEX_UNIT_DIP, 13);
                }
            }
            views.setViewVisibility(R.id.txtTimeAmPm, View.GONE);
        } else {
            // 12 時間表示の時用
            if (isLargeLayout(views.getLayoutId())) {
                // In 12-hour mode the padding is given in dp and converted with the display
                // density: at density 3.0 the clock gets 15 px on top and 9 px below.
                float scale = context.getResources().getDisplayMetrics().density;
                if (isWide && !isVertical) {
                    views.setTextViewTextSize(R.id.txtTime, TypedValue.COMPLEX_UNIT_DIP, 59);
                } else {
                    views.setTextViewTextSize(R.id.txtTime, TypedValue.COMPLEX_UNIT_DIP, 42);
                }
                int pl = 0;
                int pt = (int)(5 * scale);
                int pr = 0;
                int pb = (int)(3 * scale);
                views.setViewPadding(R.id.txtTime, pl, pt, pr, pb);
            } else if (isTinyLayout(views.getLayoutId())) {
                if (isNarrow) {
                    views.setTextViewTextSize(R.id.txtTime, TypedValue.COMPLEX_UNIT_DIP, 34);
                    views.setTextViewTextSize(R.id.txtLocaleArea, TypedValue.COMPLEX_UNIT_DIP, 12);
                    views.setTextViewTextSize(R.id.txtWeather, TypedValue.COMPLEX_UNIT_DIP, 12);
                    views.setTextViewTextSize(R.id.txtTemperature, TypedValue.COMPLEX_UNIT_DIP, 12);
                } else {
                    views.setTextViewTextSize(R.id.txtTime, TypedValue.COMPLEX_UNIT_DIP, 36);
                    views.setTextViewTextSize(R.id.txtLocaleArea, TypedValue.COMPLEX_UNIT_DIP, 13);
                    views.setTextViewTextSize(R.id.txtWeather, TypedValue.COMPLEX_UNIT_DIP, 13);
                    views.setTextViewTextSize(R.id.txtTemperature, TypedValue.COMPLEX_UNIT_DIP, 13);
                }
            }
            views.setViewVisibility(R.id.txtTimeAmPm, View.VISIBLE);
        }
    }

    /**
     * The background preference defaults to off, giving a transparent container; when on, light
     * text gets the inner rounded drawable and dark text the outer one.
     */
    private static void setBackground(Context context, RemoteViews views, boolean supportsDarkText) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean is_content_visible = pref.getBoolean(
                context.getResources().getString(R.string.pref_key_widget_background), false);
        if (!is_content_visible) {
            views.setInt(R.id.widgetContainer, "setBackgroundColor", Color.TRANSPARENT);
        } else if (!supportsDarkText) {
            views.setInt(R.id.widgetContainer, "setBackgroundResource", R.drawable.widget_rounded_corner_in);
        } else {
            views.setInt(R.id.widgetContainer, "setBackgroundResource", R.drawable.widget_rounded_corner_out);
        }
    }
}
