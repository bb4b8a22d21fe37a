package app.environment.listener;

/**
 * The common type of the environment listeners. Each sub-interface declares its own callback; the
 * listener managers hold and hand on listeners by this type.
 */
public interface EnvListener {
}
