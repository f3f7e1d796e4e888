/*
 * Static helpers that build Calendars and Dates in a given zone or the default zone, and convert
 * them to epoch seconds and to signed whole-second intervals from now.
 */
package dk.jaldedex.raceconnect;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Durations in milliseconds; ONE_DAY comes to 86,400,000, which still fits in an int.
     */
    public static final int ONE_SEC = 1000;
    public static final int ONE_MIN = 60*ONE_SEC;
    public static final int ONE_HOUR = 60*ONE_MIN;
    public static final int ONE_DAY = 24*ONE_HOUR;

    public static Calendar getCalendarNow(TimeZone timeZone) {
        return new GregorianCalendar(timeZone);
    }

    public static Calendar getCalendarFromDate(Date date, TimeZone timeZone) {
        Calendar cal = new GregorianCalendar(timeZone);
        cal.setTime(date);

        return cal;
    }

    /**
     * time is seconds since midnight, split into hour, minute and second on the same calendar day,
     * so 3725 gives 01:02:05. The calendar is lenient by default, so 90000 gives hour 25, which
     * rolls over to 01:00 the next day. The milliseconds of date are kept.
     */
    public static Calendar getCalendarFromDateAndTime(Date date, int time, TimeZone timeZone) {
        Calendar cal = getCalendarFromDate(date, timeZone);

        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                time/3600, (time%3600)/60, time%60);

        return cal;
    }

    /**
     * timeInterval is in seconds and may be negative; it is converted to milliseconds and added to
     * the current time.
     */
    public static Calendar getCalendarWithTimeIntervalSinceNow(long timeInterval) {
        Calendar calendar = getCalendarNow(TimeZone.getDefault());
        calendar.setTimeInMillis(getCalendarNow(TimeZone.getDefault()).getTimeInMillis() + timeInterval*1000);

        return calendar;
    }

    public static Date getDateFromCalendar(Calendar calendar) {
        return new Date(calendar.getTimeInMillis());
    }

    public static Date getDateWithTimeIntervalSinceNow(long timeInterval) {
        Calendar calendar = getCalendarWithTimeIntervalSinceNow(timeInterval);

        return getDateFromCalendar(calendar);
    }

    public static Date getDateWithoutTime() {
        Date date = new Date();
        Calendar calendar = getCalendarFromDateAndTime(date, 0, TimeZone.getDefault());
        // getCalendarFromDateAndTime keeps the milliseconds of date, so they are cleared here.
        calendar.set(Calendar.MILLISECOND, 0);

        return getDateFromCalendar(calendar);
    }

    /**
     * Returns whole seconds since the epoch, truncated, and 0 for a null date. The time zone does
     * not change the result.
     */
    public static long getEpochTime(Date date) {
        long timeInSeconds = 0;

        if (date != null) {
            Calendar calendar = getCalendarFromDate(date, TimeZone.getDefault());
            timeInSeconds = (calendar.getTimeInMillis()) / 1000;
        }

        return timeInSeconds;
    }

    /**
     * epochTime is subtracted from the current time in milliseconds, so it is taken as
     * milliseconds; zero or a negative value gives 0. Adding 500 rounds future times to the
     * nearest second (1600 ms ahead gives 2, 1400 gives 1), while past times truncate toward zero
     * (1600 ms ago gives -1).
     */
    public static long getTimeIntervalSinceNow(long epochTime) {
        long timeInterval = 0;

        if (epochTime > 0) {
            long now = getCalendarNow(TimeZone.getDefault()).getTimeInMillis();
            timeInterval = (( epochTime - now + 500 ) / 1000);
        }

        return timeInterval;
    }

    /**
     * Same rounding as the long overload; a null date gives 0.
     */
    public static long getTimeIntervalSinceNow(Date date) {
        long timeInterval = 0;

        if (date != null) {
            long time = getCalendarFromDate(date, TimeZone.getDefault()).getTimeInMillis();
            long now = getCalendarNow(TimeZone.getDefault()).getTimeInMillis();
            timeInterval = (( time - now + 500 ) / 1000);
        }

        return timeInterval;
    }

    /**
     * cal must be non-null. Its zone does not affect the millisecond difference.
     */
    public static long getTimeIntervalSinceNow(Calendar cal) {
        long timeInterval;
        long now = getCalendarNow(cal.getTimeZone()).getTimeInMillis();

        timeInterval = (( cal.getTimeInMillis() - now + 500 ) / 1000);

        return timeInterval;
    }

}
