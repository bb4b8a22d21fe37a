package app.engine;

/**
 * The HTTP request that a chain hands to its interceptors; ExchangeInterceptor reads its method.
 */
public interface Request {
    String method();
}
