package app.coroutine;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;

/**
 * Exposes a StateContext and executes work for a Decoder.
 */
public interface CoroutineHost {
    SerialDescriptor getContext();

    Object execute(Decoder identifiable);
}
