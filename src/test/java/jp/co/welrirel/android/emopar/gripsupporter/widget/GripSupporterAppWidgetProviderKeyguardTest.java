/*
 * Robolectric test that binds one widget id to the lock-screen provider and sends it an update
 * broadcast aimed at that component. It then looks up the provider's appwidget-provider XML
 * through the receiver's manifest meta-data, reads its initialLayout attribute, and checks it
 * against the views the shadow widget manager holds for the id.
 */
package jp.co.welrirel.android.emopar.gripsupporter.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

import jp.co.welrirel.android.emopar.R;

/**
 * The system's update broadcast reaches the lock-screen widget through its manifest entry, which
 * builds the clock views that its appwidget-provider XML names as the initial layout.
 */
@RunWith(RobolectricTestRunner.class)
public class GripSupporterAppWidgetProviderKeyguardTest {

    @Test
    public void anUpdateBroadcastBuildsTheInitialLayout() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName provider = new ComponentName(context, GripSupporterAppWidgetProviderKeyguard.class);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Any positive id works here; it only has to be bound to the provider before the broadcast
        // so that getViewFor can return views for it.
        int id = 7;
        widgets.bindAppWidgetId(id, provider);

        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Broadcasts are delivered on the main looper, so without idling it the provider's update
        // would not have run yet and the final check would find no clock button.
        ShadowLooper.idleMainLooper();

        // GET_META_DATA is needed here: without it info.metaData is null and the getInt on the
        // next line would throw.
        ActivityInfo info = context.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA);
        XmlResourceParser xml = context.getResources().getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // Skips the document start and any other non-tag events until the root element, whose
        // attributes are read next.
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        // The attribute is looked up by the Android namespace URI; if it is absent the default 0
        // comes back, which never equals a real layout id.
        int initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        assertEquals(R.layout.view_clock_gadget, initialLayout);
        assertNotNull(widgets.getViewFor(id).findViewById(R.id.btn_clock));
    }
}
