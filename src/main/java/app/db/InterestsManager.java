package app.db;

import android.content.ContentValues;
import android.content.Context;

import app.interests.ParcelableRecord;
import app.interests.WordDao;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.InterestsDBRecord;

/**
 * Manages user interest records and their default slot settings.
 */
public abstract class InterestsManager {
   /** Preference keys for default interest categories (1-4 slots) */
   public static final String[] PREF_KEYS = {
       "preference_interests1",
       "preference_interests2",
       "preference_interests3",
       "preference_interests4"
   };

    /**
     * Retrieves all interest records from database and converts them to list
     * Returns empty list if no records exist
     */
    public static List getInterestsRecords(Context context) {
        // Getters map to fields as follows: name to base, title to word, subtitle to speak, level
        // to layer, index to weight, extra to parent. The constructor arguments are positional, so
        // this order must stay aligned with InterestsDBRecord.
        ArrayList result = new ArrayList();
        List parcelableRecords = WordDao.loadAll(context);

        // An empty load gives an empty list.
        for (int i = 0; i < parcelableRecords.size(); i++) {
            String baseWord = ((ParcelableRecord) parcelableRecords.get(i)).getName();
            String wordValue = ((ParcelableRecord) parcelableRecords.get(i)).getTitle();
            String speakValue = ((ParcelableRecord) parcelableRecords.get(i)).getSubtitle();
            int typeValue = ((ParcelableRecord) parcelableRecords.get(i)).getType();
            int countValue = ((ParcelableRecord) parcelableRecords.get(i)).getCount();
            int layerValue = ((ParcelableRecord) parcelableRecords.get(i)).getLevel();
            int weightValue = ((ParcelableRecord) parcelableRecords.get(i)).getIndex();
            String parentValue = ((ParcelableRecord) parcelableRecords.get(i)).getExtra();
            long updateValue = ((ParcelableRecord) parcelableRecords.get(i)).getTimestamp();

            InterestsDBRecord dbRecord = new InterestsDBRecord(
                baseWord, wordValue, speakValue, typeValue, countValue,
                layerValue, weightValue, parentValue, updateValue
            );
            result.add(dbRecord);
        }

        return result;
    }

   /**
    * Retrieves default interest for specified slot (0-3)
    * Returns empty string if not set, null for an invalid index
    */
   public static String getDefaultInterest(Context context, int slotIndex) {
       // Only slots 0 to 3 map to PREF_KEYS. Any other index returns null rather than throwing,
       // and an unset slot returns "".
       if (slotIndex < 0 || slotIndex > 3) {
           return null;
       }
       String prefKey = PREF_KEYS[slotIndex];
       // Defaults are stored under "default_" plus the slot key, for example
       // "default_preference_interests1" for slot 0.
       return SharedDataStore.getString(context, "default_" + prefKey, "");
   }

    /**
     * Store new interest record in database
     */
    public static void saveInterest(Context context, InterestsDBRecord record) {
        ContentValues fields = new ContentValues();

        fields.put("BASE", record.getBase());
        fields.put("WORD", record.getWord());
        fields.put("SPEAK", record.getSpeak());
        fields.put("TYPE", record.getType());
        fields.put("WORD_TYPE", record.getWordType());
        fields.put("WEIGHT", record.getWeight());
        fields.put("LAYER", record.getLayer());
        fields.put("PARENT", record.getParent());
        fields.put("LAST_UPDATE", record.getLastUpdate());

        WordDao.insertValues(context, fields);
    }

   /**
    * Updates default interest for specified slot
    * Only modifies value if non-null and different from current setting
    */
   public static void setDefaultInterest(Context context, int slotIndex, String value) {
       // There is no range check here, so an index outside 0 to 3 throws
       // ArrayIndexOutOfBoundsException.
       String keyToUse = PREF_KEYS[slotIndex];
       String currentValue = SharedDataStore.getString(context, "default_" + keyToUse, null);

       // A null value is never stored, so a slot cannot be cleared through this method. Writing a
       // value equal to the current one is skipped.
       if (value != null && !value.equals(currentValue)) {
           SharedDataStore.putString(context, "default_" + keyToUse, value);
       }
   }
}
