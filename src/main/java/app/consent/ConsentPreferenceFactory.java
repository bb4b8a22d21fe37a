/*
 * Picks the concrete consent entry type. When the flag named originalConsentKey is true, it
 * returns a NoOp variant that ignores writes and always reads as agreed; otherwise it returns a
 * stored single-key or multi-key entry. The shorter helpers fill in reconsent as true and -1 for
 * sort order and category.
 */
package app.consent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class ConsentPreferenceFactory {
   public static ConsentPreference createSingle(int priority, String key, int resIdInClass, boolean unknownOrDefault, boolean originalOn, boolean originalConsentKey) {
      return createPreference(priority, key, resIdInClass, unknownOrDefault, originalOn, originalConsentKey, true, -1, -1);
   }
   public static ConsentPreference createSingleWithOrder(int priority, String key, int resIdInClass, boolean unknownOrDefault, boolean originalOn, boolean originalConsentKey, int sortOrder, int category) {
      return createPreference(priority, key, resIdInClass, unknownOrDefault, originalOn, originalConsentKey, true, sortOrder, category);
   }
   public static ConsentPreference createSingleWithReconsent(int priority, String key, int resIdInClass, boolean unknownOrDefault, boolean originalOn, boolean originalConsentKey, boolean reconsent) {
      return createPreference(priority, key, resIdInClass, unknownOrDefault, originalOn, originalConsentKey, reconsent, -1, -1);
   }
   /**
    * resIdInClass becomes the entry's group, and reconsent becomes its default reagree state. The
    * NoOp branch drops sortOrder and category, leaving both at -1.
    */
   public static ConsentPreference createPreference(int priority, String key, int resIdInClass, boolean unknownOrDefault, boolean originalOn, boolean originalConsentKey, boolean reconsent, int sortOrder, int category) {
      if (originalConsentKey) {
         return new NoOpSingleConsentPreference(priority, key, resIdInClass, unknownOrDefault, originalOn, reconsent);
      } else {
         return new SingleConsentPreference(priority, key, resIdInClass, unknownOrDefault, originalOn, reconsent, sortOrder, category);
      }
   }

   public static ConsentPreference createMulti(Map map, int priority, int resIdInClass, boolean unknownOrDefault, boolean originalOn, boolean orignialConsentKey) {
      // Builds one -1 per map key because MultiConsentPreference reads sortOrders and categories
      // by position while it iterates the map.
      return createMultiFull(map, priority, resIdInClass, unknownOrDefault, originalOn, orignialConsentKey, true, new ArrayList(Collections.nCopies(map.size(), -1)), new ArrayList(Collections.nCopies(map.size(), -1)));
   }
   /**
    * sortOrders and categories are matched to keys by position in the map's iteration order, so
    * each needs at least map.size() elements before getItems or getAllItems is called.
    */
   public static ConsentPreference createMultiWithLists(Map map, int priority, int resIdInClass, boolean unknownOrDefault, boolean originalOn, boolean originalConsentKey, List sortOrders, List categories) {
      return createMultiFull(map, priority, resIdInClass, unknownOrDefault, originalOn, originalConsentKey, true, sortOrders, categories);
   }

   public static ConsentPreference createMultiFull(Map map, int priority, int resIdInClass, boolean unknownOrDefault, boolean originalOn, boolean originalConsentKey, boolean reconsent, List sortOrders, List categories) {
      if (originalConsentKey) {
         return new NoOpMultiConsentPreference(map, priority, resIdInClass, unknownOrDefault, originalOn, reconsent);
      } else {
         return new MultiConsentPreference(map, priority, resIdInClass, unknownOrDefault, originalOn, reconsent, sortOrders, categories);
      }
   }
}
