/*
 * Declares an abstract coroutine context element whose companion object a_2 is its own lookup key.
 */
package Y6

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

public abstract class q0 protected constructor() : AbstractCoroutineContextElement(q0) {
    public companion object a_2 : CoroutineContext.Key<q0>
}
