/*
 * Manages up to ten finance item slots in SharedDataStore. Each slot uses the keys
 * "default_preference_finance_<i>", holding a CSV whose second field is the item code, and
 * "..._<i>_enable". Whether any slot is enabled is mirrored into the default SharedPreferences key
 * "preference_topics_finance". Constructing the manager first migrates legacy
 * "preference_finance_<i>" keys out of the default preferences. Adding an item goes through
 * findFreeSlot, which also packs occupied slots toward index 0. Reading the item list and looking
 * up an item's slot are delegated to FinanceSettings.
 */
package app.finance;

import app.db.FinanceItem;
import app.db.FinanceSettings;
import app.db.SharedDataStore;
import app.util.DebugLog;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class FinancePreferenceManager {
    private static final String KEY = "preference_finance";
    /**
     * Slot indices run from 0 to 9. Every loop, range check and migration uses this bound.
     */
    private static final int MAX_ITEM = 10;
    private Context context;

    public FinancePreferenceManager(Context context) {
        this.context = context;
        // Runs on every construction; it changes nothing when no legacy keys remain.
        migrateLegacyPreferences(context);
    }

    /**
     * Enabling sets the topics flag to true without scanning. Disabling rescans all slots and
     * keeps the flag true while any slot is still enabled. Example: clearing slot 2 while slot 5
     * is enabled leaves the flag true.
     */
    private void updateTopicsFlag(boolean newVal) {
        if(newVal) {
            setTopicsFinance(true);
        } else {
            for (int i = 0; i < MAX_ITEM; i++) {
                String prefKey = "default_" + KEY + "_" + i + "_enable";
                boolean isEnabled = SharedDataStore.getBoolean(context, prefKey, false);
                if(isEnabled) {
                    setTopicsFinance(true);
                    return;
                }
            }
            setTopicsFinance(false);
        }
    }

    /**
     * Matches only the legacy prefix. Example: "preference_finance_3_enable" gives true, while
     * "default_preference_finance_3" gives false because it does not start with the prefix.
     */
    public static boolean isFinancePreferenceKey(String key) {
        if(key.startsWith(KEY + "_")) {
            return true;
        }
        return false;
    }

    /**
     * Returns -2 if itemCode is already stored, -1 if all ten slots are occupied, or otherwise the
     * first empty index after packing. Example: with slot 0 = a, slot 1 empty and slot 2 = b, i=1
     * records slot 1, i=2 moves b into slot 1 and clears slot 2, and the method returns 2.
     */
    private int findFreeSlot(String newItemCode) {
        int slot = -1;

        for (int i = 0; i < MAX_ITEM; i++) {
            String key = "default_" + KEY + "_" + i;
            String val = SharedDataStore.getString(context, key, "");

            if(val != null && !val.isEmpty()) {
                List valArr = FinanceSettings.splitCsv(val);
                // This assumes every stored value splits into at least two CSV fields, with the
                // item code at index 1. The duplicate check runs before any move.
                String min = (String) valArr.get(1); //itemCode
                if(min.equals(newItemCode)) {
                    slot = -2; // already registered
                    break;
                }
                // Once a free slot has been seen, every later occupied entry shifts down into it.
                // That keeps the occupied slots contiguous and the returned index the first empty
                // one.
                if(slot != -1) {
                    // 空きスロットに移す
                    String prefKeyEnable = key + "_enable";
                    // A moved entry with no stored enable flag is treated as enabled.
                    boolean isEnabled = SharedDataStore.getBoolean(context, prefKeyEnable, true);

                    SharedDataStore.putString(context, "default_" + KEY + "_" + (slot), val);
                    SharedDataStore.putBoolean(context, "default_" + KEY + "_" + (slot) + "_enable", isEnabled);

                    SharedDataStore.putString(context, key, "");
                    // The vacated slot is emptied and disabled.
                    SharedDataStore.putBoolean(context, prefKeyEnable, false);

                    slot += 1; // Move forward once
                }
            } else {
                if(slot == -1) {
                    // remember first free slot
                    slot = i;
                }
            }
        }
        return slot;
    }

    private void setTopicsFinance(boolean flag) {
        // apply() writes asynchronously, so a read straight after this may come from the in-memory
        // copy before the write reaches disk.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = pref.edit();
        String key = "preference_topics_finance";
        edit.putBoolean(key, flag);
        edit.apply();
    }

    /**
     *  古い設定形式(preference_finance_?)の設定を共有DBへ移行
     */
    public static void migrateLegacyPreferences(Context context) {
        // Collects the legacy items in slot order, skipping gaps, and rewrites them packed from
        // slot 0 upward. Example: legacy slots 1 and 4 become default slots 0 and 1, and default
        // slots 2 to 9 are removed. A missing legacy enable flag migrates as false.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<FinanceItem> priItems = new ArrayList<FinanceItem>();

        for(int i = 0; i < MAX_ITEM; i++) {
            String key = KEY + "_" + i;
            String itemCode = pref.getString(key, null);
            if(itemCode != null) {
                String keyEnable = KEY + "_" + i + "_enable";
                boolean enable = pref.getBoolean(keyEnable, false);
                priItems.add(new FinanceItem(itemCode, null, enable, -1));
            }
        }

        // With no legacy items, existing default slots are left untouched.
        if(priItems.size() > 0) {
            DebugLog.debugLog(FinancePreferenceManager.class.getSimpleName(), "updateSharedDataDBFromFinancePreference() update : " + priItems.size() + " items");

            SharedPreferences.Editor edit = pref.edit();
            for(int i = 0; i < MAX_ITEM; i++) {
                String key = "default_"  + KEY + "_" + i;
                if(i < priItems.size()) {
                    SharedDataStore.putString(context, key, priItems.get(i).getValue());
                    SharedDataStore.putBoolean(context, key + "_enable", priItems.get(i).isEnabled());
                } else {
                    SharedDataStore.removeKey(context, key);
                    SharedDataStore.removeKey(context, key + "_enable");
                }
                // Legacy keys are deleted for all ten indices, whether or not they were present.
                edit.remove(KEY + "_" + i);
                edit.remove(KEY + "_" + i + "_enable");
            }
            edit.apply();
        }
    }

    /**
     * 指定スロットの設定を消去
     */
    public int clearSlot(int delKey) {
        // Out-of-range indices return -1 with no changes; a valid index always returns 0, even if
        // the slot was already empty.
        if(delKey < 0 || delKey >= MAX_ITEM) {
            return -1;
        }

        String prefKey = "default_" + KEY + "_" + delKey;
        SharedDataStore.putString(context, prefKey, "");
        SharedDataStore.putBoolean(context, prefKey + "_enable", false);
        // Passing false makes updateTopicsFlag rescan the remaining slots rather than switch the
        // flag off directly.
        updateTopicsFlag(false);

        return 0;
    }

    public List getFinanceItems() {
        return FinanceSettings.loadFinanceSettings(context);
    }

    public int findItemIndex(String itemCode) {
        return FinanceSettings.findFinanceSlot(context, itemCode);
    }

    public void setSlotEnabled(int slot, boolean enabledFlag) {
        // An out-of-range slot is ignored silently. A valid slot gets its flag written whether or
        // not it holds an item.
        if(slot < 0 || slot >= MAX_ITEM) {
            return;
        }

        String prefKey = "default_" + KEY + "_"  + slot + "_enable";
        SharedDataStore.putBoolean(context, prefKey, enabledFlag);
        updateTopicsFlag(enabledFlag);
    }

    /**
     * 新規アイテムの登録。
     */
    public int addItem(String stockCode, String itemCode) {
        // This may move existing items to fill gaps before choosing a slot. A negative result is
        // passed straight to the caller: -2 for a duplicate item code, -1 when the slots are full.
        int slot = findFreeSlot(itemCode);
        if (slot < 0) {
            return slot;  // 0 より小さければエラー
        }

        List<String> keyValPair = new ArrayList<>();
        keyValPair.add(stockCode);
        keyValPair.add(itemCode);
        // Stored as stockCode,itemCode, so that findFreeSlot finds the item code at index 1.
        String value = FinanceSettings.joinCsv(keyValPair);
        SharedDataStore.putString(context, "default_" + KEY + "_" + slot, value);
        // A newly added item always starts enabled, which is why the topics flag is set to true
        // next.
        SharedDataStore.putBoolean(context, "default_" + KEY + "_" + slot + "_enable", true);

        updateTopicsFlag(true);
        return slot;
    }
}
