package rs.lib.signal;

/**
 * Base of the singletons that report their changes through their own signals (WeatherManager).
 */
public class Base {
}
