/*
 * Contract for an engine session: send text, a numbered event or a launcher message, each
 * answering with a boolean; a nested factory builds one.
 */
package app.engine;

import app.launcher.AeMonLauncher;

public interface EngineSession {
    public interface Factory {
        EngineSession create(EngineConfig engineConfig, SessionCallback sessionCallback);
    }

    boolean send(String str);

    boolean sendEvent(int i, String str);

    boolean sendMessage(AeMonLauncher aeMonLauncher);
}
