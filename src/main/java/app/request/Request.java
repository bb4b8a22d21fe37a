package app.request;

/**
 * The second kind of expression that ExpressionResolver turns into a DbReader.
 */
public interface Request {
}
