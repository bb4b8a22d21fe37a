/*
 * Base type for one consent entry kept in SharedPreferences. Each preference key has a boolean
 * enabled value plus two integer companions: an agree state under key+"_new_agreed" and a reagree
 * state under key+"_reagreed". Subclasses supply the keys and read or write those states. This
 * class turns constructor flags into default states and answers agreed, reagreed and disagreed
 * queries by comparing a state to 2 or 0. When applyDefaults is called, it runs a one-time
 * migration from the older key+"_agreed" boolean.
 */
package app.consent;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.util.DebugLog;

import java.util.List;
import java.util.Set;

public abstract class ConsentPreference {
   private final int defaultState;
   private final int reconsentDefault;
   private final boolean defaultValue;
   private final int sortOrder;
   private final int category;
   private final int priority;
   private final int group;

   public ConsentPreference(int priority, int group, boolean defaultValue, boolean defaultState, boolean reconsentState) {
      this.priority = priority;
      this.group = group;
      this.defaultValue = defaultValue;
      // Flags become states, true mapping to 2 (agreed) and false to 0; these defaults apply only
      // while the stored state is absent.
      this.defaultState = defaultState ? 2 : 0;
      this.reconsentDefault = reconsentState ? 2 : 0;
      this.sortOrder = -1;
      this.category = -1;
   }

   public ConsentPreference(int priority, int group, boolean defaultValue, boolean defaultState, boolean reconsentState, int sortOrder, int category) {
      this.priority = priority;
      this.group = group;
      this.defaultValue = defaultValue;
      this.defaultState = defaultState ? 2 : 0;
      this.reconsentDefault = reconsentState ? 2 : 0;
      this.sortOrder = sortOrder;
      this.category = category;
   }

   public int getPriority() {
      return this.priority;
   }

   public int getGroup() {
      return this.group;
   }

   /**
    * A priority of zero or less marks the entry inactive, which keeps it out of the manager's
    * group queries.
    */
   public boolean isActive() {
      return this.priority > 0;
   }

   protected int getPriorityValue() {
      return this.priority;
   }

   public abstract void setAgreed(SharedPreferences preferences, boolean on);

   protected String newAgreedKey(String itemKey) {
      return itemKey + "_new_agreed";
   }

   protected String reagreedKey(String itemKey) {
      return itemKey + "_reagreed";
   }

   protected abstract int getAgreeState(SharedPreferences preferences);

   public boolean isAgreed(SharedPreferences preferences) {
      // A state of 1, which the setters write for off, is neither agreed nor disagreed.
      return this.getAgreeState(preferences) == 2;
   }

   public boolean isFullyAgreed(SharedPreferences preferences) {
      return this.isAgreed(preferences) && this.isReagreed(preferences) && this.isAnyEnabled(preferences);
   }

   /**
    * Reports whether any boolean key is on, not whether an agree state key exists.
    */
   public boolean hasAgreedKey(SharedPreferences preferences) {
      return this.isAnyEnabled(preferences);
   }

   protected abstract int getReagreeState(SharedPreferences preferences);

   public boolean isReagreed(SharedPreferences preferences) {
      return this.getReagreeState(preferences) == 2;
   }

   public boolean isDisagreed(SharedPreferences preferences) {
      return this.getAgreeState(preferences) == 0;
   }

   public boolean isReagreeRejected(SharedPreferences preferences) {
      return this.getReagreeState(preferences) == 0;
   }

   protected boolean getDefaultValue() {
      return this.defaultValue;
   }

   protected int getDefaultState() {
      return this.defaultState;
   }

   protected int getReconsentDefault() {
      return this.reconsentDefault;
   }

   protected int getSortOrder() {
      return this.sortOrder;
   }

   protected int getCategory() {
      return this.category;
   }

   public abstract Set getKeys();

   public void applyDefaults(Context context) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      // The reconsent switch is read from the separate reconsent_preference file and reaches
      // applyDefaultsTo as its hasKey argument.
      boolean reconsent = this.isReconsentEnabled(context);
      this.applyDefaultsTo(preferences, reconsent);
   }

   protected abstract void applyDefaultsTo(SharedPreferences preferences, boolean hasKey);

   protected abstract boolean isAnyEnabled(SharedPreferences preferences);

   public abstract List getItems(SharedPreferences preferences);

   public abstract List getAllItems(SharedPreferences preferences);

   public abstract void setReagreed(SharedPreferences preferences, boolean on);

   public abstract boolean containsKey(String key);

   // Migrates the legacy "_agreed" flag into the "_new_agreed" state once.
   protected void upgradeAgreeStatus(SharedPreferences preferences, String key, boolean extra) {
      // Runs only while the new state is absent, so repeat calls change nothing. A missing old
      // boolean counts as true when the default state is 2. True stores 2; false stores 1 when
      // extra is false, and 0 for this key alone when extra is true. In subclasses with several
      // keys, setAgreeState writes every key of the entry, not only key.
      if (!preferences.contains(key + "_new_agreed")) {
         int defState = this.getDefaultState();
         boolean oldState = preferences.getBoolean(key + "_agreed", defState == 2);
         DebugLog.debugLog("PlannerPreference", "upgradeAgreeStatus "+ key+" is "+oldState +", default "+defState);
         if (oldState) {
            this.setAgreeState(preferences, true);
         } else if (!extra) {
            this.setAgreeState(preferences, false);
         } else {
            preferences.edit().putInt(key + "_new_agreed", 0).apply();
         }

      }
   }

   protected boolean isReconsentEnabled(Context context){
      SharedPreferences preferences = context.getSharedPreferences("reconsent_preference", Context.MODE_PRIVATE);
      // Reconsent counts as enabled until the flag is written as false.
      return preferences.getBoolean("preference_enable_reconsent", true);
   }

   public abstract void setAgreeState(SharedPreferences preferences, boolean on);
}
