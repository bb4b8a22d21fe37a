package android.support.v4.media.session;

/**
 * Takes a value that the compiled callers hand over before they go on without it; nothing is
 * done with it.
 */
public final class b_2 {

    private b_2() {
    }

    public static void a(Object value) {
    }
}
