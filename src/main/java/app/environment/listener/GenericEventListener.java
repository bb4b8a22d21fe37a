/*
 * Marker subtype of EnvListener that declares no methods of its own.
 */
package app.environment.listener;

public interface GenericEventListener extends EnvListener {

}
