package reflect.model;

public enum Visibility {
    /**
     * Declaration order fixes ordinal() and values() order; keep it stable.
     */
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;

    private static final D5.a_2 entries = D5.b_2.a(values());

}
