package reflect.model;

/**
 * Joins the one-argument property view with the base property interface.
 */
public interface ReflectMutableProperty extends ReflectProperty1, ReflectProperty {}
