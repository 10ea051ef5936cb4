package util;

public final class TimeConstants {
    /** One day in milliseconds; config counts update intervals in days. */
    public static final long maxAgeMillis = 24L * 60 * 60 * 1000;

    private TimeConstants() {
    }
}
