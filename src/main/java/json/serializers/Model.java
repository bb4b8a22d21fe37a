/*
 * Joins the decoder interfaces with access to a Json configuration and a single JSON element.
 */
package json.serializers;

import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElement;

import serialization.encoding.CompositeDecoder;

public interface Model extends Decoder, CompositeDecoder {
    Json getHeader();

    JsonElement getDetails();
}
