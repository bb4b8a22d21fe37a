/*
 * CoroutineHost subtype that redeclares getContext with the same SerialDescriptor return type.
 */
package app.coroutine;

import kotlinx.serialization.descriptors.SerialDescriptor;

public interface DirectCoroutineHost extends CoroutineHost {
    @Override
    SerialDescriptor getContext();
}
