/*
 * Holds a named place with latitude and longitude.
 */
package app.valmeto.mobile

data class WeatherCity(val name: String, val lat: Double, val lon: Double)
