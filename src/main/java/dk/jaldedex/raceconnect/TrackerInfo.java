/*
 * Holds one participant's tracker details as read from an authorisation reply, mostly as plain
 * text. Start and end dates are kept as raw strings and only turned into Date objects when their
 * getters are called, using the stored time zone offset. Because of that, the order in which the
 * date and offset setters run does not change the result.
 */
package dk.jaldedex.raceconnect;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TrackerInfo {


    private String entryId;
    private String firstName;
    private String lastName;
    private String distance;
    private String category;
    private String startGroup;
    private String trackerId;
    private int updateInterval;

    private String startDateString;
    private String endDateString;
    private String startTimeString;
    private int startTicks;

    /**
     * Added, as milliseconds, to the default zone's raw offset when dates are parsed, and zero
     * leaves the device zone as it is.
     */
    private int timeZoneOffset;


    /**
     * Expects "dd-MM-yyyy HH:mm:ss" and gives null if the text is missing or does not parse.
     */
    private Date getDate(String dateString){
        if (dateString == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date date = null;
        try {
            // The parse zone is the device zone shifted by timeZoneOffset, so with a device raw
            // offset of 3600000 and an offset of 3600000, a time of 12:00:00 is read as UTC+2,
            // that is 10:00 UTC.
            TimeZone tz = TimeZone.getDefault();
            tz.setRawOffset(tz.getRawOffset() + this.timeZoneOffset);
            sdf.setTimeZone(tz);
            // The format is lenient by default, so an out-of-range field such as day 32 rolls into
            // the next month instead of failing, and any text after the seconds is ignored rather
            // than rejected.
            date = sdf.parse(dateString);
        } catch (ParseException e) {
        }
        return date;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getTrackerId() {
        return trackerId;
    }

    public void setTrackerId(String trackerId) {
        this.trackerId = trackerId;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getStartGroup() {
        return startGroup;
    }

    public void setStartGroup(String startGroup) {
        this.startGroup = startGroup;
    }

    /**
     * Kept as text only, since getDate is never applied to it.
     */
    public String getStartTimeString() { return startTimeString; }

    public void setStartTimeString(String startTimeString) { this.startTimeString = startTimeString; }

    /**
     * Parsed afresh on every call, so a later change to the offset or the string shows up in the
     * next result.
     */
    public Date getStartDate() {
        return getDate(this.startDateString);
    }

    public void setStartDateString(String startDateString) {
        this.startDateString = startDateString;
    }

    public Date getEndDate() {
        return getDate(this.endDateString);
    }

    public void setEndDateString(String endDateString) {
        this.endDateString = endDateString;
    }

    public int getStartTicks() {
        return startTicks;
    }

    public void setStartTicks(int startTicks) {
        this.startTicks = startTicks;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public int getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
    }
}
