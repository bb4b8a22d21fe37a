/*
 * Builds a ClassDescriptor from a Request; each implementation decides how.
 */
package mapping;

import app.descriptors.ClassDescriptor;
import request.Request;

public interface Resolver {
    ClassDescriptor create(Request requestor);
}
