/*
 * Receiver for what an engine session reports: failures, launcher messages, results, numbered
 * status and text. Every method is abstract except onPartial, whose empty default ignores partial
 * phrases, so subclasses override it only when they need them.
 */
package app.engine;

import app.launcher.AeMonLauncher;

public abstract class SessionCallback {
    public abstract void onFailure(EngineSession engineSession, Throwable th, BackupNotifier backupNotifier);

    public abstract void onMessage(EngineSession engineSession, AeMonLauncher aeMonLauncher);

    public abstract void onResult(EngineSession engineSession, BackupNotifier backupNotifier);

    public abstract void onStatus(EngineSession engineSession, int i, String str);

    public abstract void onText(EngineSession engineSession, String str);

    public void onPartial(EngineSession session, int index, String phrase) {
    }
}
