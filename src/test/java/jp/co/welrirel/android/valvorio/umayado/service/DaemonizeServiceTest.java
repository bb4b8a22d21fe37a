/*
 * Runs the launcher daemon through DaemonizeService commands and reads its log file to see what
 * the daemon received. Before each test, installDaemon copies an executable launcherd into
 * files/ValvoRio. Each command builds a new service from an action Intent. After each test,
 * stopDaemon sends the stop action so that no daemon process outlives the test. waitFor polls the
 * log because the daemon writes to it from its own process.
 */
package jp.co.welrirel.android.valvorio.umayado.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DaemonizeService starts the launcher daemon (the stand-in stubs/valvorio/launcherd, put where the
 * voice platform installs it) and signals it through its pipe; PackageRemovedReceiver stops it
 * when this app's own package is removed.
 */
@RunWith(RobolectricTestRunner.class)
public class DaemonizeServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set in installDaemon. The log is read from this folder, next to the daemon file.
     */
    private File root;

    @Before
    public void installDaemon() throws Exception {
        root = new File(context.getFilesDir(), "ValvoRio");
        root.mkdirs();
        File daemon = new File(root, "launcherd");
        // The source path is relative to the working directory of the test run. REPLACE_EXISTING
        // overwrites any copy already there.
        Files.copy(new File("stubs/valvorio/launcherd").toPath(), daemon.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Without the execute bit the service can't start the daemon.
        daemon.setExecutable(true);
    }

    @After
    public void stopDaemon() {
        command(DaemonizeService.stopDaemonAction);
    }

    private void command(String action) {
        // Calls startCommand with flags 0 and startId 1, so each action runs once on a new
        // service.
        Robolectric.buildService(DaemonizeService.class, new Intent(action)).create().startCommand(0, 1);
    }

    private String log() throws Exception {
        File log = new File(root, "launcherd.log");
        // A missing log reads as "", so checks for its contents give false instead of throwing.
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }

    private boolean waitFor(String text) throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 s), then checks once more so the result
        // reflects the final state of the log.
        for (int i = 0; i < 100 && !log().contains(text); i++) {
            Thread.sleep(50);
        }
        return log().contains(text);
    }

    @Test
    public void startsTheDaemonAndSwitchesTheWakeWord() throws Exception {
        command(DaemonizeService.startDaemonAction);
        assertTrue(waitFor("-ttspackage=jp.co.welrirel.tts"));
        command(DaemonizeService.enableMimiAction);
        assertTrue(waitFor("mimi_enabled"));
    }

    @Test
    public void removalOfThisPackageStopsTheDaemon() throws Exception {
        command(DaemonizeService.startDaemonAction);
        assertTrue(waitFor("start"));
        DaemonizeService.PackageRemovedReceiver receiver = new DaemonizeService.PackageRemovedReceiver();
        receiver.onReceive(context, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:other.app")));
        // Checked at once, without waiting: a removal broadcast for another package must not stop
        // the daemon.
        assertFalse(log().contains("exit"));
        receiver.onReceive(context, new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:" + context.getPackageName())));
        assertTrue(waitFor("exit"));
        // The default true makes the check fail if the receiver never writes isInstalled.
        assertFalse(context.getSharedPreferences("jp.co.welrirel.android.valvorio.umayado.ui_preferences", 0)
                .getBoolean("isInstalled", true));
    }
}
