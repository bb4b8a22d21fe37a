/*
 * Multi-key entry that ignores every write and default step. It always reads as agreed and
 * reagreed, is never enabled, is inactive and has no items. The manager therefore never lists it
 * as pending, and isFullyAgreed is false because no key is enabled. containsKey and getKeys still
 * come from the parent, so isAgreedFor returns 1 for its keys.
 */
package app.consent;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NoOpMultiConsentPreference extends MultiConsentPreference {
   public NoOpMultiConsentPreference(Map kvMap, int plannerType, int languageId, boolean hasUnreadItems, boolean isAllItemsRead, boolean hasSeenItems) {
      super(kvMap, plannerType, languageId, hasUnreadItems, isAllItemsRead, hasSeenItems);
   }

   @Override
   public void setAgreed(SharedPreferences preferences, boolean on) {
   }

   @Override
   public void setReagreed(SharedPreferences preferences, boolean on) {
   }

   @Override
   protected void applyDefaultsTo(SharedPreferences preferences, boolean hasKey) {
   }

   @Override
   public boolean isActive() {
      return false;
   }

   @Override
   protected int getAgreeState(SharedPreferences preferences) {
      return 2;
   }

   @Override
   public List getItems(SharedPreferences preferences) {
      return new ArrayList();
   }
   @Override
   public List getAllItems(SharedPreferences preferences) {
      return new ArrayList();
   }

   @Override
   protected int getReagreeState(SharedPreferences preferences) {
      return 2;
   }

   @Override
   protected boolean isAnyEnabled(SharedPreferences preferences) {
      return false;
   }

   @Override
   public void setAgreeState(SharedPreferences preferences, boolean on) {
   }
}
