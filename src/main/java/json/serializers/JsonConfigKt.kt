package json.serializers

/**
 * Recomputed on each access through d(). Nothing is cached here.
 */
public val i7.a_2.serializersModule: j7.g_2 get() = d()
