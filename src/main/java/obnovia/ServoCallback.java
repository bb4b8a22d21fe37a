package obnovia;

/**
 * What a caller of ObnoViaFacade hands in to follow the servo: the facade keeps it while the
 * listener is registered.
 */
public interface ServoCallback {
}
