package reflect.model;

public interface ReflectParameter extends ReflectAnnotatedElement {

    /**
     * Reordering these constants changes their ordinal() values and values() order.
     */
    enum ParameterKind {
        INSTANCE,
        EXTENSION_RECEIVER,
        VALUE;

        private static final D5.a_2 entries = D5.b_2.a(values());

    }

    ParameterKind getKind();

    String getName();

    ReflectType getType();

    boolean isOptional();

}
