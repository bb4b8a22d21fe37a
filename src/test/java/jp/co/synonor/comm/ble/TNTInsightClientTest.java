package jp.co.synonor.comm.ble;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import collector.CollectorStandIn;

/** The library's error log reaches the collector (its stand-in on loopback); an empty one is not sent. */
@RunWith(RobolectricTestRunner.class)
public class TNTInsightClientTest {

    @After
    public void clearCollector() {
        System.clearProperty("ble.collector.url");
    }

    @Test
    public void errorLogIsPostedToTheCollector() throws Exception {
        try (CollectorStandIn collector = new CollectorStandIn()) {
            System.setProperty("ble.collector.url", collector.getUrl());
            CommunicationLog log = new CommunicationLog();
            TNTInsightClient.sendErrorLog(RuntimeEnvironment.getApplication(), log);
            // A short wait (1 against 10 below) is enough here, since no report should arrive at
            // all.
            assertNull(collector.awaitReport(1));

            log.startEntry("createBond", System.currentTimeMillis());
            log.endEntry("failed to connect:(5)", true);
            TNTInsightClient.sendErrorLog(RuntimeEnvironment.getApplication(), log);
            String report = collector.awaitReport(10);
            assertNotNull(report);
            assertTrue(report, report.startsWith("/receive_ble_lib_err/prg/ ")
                    && report.contains("createBond") && report.contains("failed to connect:(5)"));
        }
    }
}
