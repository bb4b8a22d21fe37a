package config;

/**
 * Scenario keys whose speech is suppressed by decision; the speak list creators and the topic
 * filter leave them out. None is suppressed in this build.
 */
public abstract class ExcludedSpeakKeys {
    public static final String[] keys = {};
}
