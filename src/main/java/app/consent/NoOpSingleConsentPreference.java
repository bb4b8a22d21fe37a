/*
 * Single-key entry that ignores every write and default step. It always reads as agreed and
 * reagreed, is never enabled, is inactive and has no items. The manager therefore never lists it
 * as pending. Because containsKey is inherited, isAgreedFor returns 1 for its key.
 */
package app.consent;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class NoOpSingleConsentPreference extends SingleConsentPreference {
   /**
    * programGroupIndex becomes the group, hasUnreadItems the default value, isAllItemsRead the
    * default agree state and hasSeenItems the default reagree state.
    */
   public NoOpSingleConsentPreference(int priority, String key, int programGroupIndex, boolean hasUnreadItems, boolean isAllItemsRead, boolean hasSeenItems) {
      super(priority, key, programGroupIndex, hasUnreadItems, isAllItemsRead, hasSeenItems);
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
