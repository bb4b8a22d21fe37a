/*
 * Supplies the spoken advertisement text as string variables for several character-specific keys.
 * The constructor declares each key from advertisementKeys as a string variable and reads the
 * device name once from the ro.product.device system property. loadVariable then looks up the
 * advertisement for that device, the current character package and the current time, and stores
 * its speak content.
 */
package app.collector;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.db.AdvertisementDao;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.environment.db.data.AdvertisementContent;
import jp.co.welrirel.android.systemwrapper.SystemPropertyReader;

public class AdvertisementCollector extends AbstractDataCollector {

    private Context context;

    private String deviceName;

    /**
     * Any key with the AdventisementSpeak prefix is answered by the same lookup, so all five keys
     * receive identical text.
     */
    private static final List advertisementKeys = new ArrayList() {
        {
            add("AdventisementSpeak");
            add("AdventisementSpeak_Sakuo");
            add("AdventisementSpeak_Tsubuta");
            add("AdventisementSpeak_Orangin");
            add("AdventisementSpeak_Kaouru");
        }
    };

    public AdvertisementCollector(Context context) {
        this.context = context;

        for (final Object o : advertisementKeys) {
            addVariable(ValueType.String, (String) o);
        }

        this.deviceName = SystemPropertyReader.getString("ro.product.device");
    }

    @Override
    void loadVariable(String key, String... args) {

        final String characterId = CharacterRepositoryProvider.getInstance(this.context).getCurrentPackage();
        if (key.startsWith("AdventisementSpeak")) {

            final AdvertisementContent ad = AdvertisementDao.getAdvertisement(
                    this.context,
                    this.deviceName,
                    characterId,
                    Calendar.getInstance().getTimeInMillis());
            // When no advertisement matches, null is stored rather than the key being left unset.
            putString(key, ad != null ? ad.getSpeakContent() : null);
        }
    }
}
