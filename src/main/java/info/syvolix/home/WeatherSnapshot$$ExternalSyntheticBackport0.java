/*
 * Declares an empty final class with no members.
 */
package info.syvolix.home;

public final
class WeatherSnapshot$$ExternalSyntheticBackport0 {
}
