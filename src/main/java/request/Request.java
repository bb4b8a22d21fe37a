package request;

/**
 * What a mapping.Resolver is asked for when it produces a ClassDescriptor.
 */
public interface Request {
}
