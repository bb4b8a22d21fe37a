package power;

/**
 * The requester that the full-screen gadget names when it asks the platform to turn the screen
 * off: only its class name is handed on (through LegacyStub), and the platform's screen lock is
 * not part of the app.
 */
public final class ScreenOffHandler {
    private ScreenOffHandler() {
    }
}
