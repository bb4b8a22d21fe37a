/*
 * Keeps up to ten finance slots, numbered 0 to 9, in SharedDataStore. The key
 * "default_preference_finance_<n>" holds a "name,code" pair and the key with "_enable" appended
 * holds its switch. loadFinanceSettings turns each non-empty slot into a FinanceItem, with slots 0
 * and 1 seeded from built-in pairs. findFinanceSlot maps a code back to its slot, which FinanceDao
 * passes to isFinanceEnabled. The pair format relies on joinCsv and splitCsv, so names and codes
 * must not contain commas.
 */
package app.db;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.android.systemwrapper.EditionUtility;

public abstract class FinanceSettings {
    private static final List defaultStock = Arrays.asList(new String[]{"日経平均株価", "998407.O"});
    private static final List defaultFx = Arrays.asList(new String[]{"アメリカ　ドル / 日本　円",
            "USDJPY=X"});

    public static boolean isFinanceEnabled(Context context, int id) {
        // Out-of-range ids, including the -1 from findFinanceSlot, are off, and a switch never
        // written counts as off here.
        return id >= 0 && id < 10 && SharedDataStore.getBoolean(context, "default_preference_finance_" + id + "_enable", false);
    }

    public static List loadFinanceSettings(Context context) {
        String defaultStr;
        List list = new ArrayList();
        for (int id = 0; id < 10; id++) {
            boolean isNeedSave = false;
            switch (id) {
                case 0:
                    defaultStr = joinCsv(defaultStock);
                    break;
                case 1:
                    defaultStr = joinCsv(defaultFx);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    defaultStr = "";
                    break;
                default:
                    defaultStr = "";
                    break;
            }

            // An empty stored value splits into a single empty string, so the name test below
            // skips that slot.
            List pair = splitCsv(SharedDataStore.getString(context, "default_preference_finance_" + id, defaultStr));
            if (!((String) pair.get(0)).isEmpty()) {
                // Unlike isFinanceEnabled, an unwritten switch here defaults to the negation of
                // isNfpEdition.
                boolean enabled = SharedDataStore.getBoolean(context, "default_preference_finance_" + id + "_enable", !EditionUtility.isNfpEdition(context));
                list.add(new FinanceItem((String) pair.get(0), (String) pair.get(1), enabled, id));
                // Rewrite the stored defaults in their current form
                if (((String) pair.get(1)).equals(defaultStock.get(1))) {
                    // A slot holding either built-in code gets that built-in name and code written
                    // back, whatever name it had. Its current switch is saved too, so later reads
                    // through isFinanceEnabled see the same value.
                    defaultStr = joinCsv(defaultStock);
                    isNeedSave = true;
                } else if (((String) pair.get(1)).equals(defaultFx.get(1))) {
                    defaultStr = joinCsv(defaultFx);
                    isNeedSave = true;
                }
                if (isNeedSave) {
                    SharedDataStore.putString(context, "default_preference_finance_" + id, defaultStr);
                    SharedDataStore.putBoolean(context, "default_preference_finance_" + id + "_enable", enabled);
                }
            }
        }
        return list;
    }

    public static int findFinanceSlot(Context context, String code) {
        if (code == null) {
            return -1;
        }
        int i = 0;
        while (i < 10) {
            String defaultValue = SharedDataStore.getString(context, "default_preference_finance_" + i, "");
            // Empty slots are skipped, and the first slot whose second field equals code wins, so
            // a code stored twice maps to the lower slot.
            if (defaultValue == null || defaultValue.isEmpty() || !code.equals(splitCsv(defaultValue).get(1))) {
                i++;
            } else {
                return i;
            }
        }
        return -1;
    }

    public static List splitCsv(String csv) {
        // String.split drops trailing empty fields: "A,B" gives [A, B] and "A," gives [A].
        return Arrays.asList(csv.split(","));
    }

    public static String joinCsv(List items) {
        String result = "";
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            String item = (String) iter.next();
            if (item.contains(",")) {
                // An item containing a comma could not be split back apart, so the whole join
                // gives null instead.
                return null;
            }
            result = result + item + ",";
        }
        if (result.length() > 0) {
            // Strips the trailing comma: [A, B] builds "A,B," and returns "A,B", while an empty
            // list returns "".
            return result.substring(0, result.length() - 1);
        }
        return result;
    }
}
