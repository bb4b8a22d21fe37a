package valvorio;

import app.talbevo.Json;

/**
 * Reads the voice PF's messages: the analysis itself stands in GadgetShowState, whose static
 * readers this class takes over under the name its callers use.
 */
public class MessageAnalyzer extends GadgetShowState {

    /** The comment of a scenario command: its extra value. */
    public static String parseCommand(Json command) {
        return getExtraValue(command);
    }
}
