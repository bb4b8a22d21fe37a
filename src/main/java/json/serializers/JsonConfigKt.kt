package json.serializers

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

/**
 * Recomputed on each access through the Json's own serializersModule. Nothing is cached here.
 */
public val Json.serializersModule: SerializersModule get() = this.serializersModule
