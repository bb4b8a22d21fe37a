/*
 * Checks that BrisaLorDbReader lists visits written through SpotRepository. The store starts
 * empty. Two visits are inserted, their start times 100,000,000,000 ms apart and each lasting
 * 600,000 ms. The reader must then return two items, with the later-starting visit first.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.db.SpotRepository;
import jp.co.welrirel.android.environment.db.contact.BrisaLor2Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BrisaLorDbReaderTest {

    @Test
    public void listsTheVisitedSpotsWrittenToTheProvider() {
        Context context = RuntimeEnvironment.getApplication();
        DbReader reader = new BrisaLorDbReader();
        // On a fresh install the reader returns an empty list, not null or an error.
        assertTrue(reader.readItems(context).isEmpty());

        BrisaLor2Data older = new BrisaLor2Data();
        older.setName("city museum");
        older.setStartTime(1_000_000_000_000L);
        older.setEndTime(1_000_000_600_000L);
        SpotRepository.insertVisit(context, older);
        BrisaLor2Data newer = new BrisaLor2Data();
        newer.setName("harbor park");
        newer.setStartTime(1_100_000_000_000L);
        newer.setEndTime(1_100_000_600_000L);
        SpotRepository.insertVisit(context, newer);

        // Raw List: only each item's toString is checked, so the element type does not matter.
        List items = reader.readItems(context);
        assertEquals(2, items.size());
        // The later-starting visit comes first, so newest first is the expected order.
        assertTrue(items.get(0).toString().contains("harbor park"));
        assertTrue(items.get(1).toString().contains("city museum"));
    }
}
