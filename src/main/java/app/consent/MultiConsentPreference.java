/*
 * Stores one consent decision across several preference keys. Every write goes to all keys through
 * a single editor. Every read either folds the per-key states or returns at the first enabled key.
 * The map's iteration order links keys to the positional sortOrders and categories lists, so the
 * lists must be built in that same order.
 */
package app.consent;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Several boolean keys share one consent. Each map value is the first ConsentItem argument for its
 * key. The combined state is 0 if any key is 0, else 1 if any key is 1, else 2.
 */
public class MultiConsentPreference extends ConsentPreference {
   /**
    * Keys are preference keys; values are read as Integer when items are built.
    */
   private Map preferenceMap;
   private List sortOrders;
   private List categories;

   /**
    * The base receives resIdInClass as the group, unknownOrDefault as the default value,
    * originalOn as the default agree state and originalConsentKey as the default reagree state.
    * The lists start empty here.
    */
   public MultiConsentPreference(Map preferenceMap, int priority, int resIdInClass, boolean unknownOrDefault, boolean originalOn, boolean originalConsentKey) {
      super(priority, resIdInClass, unknownOrDefault, originalOn, originalConsentKey);
      this.preferenceMap = preferenceMap;
      this.sortOrders = new ArrayList(preferenceMap.size());
      this.categories = new ArrayList(preferenceMap.size());
   }

   public MultiConsentPreference(Map preferenceMap, int priority, int resIdInClass, boolean unknownOrDefault, boolean originalOn, boolean originalConsentKey, List sortOrders, List categories) {
      super(priority, resIdInClass, unknownOrDefault, originalOn, originalConsentKey);
      this.preferenceMap = preferenceMap;
      this.sortOrders = sortOrders;
      this.categories = categories;
   }

   @Override
   public void setAgreed(SharedPreferences preferences, boolean on) {
      // One editor and one apply cover all keys, so the in-memory values change together.
      Editor editor = preferences.edit();
      Iterator iterator = this.preferenceMap.keySet().iterator();

      while(iterator.hasNext()) {
         String key = (String)iterator.next();
         editor.putBoolean(key, on);
      }

      editor.apply();
   }

   @Override
   public void setReagreed(SharedPreferences preferences, boolean on) {
      Editor editor = preferences.edit();
      Iterator iterator = this.preferenceMap.keySet().iterator();

      while(iterator.hasNext()) {
         String key = (String)iterator.next();
         // On stores 2 and off stores 1; this method never writes 0.
         editor.putInt(this.reagreedKey(key), on ? 2 : 1);
      }

      editor.apply();
   }

   @Override
   protected void applyDefaultsTo(SharedPreferences preferences, boolean hasKey) {
      // hasKey carries the reconsent switch and becomes the extra flag for each key. When the
      // first unmigrated key reaches setAgreeState, every key gets a new state at once, and
      // because apply updates memory immediately, the remaining keys are then skipped. The extra
      // branch writes 0 to the current key only, so later keys still migrate.
      Iterator iterator = this.preferenceMap.keySet().iterator();

      while(iterator.hasNext()) {
         String itemKey = (String)iterator.next();
         this.upgradeAgreeStatus(preferences, itemKey, hasKey);
      }

   }

   @Override
   protected int getAgreeState(SharedPreferences preferences) {
      int state = 2;
      Iterator iterator = this.preferenceMap.keySet().iterator();

      while(iterator.hasNext()) {
         String key = (String)iterator.next();
         // Missing keys read as the default state. For example, states 2, 1, 2 give 1, while 2, 1,
         // 0 return 0 at the third key.
         int keyState = preferences.getInt(this.newAgreedKey(key), this.getDefaultState());
         switch(keyState) {
         case 0:
            return 0;
         case 1:
            state = 1;
         }
      }

      return state;
   }

   @Override
   public List getItems(SharedPreferences preferences) {
      List itemList = new ArrayList();
      // Computed once: when the combined agree state is not 2, every item is off, whatever its
      // boolean.
      boolean allAgreed = this.isAgreed(preferences);
      int current = 0;

      for(Iterator iterator = this.preferenceMap.entrySet().iterator(); iterator.hasNext(); ++current) {
         Entry<String, Integer> entry = (Entry)iterator.next();
         ConsentItem item = new ConsentItem(entry.getValue(), entry.getKey(), allAgreed && preferences.getBoolean(entry.getKey(), this.getDefaultValue()), (Integer)this.sortOrders.get(current), (Integer)this.categories.get(current));
         itemList.add(item);
      }

      return itemList;
   }

   @Override
   public List getAllItems(SharedPreferences preferences) {
      List itemList = new ArrayList();
      int current = 0;

      for(Iterator iterator = this.preferenceMap.entrySet().iterator(); iterator.hasNext(); ++current) {
         Entry<String, Integer> entry = (Entry)iterator.next();
         // Unlike getItems, the on flag is the raw boolean regardless of the agree state.
         ConsentItem item = new ConsentItem(entry.getValue(), entry.getKey(), preferences.getBoolean(entry.getKey(), this.getDefaultValue()), (Integer)this.sortOrders.get(current), (Integer)this.categories.get(current));
         itemList.add(item);
      }

      return itemList;
   }

   @Override
   public Set getKeys() {
      // This is the map's own key set, so removals through it also change this entry's map.
      return this.preferenceMap.keySet();
   }

   @Override
   protected int getReagreeState(SharedPreferences preferences) {
      int state = 2;
      Iterator iterator = this.preferenceMap.keySet().iterator();

      while(iterator.hasNext()) {
         String key = (String)iterator.next();
         // Folds the reagree keys the same way getAgreeState folds the agree keys, using the
         // reconsent default.
         int keyState = preferences.getInt(this.reagreedKey(key), this.getReconsentDefault());
         switch(keyState) {
         case 0:
            return 0;
         case 1:
            state = 1;
         }
      }

      return state;
   }

   @Override
   protected boolean isAnyEnabled(SharedPreferences preferences) {
      Iterator iterator = this.preferenceMap.keySet().iterator();

      while(iterator.hasNext()) {
         String key = (String)iterator.next();
         // Keys with no stored value use the default value.
         if (preferences.getBoolean(key, this.getDefaultValue())) {
            return true;
         }
      }

      return false;
   }

   @Override
   public boolean containsKey(String key) {
      return this.preferenceMap.containsKey(key);
   }

   @Override
   public void setAgreeState(SharedPreferences preferences, boolean on) {
      Editor editor = preferences.edit();
      Iterator iterator = this.preferenceMap.keySet().iterator();

      while(iterator.hasNext()) {
         String key = (String)iterator.next();
         // Writes the agree state, not the boolean enabled value that setAgreed changes.
         editor.putInt(this.newAgreedKey(key), on ? 2 : 1);
      }

      editor.apply();
   }
}
