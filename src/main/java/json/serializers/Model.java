package json.serializers;

import serialization.encoding.CompositeDecoder;
import serialization.encoding.Identifiable;

/**
 * Combines identity and composite decoding with header and details access.
 */
public interface Model extends Identifiable, CompositeDecoder {
    Header getHeader();

    Details getDetails();
}
