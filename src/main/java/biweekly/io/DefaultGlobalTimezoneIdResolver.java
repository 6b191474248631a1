/*
 * Resolves a timezone ID to a TimeZone by stripping one fixed leading prefix, if present, then
 * passing the rest to ICalDateFormat.parseTimeZoneId.
 */
package biweekly.io;

import biweekly.util.ICalDateFormat;

import java.util.TimeZone;

public class DefaultGlobalTimezoneIdResolver implements GlobalTimezoneIdResolver {
    @Override
    public TimeZone resolve(String timezoneId) {
        return ICalDateFormat.parseTimeZoneId(removeMozillaPrefixIfPresent(timezoneId));
    }

    private String removeMozillaPrefixIfPresent(String timezoneId) {
        // Only a leading match is removed, and only once; a null ID throws NullPointerException
        // here.
        if (timezoneId.startsWith("mozilla.org/20050126_1/")) {
            return timezoneId.substring("mozilla.org/20050126_1/".length());
        }
        return timezoneId;
    }
}
