/*
 * Reads and writes a user's weight, height and weight-target records through content providers
 * whose URIs come from PedometerContentUris. Every method is static and works on a Context passed
 * in by the caller. Date-ranged reads turn their Calendar bounds into yyyyMMdd strings, pass them
 * as selection arguments, and count only rows whose inputpath is nonzero. Height is the one value
 * that also has a local copy: saveHeight writes it to SharedDataStore before any provider, and
 * getHeight reads that copy back whenever the system health app is absent. Writes insert a
 * ContentValues row and report success when the provider returns a URI.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.contact.WeightData;
import jp.co.welrirel.android.pedometersetting.PedometerSetting;
import jp.co.welrirel.android.systemwrapper.PedometerContentUris;

/**
 * Each query tries the URIs from PedometerContentUris.getContentUris in order and stops at the first one that gives a cursor. If
 * none does, the method falls through to its default return.
 */
public abstract class HealthDataAccessor {

    /**
     * Provider that getHeight reads height from. Unlike the others, it is one fixed URI rather
     * than a list of URIs to try.
     */
    private static final Uri heightUri = PedometerSetting.CONTENT_URI;

    /**
     * Returns the rounded mean weight over rows with nonzero inputpath. It returns -1 when either
     * bound is null or no row qualifies, and 0 when no URI yields a cursor.
     */
    public static int averageWeight(Context context, Calendar start, Calendar end) {
        if (!(start == null || end == null)) {
            String[] whereParamArray = new String[2];
            Locale locale = Locale.US;
            // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. MONTH counts from 0, so
            // 1 is added, and zero padding gives a fixed-width yyyyMMdd string: month index 0
            // becomes 01 and day 7 becomes 07.
            whereParamArray[0] = new String(new StringBuilder().append(String.format(locale, "%04d", new Object[]{Integer.valueOf(start.get(1))})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(start.get(2) + 1)})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(start.get(5))})));
            whereParamArray[1] = new String(new StringBuilder().append(String.format(locale, "%04d", new Object[]{Integer.valueOf(end.get(1))})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(end.get(2) + 1)})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(end.get(5))})));
            for (Uri uri : (List<Uri>) PedometerContentUris.getContentUris(2)) {
                // No selection clause is given, so any filtering by the two date strings is left
                // to the provider that receives them.
                Cursor cur = context.getContentResolver().query(uri, new String[]{"weight", "inputpath"}, null, whereParamArray, null);
                if (cur != null) {
                    long sum = 0;
                    int count = 0;
                    while (cur.moveToNext()) {
                        // Rows with inputpath 0 are skipped and count toward neither the sum nor
                        // the count.
                        if (cur.getInt(cur.getColumnIndex("inputpath")) != 0) {
                            // Summing into a long keeps many large int weights from overflowing
                            // before the division.
                            sum += (long) cur.getInt(cur.getColumnIndex("weight"));
                            count++;
                        }
                    }
                    cur.close();
                    if (count == 0) {
                        return -1;
                    }
                    // Rounding mode 4 is HALF_UP, applied at the scale of sum, which is 0. For
                    // example, sum 130 over count 4 gives 32.5, which rounds to 33.
                    return new BigDecimal(sum).divide(new BigDecimal((long) count), 4).intValue();
                }
            }
            // Reached only when every URI returned a null cursor. This 0 is distinct from the -1
            // returned for an empty result.
            return 0;
        }
        return -1;
    }

    /**
     * Does the same averaging as averageWeight, but over weight_inputtime and using the URIs from
     * PedometerContentUris.getContentUris(1).
     */
    public static int averageWeightInputTime(Context context, Calendar start, Calendar end) {
        // The return codes mirror averageWeight: -1 for a null bound or no qualifying row, 0 when
        // no cursor is obtained.
        if (!(start == null || end == null)) {
            String[] whereParamArray = new String[2];
            Locale locale = Locale.US;
            whereParamArray[0] = new String(new StringBuilder().append(String.format(locale, "%04d", new Object[]{Integer.valueOf(start.get(1))})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(start.get(2) + 1)})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(start.get(5))})));
            whereParamArray[1] = new String(new StringBuilder().append(String.format(locale, "%04d", new Object[]{Integer.valueOf(end.get(1))})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(end.get(2) + 1)})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(end.get(5))})));
            for (Uri uri : (List<Uri>) PedometerContentUris.getContentUris(1)) {
                // Reads weight_inputtime in place of weight, still filtered on inputpath.
                Cursor cur = context.getContentResolver().query(uri, new String[]{"weight_inputtime", "inputpath"}, null, whereParamArray, null);
                if (cur != null) {
                    long sum = 0;
                    int count = 0;
                    while (cur.moveToNext()) {
                        if (cur.getInt(cur.getColumnIndex("inputpath")) != 0) {
                            sum += (long) cur.getInt(cur.getColumnIndex("weight_inputtime"));
                            count++;
                        }
                    }
                    cur.close();
                    if (count == 0) {
                        return -1;
                    }
                    return new BigDecimal(sum).divide(new BigDecimal((long) count), 4).intValue();
                }
            }
            return 0;
        }
        return -1;
    }

    /**
     * Counts rows from the fixed start date up to yesterday. It returns -1 when
     * getLatestWeightData finds no qualifying row.
     */
    public static int countIncompleteWeights(Context context) {
        String[] whereParamArray = new String[2];
        Locale locale = Locale.US;
        Calendar start = Calendar.getInstance();
        int count = 0;
        start.set(2016, 0, 1);
        Calendar end = Calendar.getInstance();
        // Field 6 is DAY_OF_YEAR, so this moves end back one day and crosses into the prior year
        // when needed.
        end.add(6, -1);
        whereParamArray[0] = new String(new StringBuilder().append(String.format(locale, "%04d", new Object[]{Integer.valueOf(start.get(1))})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(start.get(2) + 1)})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(start.get(5))})));
        whereParamArray[1] = new String(new StringBuilder().append(String.format(locale, "%04d", new Object[]{Integer.valueOf(end.get(1))})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(end.get(2) + 1)})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(end.get(5))})));
        // This check runs its own queries over the same range before the counting query below.
        if (getLatestWeightData(context) == null) {
            return -1;
        }
        for (Uri uri : (List<Uri>) PedometerContentUris.getContentUris(2)) {
            Cursor cur = context.getContentResolver().query(uri, new String[]{"weight", "inputpath"}, null, whereParamArray, null);
            if (cur != null) {
                // Counting stops at the first row that has nonzero inputpath and a positive
                // weight, so only the leading run of rows is counted. For example, rows (inputpath
                // 0), (inputpath 1, weight 0), (inputpath 1, weight 600), (inputpath 0) give 2.
                while (cur.moveToNext() && (cur.getInt(cur.getColumnIndex("inputpath")) == 0 || cur.getInt(cur.getColumnIndex("weight")) <= 0)) {
                    count++;
                }
                cur.close();
                // Only the first URI that yields a cursor is counted. The count stays 0 if no URI
                // yields one.
                break;
            }
        }
        return count;
    }

    /**
     * Returns -1 when the provider gives no cursor or no row, or when the stored fallback was
     * never written.
     */
    public static int getHeight(Context context) {
        int height = -1;
        if (isHealthAppInstalled(context)) {
            // Only the HeightInfo of the first row is read.
            Cursor cur = context.getContentResolver().query(heightUri, new String[]{"HeightInfo"}, null, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    height = cur.getInt(cur.getColumnIndex("HeightInfo"));
                }
                cur.close();
            }
        } else {
            // Reads the value that saveHeight stores under the same key, narrowing the long to
            // int.
            height = (int) SharedDataStore.getLong(context, "default_healthsupport_user_height", -1L);
        }
        return height;
    }

    /**
     * Returns the first row, in provider order, that has nonzero inputpath. It returns null for a
     * null start, for no match, or when no URI gives a cursor.
     */
    public static WeightData getWeightData(Context context, Calendar start, Calendar end) {
        String[] whereParamArray = new String[2];
        if (start == null) {
            return null;
        }
        Locale locale = Locale.US;
        whereParamArray[0] = new String(new StringBuilder().append(String.format(locale, "%04d", new Object[]{Integer.valueOf(start.get(1))})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(start.get(2) + 1)})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(start.get(5))})));
        // With a null end, the second selection argument stays null and is passed to the provider
        // that way.
        if (end != null) {
            whereParamArray[1] = new String(new StringBuilder().append(String.format(locale, "%04d", new Object[]{Integer.valueOf(end.get(1))})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(end.get(2) + 1)})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(end.get(5))})));
        }
        for (Uri uri : (List<Uri>) PedometerContentUris.getContentUris(2)) {
            Cursor cur = context.getContentResolver().query(uri, new String[]{"weight", "weight_date_time", "target_weight_value", "target_weight_type", "inputpath"}, null, whereParamArray, null);
            if (cur != null) {
                WeightData weightData = null;
                while (cur.moveToNext()) {
                    if (cur.getInt(cur.getColumnIndex("inputpath")) != 0) {
                        int weight = cur.getInt(cur.getColumnIndex("weight"));
                        long weightDateTime = cur.getLong(cur.getColumnIndex("weight_date_time"));
                        int targetWeightValue = cur.getInt(cur.getColumnIndex("target_weight_value"));
                        int targetWeightType = cur.getInt(cur.getColumnIndex("target_weight_type"));
                        weightData = new WeightData(weight, weightDateTime, targetWeightValue, targetWeightType);
                        // Stops at the first qualifying row, so later rows are never read.
                        break;
                    }
                }
                cur.close();
                return weightData;
            }
        }
        return null;
    }

    /**
     * Calls getWeightData with the fixed start and an end of yesterday, so today's rows fall
     * outside the range.
     */
    public static WeightData getLatestWeightData(Context context) {
        Calendar start = Calendar.getInstance();
        start.set(2016, 0, 1);
        Calendar end = Calendar.getInstance();
        end.add(6, -1);
        return getWeightData(context, start, end);
    }

    /**
     * Differs from getLatestWeightData only in its end, which is the current moment, so today's
     * rows fall inside the range.
     */
    public static WeightData getFirstWeightData(Context context) {
        Calendar start = Calendar.getInstance();
        start.set(2016, 0, 1);
        return getWeightData(context, start, Calendar.getInstance());
    }

    /**
     * Reads target_weight_type from the first row of the first URI that gives a cursor. It returns
     * -1 when that cursor is empty or no URI gives a cursor.
     */
    public static int getTargetWeightType(Context context) {
        for (Uri uri : (List<Uri>) PedometerContentUris.getContentUris(4)) {
            Cursor cur = context.getContentResolver().query(uri, new String[]{"target_weight_type"}, null, null, null);
            if (cur != null) {
                int result = -1;
                if (cur.moveToFirst()) {
                    result = cur.getInt(cur.getColumnIndex("target_weight_type"));
                }
                cur.close();
                return result;
            }
        }
        return -1;
    }

    /**
     * Same lookup as getTargetWeightType, applied to target_weight_value, with -1 in the same
     * cases.
     */
    public static int getTargetWeightValue(Context context) {
        for (Uri uri : (List<Uri>) PedometerContentUris.getContentUris(4)) {
            Cursor cur = context.getContentResolver().query(uri, new String[]{"target_weight_value"}, null, null, null);
            if (cur != null) {
                int result = -1;
                if (cur.moveToFirst()) {
                    result = cur.getInt(cur.getColumnIndex("target_weight_value"));
                }
                cur.close();
                return result;
            }
        }
        return -1;
    }

    /**
     * Only the first row is examined. If its inputpath is 0, the result is -1 even when later rows
     * have a weight.
     */
    public static int getLatestWeight(Context context) {
        for (Uri uri : (List<Uri>) PedometerContentUris.getContentUris(4)) {
            Cursor cur = context.getContentResolver().query(uri, new String[]{"weight", "inputpath"}, null, null, null);
            if (cur != null) {
                int result = -1;
                // The && keeps the columns from being read when the cursor is empty.
                if (cur.moveToFirst() && cur.getInt(cur.getColumnIndex("inputpath")) != 0) {
                    result = cur.getInt(cur.getColumnIndex("weight"));
                }
                cur.close();
                return result;
            }
        }
        return -1;
    }

    /**
     * Returns true only if at least one row with nonzero inputpath exists and every such row is
     * past its own target by more than term, in the direction set by its type.
     */
    public static boolean isWeightGoalMet(Context context, int term, Calendar start, Calendar end) {
        String[] whereParamArray = new String[2];
        if (start == null) {
            return false;
        }
        Locale locale = Locale.US;
        whereParamArray[0] = new String(new StringBuilder().append(String.format(locale, "%04d", new Object[]{Integer.valueOf(start.get(1))})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(start.get(2) + 1)})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(start.get(5))})));
        if (end != null) {
            whereParamArray[1] = new String(new StringBuilder().append(String.format(locale, "%04d", new Object[]{Integer.valueOf(end.get(1))})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(end.get(2) + 1)})).append(String.format(locale, "%02d", new Object[]{Integer.valueOf(end.get(5))})));
        }
        for (Uri uri : (List<Uri>) PedometerContentUris.getContentUris(1)) {
            Cursor cur = context.getContentResolver().query(uri, new String[]{"weight", "target_weight_value", "target_weight_type", "inputpath"}, null, whereParamArray, null);
            if (cur != null) {
                boolean result = true;
                int count = 0;
                while (cur.moveToNext()) {
                    if (cur.getInt(cur.getColumnIndex("inputpath")) != 0) {
                        int weight = cur.getInt(cur.getColumnIndex("weight"));
                        int targetWeightValue = cur.getInt(cur.getColumnIndex("target_weight_value"));
                        int targetWeightType = cur.getInt(cur.getColumnIndex("target_weight_type"));
                        // Type 0 needs the weight above target by more than term. With target 600
                        // and term 10, weight 615 passes (15 > 10) and weight 605 fails (5 ≤ 10).
                        if (targetWeightType == 0) {
                            if (weight - targetWeightValue <= term) {
                                result = false;
                                break;
                            }
                        } else if (targetWeightType != 1 || targetWeightValue - weight <= term) {
                            result = false;
                            break;
                        }
                        // Only passing rows are counted, because a failing row breaks out of the
                        // loop first.
                        count++;
                    }
                }
                cur.close();
                // With no rows of nonzero inputpath the result is false, not the initial true.
                if (count == 0) {
                    return false;
                }
                return result;
            }
        }
        return false;
    }

    /**
     * Looks the package up twice: first for its PackageInfo, then for the ApplicationInfo under
     * the returned name. A missing package raises NameNotFoundException, which maps to false.
     */
    private static boolean isHealthAppInstalled(Context context) {
        boolean systemApp = false;
        PackageManager pm = context.getPackageManager();
        try {
            // Only a preinstalled system app counts
            if ((pm.getApplicationInfo(pm.getPackageInfo("jp.co.welrirel.android.karadamate", PackageManager.GET_ACTIVITIES).packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                systemApp = true;
            }
            return systemApp;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Writes the local copy first, so it is kept even when the method returns false.
     */
    public static boolean saveHeight(Context context, int height, int inputPath) {
        SharedDataStore.putLong(context, "default_healthsupport_user_height", height);
        // Without the system health app, nothing is sent to a provider and false is returned.
        // getHeight will still read the local copy.
        if (isHealthAppInstalled(context)) {
            for (Uri uri : (List<Uri>) PedometerContentUris.getContentUris(5)) {
                // A NoClassDefFoundError or NullPointerException inside the try moves on to the
                // next URI instead of propagating.
                try {
                    ContentValues value = new ContentValues();
                    value.put("height", Integer.valueOf(height));
                    value.put("inputpath", Integer.valueOf(inputPath));
                    // A null URI from insert means the row was not accepted, so the loop tries the
                    // next URI.
                    if (context.getContentResolver().insert(uri, value) != null) {
                        return true;
                    }
                } catch (NoClassDefFoundError e) {
                } catch (NullPointerException e2) {
                }
            }
        }
        return false;
    }

    /**
     * Returns true at the first URI whose insert gives back a URI, and false when all fail.
     */
    public static boolean saveTargetValue(Context context, int targetValue) {
        for (Uri uri : (List<Uri>) PedometerContentUris.getContentUris(6)) {
            try {
                ContentValues value = new ContentValues();
                value.put("target_value", Integer.valueOf(targetValue));
                if (context.getContentResolver().insert(uri, value) != null) {
                    return true;
                }
            } catch (NoClassDefFoundError e) {
            } catch (NullPointerException e2) {
            }
        }
        return false;
    }

    public static boolean saveTargetWeight(Context context, int currentWeight, int targetWeight) {
        for (Uri uri : (List<Uri>) PedometerContentUris.getContentUris(6)) {
            try {
                ContentValues value = new ContentValues();
                value.put("target_weight_value", Integer.valueOf(targetWeight));
                // The type is 1 when the target is above the current weight and 0 otherwise, so
                // equal weights give 0; current 650 with target 600 also gives 0. isWeightGoalMet
                // reads this type to pick its comparison.
                value.put("target_weight_type", Integer.valueOf(currentWeight < targetWeight ? 1 : 0));
                if (context.getContentResolver().insert(uri, value) != null) {
                    return true;
                }
            } catch (NoClassDefFoundError e) {
            } catch (NullPointerException e2) {
            }
        }
        return false;
    }

    /**
     * Stores weight, bodyfat and inputpath in one row. Returns true at the first URI that accepts
     * the insert.
     */
    public static boolean saveWeight(Context context, int weight, float bodyFat, int inputPath) {
        for (Uri uri : (List<Uri>) PedometerContentUris.getContentUris(4)) {
            try {
                ContentValues value = new ContentValues();
                value.put("weight", Integer.valueOf(weight));
                value.put("bodyfat", Float.valueOf(bodyFat));
                value.put("inputpath", Integer.valueOf(inputPath));
                if (context.getContentResolver().insert(uri, value) != null) {
                    return true;
                }
            } catch (NoClassDefFoundError e) {
            } catch (NullPointerException e2) {
            }
        }
        return false;
    }

    /**
     * Same as saveWeight, but without a bodyfat column.
     */
    public static boolean saveWeightInput(Context context, int weight, int inputPath) {
        for (Uri uri : (List<Uri>) PedometerContentUris.getContentUris(4)) {
            try {
                ContentValues value = new ContentValues();
                value.put("weight", Integer.valueOf(weight));
                value.put("inputpath", Integer.valueOf(inputPath));
                if (context.getContentResolver().insert(uri, value) != null) {
                    return true;
                }
            } catch (NoClassDefFoundError e) {
            } catch (NullPointerException e2) {
            }
        }
        return false;
    }
}
