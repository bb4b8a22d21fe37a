/*
 * Keeps one shared registry of consent entries under caller-chosen names, in insertion order, and
 * answers combined questions against the default SharedPreferences. Callers register maps of
 * entries, which first applies each entry's defaults and migration, and then query or update
 * entries by registry name or by underlying preference key. Across the queries, an entry is
 * pending when its agree or reagree state is not 2; only isFullyAgreedFor also needs an enabled
 * key.
 */
package app.consent;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.util.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ConsentPreferenceManager {
   /**
    * Created once; the Context from the first getInstance call is kept, and later ones are
    * ignored.
    */
   private static ConsentPreferenceManager instance;
   private final Context context;
   private SharedPreferences preferences;
   private Map registeredPreferences;

   private ConsentPreferenceManager(Context context) {
      this.context = context;
      this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
      this.registeredPreferences = new LinkedHashMap();
   }

   public static synchronized ConsentPreferenceManager getInstance(Context context) {
      if (instance == null) {
         instance = new ConsentPreferenceManager(context);
      }

      return instance;
   }

   /**
    * Defaults run before the entries are added, even for names already present. putAll replaces an
    * entry that has the same name but, as a LinkedHashMap, keeps that name's original position.
    */
   public void register(Map preferenceInfo) {
      Iterator iterator = preferenceInfo.values().iterator();

      while(iterator.hasNext()) {
         ConsentPreference preference = (ConsentPreference)iterator.next();
         preference.applyDefaults(this.context);
      }

      this.registeredPreferences.putAll(preferenceInfo);
   }

   /**
    * Results follow registration order; the debug pass only logs the keys of each pending entry.
    */
   public List getNotAgreedPreferences() {
      List notUpToPreferences = new ArrayList();
      Iterator iterator = this.registeredPreferences.entrySet().iterator();

      while(iterator.hasNext()) {
         Entry<String, ConsentPreference> entry = (Entry)iterator.next();
         ConsentPreference preference = entry.getValue();
         if (!preference.isAgreed(this.preferences) || !preference.isReagreed(this.preferences)) {
            notUpToPreferences.add(preference);
         }
      }

      if (DebugLog.isEnabled() && !notUpToPreferences.isEmpty()) {
         iterator = notUpToPreferences.iterator();

         while(iterator.hasNext()) {
            ConsentPreference preference = (ConsentPreference)iterator.next();
            DebugLog.debugLog("PlannerPreferences", "getNotAgreedPlannerPreference() " + preference.getKeys());
         }
      }

      return notUpToPreferences;
   }

   /**
    * Returns registry names, not preference keys; a key held by several entries yields every
    * matching name.
    */
   public List findKeysFor(String key) {
      List keys = new ArrayList();
      Iterator iterator = this.registeredPreferences.entrySet().iterator();

      while(iterator.hasNext()) {
         Entry<String, ConsentPreference> entry = (Entry)iterator.next();
         if (entry.getValue().containsKey(key)) {
            keys.add(entry.getKey());
         }
      }

      return keys;
   }

   /**
    * Returns 1 when the first entry holding key, in registration order, is agreed and reagreed, 0
    * when it is not, and -1 when no entry holds key.
    */
   public int isAgreedFor(String key) {
      Iterator iterator = this.registeredPreferences.entrySet().iterator();

      while(iterator.hasNext()) {
         Entry<String, ConsentPreference> entry = (Entry)iterator.next();
         if (entry.getValue().containsKey(key)) {
            return entry.getValue().isAgreed(this.preferences) && entry.getValue().isReagreed(this.preferences) ? 1 : 0;
         }
      }

      return -1;
   }

   public Map getPreferenceMap() {
      return this.registeredPreferences;
   }

   /**
    * Collects distinct group ids above zero from active entries, in first-seen order; group is
    * boxed, so contains compares by value.
    */
   public List getGroupIds() {
      List groups = new ArrayList();
      Iterator iterator = this.registeredPreferences.values().iterator();

      while(iterator.hasNext()) {
         ConsentPreference plannerPreference = (ConsentPreference)iterator.next();
         int group = plannerPreference.getGroup();
         if (!groups.contains(group) && group > 0 && plannerPreference.isActive()) {
            groups.add(group);
         }
      }

      return groups;
   }

   public List getPreferencesInGroup(int groupId) {
      List groupPlannerPreferences = new ArrayList();
      Iterator iterator = this.registeredPreferences.values().iterator();

      while(iterator.hasNext()) {
         ConsentPreference plannerPreference = (ConsentPreference)iterator.next();
         if (plannerPreference.getGroup() == groupId && plannerPreference.isActive()) {
            groupPlannerPreferences.add(plannerPreference);
         }
      }

      return groupPlannerPreferences;
   }

   /**
    * A name that is not registered counts as fully agreed.
    */
   public boolean isFullyAgreedFor(String key) {
      return this.registeredPreferences.containsKey(key) ? ((ConsentPreference)this.registeredPreferences.get(key)).isFullyAgreed(this.preferences) : true;
   }

   /**
    * Stops at the first entry that is not agreed or not reagreed; an empty registry gives false.
    */
   public boolean hasNotAgreed() {
      Iterator iterator = this.registeredPreferences.values().iterator();

      ConsentPreference preference;
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         preference = (ConsentPreference)iterator.next();
      } while(preference.isAgreed(this.preferences) && preference.isReagreed(this.preferences));

      return true;
   }

   public boolean needsReconsent(String key) {
      ConsentPreference preference = (ConsentPreference)this.registeredPreferences.get(key);
      return preference != null && (!preference.isAgreed(this.preferences) || !preference.isReagreed(this.preferences));
   }

   /**
    * Sets both states to 2 for every pending entry and leaves the boolean enabled keys as they
    * are.
    */
   public void agreeAll() {
      List keys = this.getNotAgreedPreferences();
      Iterator iterator = keys.iterator();

      while(iterator.hasNext()) {
         ConsentPreference preference = (ConsentPreference)iterator.next();
         preference.setAgreeState(this.preferences, true);
         preference.setReagreed(this.preferences, true);
      }

   }

   /**
    * Writes only the boolean enabled value and leaves the agree and reagree states unchanged;
    * unknown names return false.
    */
   public boolean setAgreedFor(String key, boolean on) {
      if (this.registeredPreferences.containsKey(key)) {
         ((ConsentPreference)this.registeredPreferences.get(key)).setAgreed(this.preferences, on);
         return true;
      } else {
         return false;
      }
   }
}
