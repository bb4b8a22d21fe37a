package reflect.model;

public enum Variance {
    /**
     * Constant order defines ordinal(); append new values rather than reordering.
     */
    INVARIANT,
    IN,
    OUT;

    private static final D5.a_2 entries = D5.b_2.a(values());

}
