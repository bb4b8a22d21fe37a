/*
 * Each case goes through a different route. The Wi-Fi item is found by its title and run through
 * DebugActionRegistry, and one event must reach a WiFi listener that was registered first. The
 * second case inserts a row into open_history with the current time and expects
 * ClearSpeakCountAction's OK button to bring today's count to 0. The third sets an entry in the
 * days-since-first-use dialog and checks OperatingTimeStore's start time before and after the
 * dialog is dismissed.
 */
package app.debug2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.db.OperatingTimeStore;
import app.history2.SpeakCountHistoryDao;
import app.history2.SpeakCountHistoryHelper;
import app.device2.LorroDorManager;
import app.environment.listener.NamedBundleListener;
import app.model.AbstractSpeechAgent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A debug item picked by its title sends its debug event to the catchers' listeners; one that fakes
 * stored data puts the old data back when its dialog closes; the speak count reset clears the
 * counts.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActionRegistryTest {

    @Test
    public void itemChosenByTitleSendsItsEvent() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        List<String> names = Collections.synchronizedList(new ArrayList<>());
        List<Bundle> bundles = Collections.synchronizedList(new ArrayList<>());
        // Names and bundles are added together, so index 0 of each list belongs to the same event.
        NamedBundleListener listener = (name, message) -> { names.add(name); bundles.add(message); };
        LorroDorManager manager = LorroDorManager.getInstance(context);
        manager.registerListenerTypes(Collections.singletonList("WiFi"), listener, new Handler(Looper.getMainLooper()));
        // The active catcher list updates asynchronously. The loop tries up to 100 times, sleeping
        // 20 ms and idling the looper each time, until WiFi appears.
        for (int i = 0; i < 100
                && !String.join("", manager.getStringArray("DebugActiveCatchers")).contains("WiFi"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        // Clears anything delivered during registration, so the assertions count only the
        // registry's event.
        names.clear();
        bundles.clear();

        DebugActionRegistry registry = DebugActionRegistry.create(context, null);
        registry.runAction(registry.getKeyByTitle("Wi-Fi接続"), null);
        // An unknown key is run as well. The single-element names list checked below shows that it
        // sends no event, and the test would fail if it threw.
        registry.runAction("NoSuchItem", null);
        for (int i = 0; i < 50 && names.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Collections.singletonList("WiFi"), names);
        // The Wi-Fi connection item sends event_type 1.
        assertEquals(1, bundles.get(0).getInt("event_type"));
    }

    @Test
    public void speakCountResetClearsTodaysCountOnOk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentValues values = new ContentValues();
        // A row stamped with the current time counts toward today, which is the day passed to
        // countForDay below.
        values.put("time", System.currentTimeMillis());
        SpeakCountHistoryHelper.getInstance(activity).getWritableDatabase().insert("open_history", null, values);

        new ClearSpeakCountAction(activity).showDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the OK click posts before the count is read.
        ShadowLooper.idleMainLooper();
        assertEquals(0, SpeakCountHistoryDao.countForDay(activity, System.currentTimeMillis()));
    }

    @Test
    public void daysSinceFirstUseAreFakedOnlyWhileTheDialogIsOpen() {
        Context context = RuntimeEnvironment.getApplication();
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An anonymous agent whose only override is its name, OperatingTime. It is passed to the
        // action as its second argument.
        AbstractSpeechAgent planner = new AbstractSpeechAgent() {
            @Override
            public String getAgentName() {
                return "OperatingTime";
            }
        };
        DebugActionRegistry registry = DebugActionRegistry.create(activity, null);
        registry.runAction(registry.getKeyByTitle("出会ってからの日数"), planner);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText("3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK the store holds a start time; -1 is its value when none is stored.
        assertNotEquals(-1L, OperatingTimeStore.getStartTime(activity));

        // Dismissing the dialog and idling brings the store back to its earlier state, which is -1
        // in this test.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(-1L, OperatingTimeStore.getStartTime(activity));
    }
}
