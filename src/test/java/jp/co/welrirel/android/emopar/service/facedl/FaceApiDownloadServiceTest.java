package jp.co.welrirel.android.emopar.service.facedl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The wait for Play services' face library: a restart by the system once the retry budget is spent
 * stops the service for good.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceApiDownloadServiceTest {
    @Test
    public void aRestartWithTheRetriesSpentStopsTheService() {
        ServiceController<FaceApiDownloadService> controller = Robolectric.buildService(FaceApiDownloadService.class).create();
        FaceApiDownloadService service = controller.get();
        service.getSharedPreferences("faceapidl_pref", Context.MODE_PRIVATE).edit().putInt("count", 0).commit();

        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals(true, shadowOf(service).isStoppedBySelf());
    }
}
