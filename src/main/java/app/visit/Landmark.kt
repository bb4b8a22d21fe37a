/*
 * Holds one landmark's id, name, coordinates and stay time in minutes.
 */
package app.visit

class Landmark(
    val landmarkId: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val stayMinutes: Int,
)
