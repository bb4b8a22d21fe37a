package app.weather;

/**
 * Source of weather data that WeatherDao holds; its default reads the weather content provider.
 */
public interface DataProvider {
}
