/*
 * Drives ValvaVioController against a CommandReceiver registered on the application context. The
 * controller's callback puts each success flag on a bounded queue that the test polls. Because the
 * receiver runs on the main looper under Robolectric, that looper is idled after each command
 * before polling.
 */
package dock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.shrobodockservice.CommandReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A scenario sent to the dock (the stand-in CommandReceiver) comes back through
 * DockResponseReceiver as a success; one the dock refuses comes back as a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvaVioControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers a fresh receiver, runs one scenario and returns the first result that arrives
     * within five seconds, or null; the controller is released before returning.
     */
    private Boolean play(String xml) throws InterruptedException {
        context.registerReceiver(new CommandReceiver(), new IntentFilter(CommandReceiver.ACTION),
                Context.RECEIVER_EXPORTED);
        // Capacity 4: add throws if more than four results pile up unpolled.
        BlockingQueue<Boolean> results = new ArrayBlockingQueue<>(4);
        ValvaVioController controller = new ValvaVioController(context);
        controller.setCallback((success, faces) -> results.add(success));
        controller.startScenario(xml);
        // The dock receives the command on the main looper; its answers reach the controller's
        // own thread.
        shadowOf(Looper.getMainLooper()).idle();
        Boolean result = results.poll(5, TimeUnit.SECONDS);
        controller.release();
        return result;
    }

    @Test
    public void theDockAnswersAScenario() throws InterruptedException {
        assertEquals(Boolean.TRUE, play("<dockScenario><action><dockRotation><angle>90</angle>"
                + "<speed>mid</speed></dockRotation></action><repeatTimes>2</repeatTimes></dockScenario>"));
        // The XML is left unclosed, and the result must be FALSE.
        assertEquals(Boolean.FALSE, play("<dockScenario><action>"));
    }

    @Test
    public void aSearchAfterAStoppedScenarioIsAnsweredOnce() throws InterruptedException {
        context.registerReceiver(new CommandReceiver(), new IntentFilter(CommandReceiver.ACTION),
                Context.RECEIVER_EXPORTED);
        BlockingQueue<Boolean> results = new ArrayBlockingQueue<>(4);
        ValvaVioController controller = new ValvaVioController(context);
        controller.setCallback((success, faces) -> results.add(success));
        controller.startScenario("<dockScenario><action><dockRotation><angle>90</angle>"
                + "<speed>mid</speed></dockRotation></action><repeatTimes>2</repeatTimes></dockScenario>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, results.poll(5, TimeUnit.SECONDS));
        // Nothing more arrives within a second: the scenario is answered once even with
        // repeatTimes 2.
        assertNull(results.poll(1, TimeUnit.SECONDS));
        // Stopped before the search, so the search's answer can't be taken for the scenario's.
        controller.stopScenario();

        controller.startSearch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, results.poll(5, TimeUnit.SECONDS));
        // The search is also answered exactly once.
        assertNull(results.poll(1, TimeUnit.SECONDS));
        controller.release();
    }
}
