/*
 * Ties a consent entry to one preference key. The key's boolean is the enabled value, and
 * key+"_new_agreed" and key+"_reagreed" hold the agree and reagree states. Each method reads or
 * writes one of those three values, with the stored defaults filling any gap.
 */
package app.consent;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SingleConsentPreference extends ConsentPreference {
   /**
    * Package-visible; every derived key name is built from it.
    */
   final String key;

   /**
    * Sort order and category stay at -1 with this constructor.
    */
   public SingleConsentPreference(int priority, String itemKey, int resIdInClass, boolean unknownOrDefault, boolean originalOn, boolean originalConsentKey) {
      super(priority, resIdInClass, unknownOrDefault, originalOn, originalConsentKey);
      this.key = itemKey;
   }
   public SingleConsentPreference(int priority, String itemKey, int resIdInClass, boolean unknownOrDefault, boolean originalOn, boolean originalConsentKey, int sortOrder, int category) {
      super(priority, resIdInClass, unknownOrDefault, originalOn, originalConsentKey, sortOrder, category);
      this.key = itemKey;
   }

   @Override
   public void setAgreed(SharedPreferences preferences, boolean on) {
      // Changes only the enabled value, not the agree state.
      preferences.edit().putBoolean(this.key, on).apply();
   }

   @Override
   public void setReagreed(SharedPreferences preferences, boolean on) {
      preferences.edit().putInt(this.reagreedKey(this.key), on ? 2 : 1).apply();
   }

   @Override
   protected void applyDefaultsTo(SharedPreferences preferences, boolean hasKey) {
      // hasKey is the reconsent switch, passed on as the migration's extra flag.
      this.upgradeAgreeStatus(preferences, this.key, hasKey);
   }

   @Override
   protected int getAgreeState(SharedPreferences preferences) {
      return preferences.getInt(this.newAgreedKey(this.key), this.getDefaultState());
   }

   @Override
   public List getItems(SharedPreferences preferences) {
      List keys = new ArrayList();
      // The item is on only when fully agreed. The first ConsentItem argument is the priority, whereas
      // the multi variant uses the map value.
      ConsentItem item = new ConsentItem(this.getPriorityValue() ,this.key, this.isFullyAgreed(preferences), this.getSortOrder(), this.getCategory());
      keys.add(item);
      return keys;
   }
   @Override
   public List getAllItems(SharedPreferences preferences) {
      List keys = new ArrayList();
      // The on flag is the raw enabled value, whereas getItems requires full agreement.
      ConsentItem item = new ConsentItem(this.getPriorityValue() , this.key, this.hasAgreedKey(preferences), this.getSortOrder(), this.getCategory());
      keys.add(item);
      return keys;
   }

   @Override
   public Set getKeys() {
      Set keys = new HashSet();
      keys.add(this.key);
      return keys;
   }

   @Override
   protected int getReagreeState(SharedPreferences preferences) {
      return preferences.getInt(this.reagreedKey(this.key), this.getReconsentDefault());
   }

   @Override
   protected boolean isAnyEnabled(SharedPreferences preferences) {
      return preferences.getBoolean(this.key, this.getDefaultValue());
   }

   @Override
   public boolean containsKey(String key) {
      // A null key never matches.
      return key != null && key.equals(this.key);
   }

   @Override
   public void setAgreeState(SharedPreferences preferences, boolean on) {
      // On stores 2 and off stores 1; in this class, only the migration writes 0.
      preferences.edit().putInt(this.newAgreedKey(this.key), on ? 2 : 1).apply();
   }
}
