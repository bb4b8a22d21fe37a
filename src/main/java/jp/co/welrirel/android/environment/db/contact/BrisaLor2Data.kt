/*
 * Holds one named record with a place, a time span and a comma-separated embedding string, and
 * parses that embedding into floats.
 */
package jp.co.welrirel.android.environment.db.contact

class BrisaLor2Data (var index: Int = 0,
                      var name: String = "",
                      var latitude: Double = 0.0,
                      var longitude: Double = 0.0,
                      var startTime: Long = 0L,
                      var endTime: Long = 0L,
                      var embedding: String = "",
                      var insertTime: Long = 0L) {

    fun getEmbeddingFloatArray(): FloatArray {
        val result = mutableListOf<Float>()
        try {
            // An empty string splits into one blank token that fails toFloat, so an empty or
            // malformed embedding yields an empty array, never a partial one.
            embedding.split(",").forEach { result.add(it.toFloat()) }
        } catch (e: java.lang.NumberFormatException) {
            result.clear()
        }
        return result.toFloatArray()
    }
}
