/*
 * Reads a tracker authorisation reply through SAX callbacks into one TrackerInfo, or into an error
 * text when the reply has no record. A Record start tag creates the TrackerInfo. After that, each
 * closing tag whose name matches a known field, compared without regard to case, copies the text
 * collected by the base handler into that object. An Error tag is only read while no Record has
 * started, so callers check getTrackerInfo first and fall back to getErrorMessage.
 */
package dk.jaldedex.raceconnect;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TrackerAuthXMLHandler extends BaseXMLHandler {


    private String mErrorMessage;
    /**
     * Stays null until a Record element starts, so getTrackerInfo returns null for a reply without
     * one.
     */
    private TrackerInfo mTrackerInfo = null;


    public TrackerInfo getTrackerInfo(){
        return this.mTrackerInfo;
    }

    /** The reply's Error text, or null when it had none. */
    public String getErrorMessage(){
        return this.mErrorMessage;
    }

    /**
     * Parses the collected element text as a decimal int, so "-60" gives -60, while empty or
     * non-numeric text gives 0 after the stack trace is printed; TrackerInfo therefore cannot tell
     * a zero offset from an unparsable one.
     */
    @Override
    public int getElementIntValue() {
        int result = 0;
        try {
            result = Integer.parseInt(this.getElementStringValue());
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(namespaceURI, localName, qName, attributes);

        // Each Record start replaces the object, so when a reply holds several records only the
        // fields read after the last one starts survive.
        if(localName.equalsIgnoreCase(ElementName.RECORD)){
            this.mTrackerInfo = new TrackerInfo();
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);

        // Field tags count only once a Record has started, and until then only an Error tag is
        // looked at.
        if(mTrackerInfo != null) {
            if (localName.equalsIgnoreCase(ElementName.ENTRY_ID)) {
                mTrackerInfo.setEntryId(this.getElementStringValue());
            } else if (localName.equalsIgnoreCase(ElementName.TRACKER_ID)) {
                mTrackerInfo.setTrackerId(this.getElementStringValue());
            } else if (localName.equalsIgnoreCase(ElementName.FIRST_NAME)) {
                mTrackerInfo.setFirstName(this.getElementStringValue());
            } else if (localName.equalsIgnoreCase(ElementName.LAST_NAME)) {
                mTrackerInfo.setLastName(this.getElementStringValue());
            } else if (localName.equalsIgnoreCase(ElementName.DISTANCE)) {
                mTrackerInfo.setDistance(this.getElementStringValue());
            } else if (localName.equalsIgnoreCase(ElementName.CATEGORY)) {
                mTrackerInfo.setCategory(this.getElementStringValue());
            } else if (localName.equalsIgnoreCase(ElementName.START_GROUP)) {
                mTrackerInfo.setStartGroup(this.getElementStringValue());
            } else if (localName.equalsIgnoreCase(ElementName.UPDATE_INTERVAL)) {
                // The update interval goes through the base handler's time conversion rather than
                // a plain int parse.
                mTrackerInfo.setUpdateInterval(this.getElementTimeValue());
            } else if (localName.equalsIgnoreCase(ElementName.START_TIME)) {
                mTrackerInfo.setStartTimeString(this.getElementStringValue());
            } else if (localName.equalsIgnoreCase(ElementName.START_DATE)) {
                mTrackerInfo.setStartDateString(this.getElementStringValue());
            } else if (localName.equalsIgnoreCase(ElementName.END_DATE)) {
                mTrackerInfo.setEndDateString(this.getElementStringValue());
            } else if (localName.equalsIgnoreCase(ElementName.TIME_ZONE)) {
                // The zone offset comes from the TimeZoneInternet element and is later added, as
                // milliseconds, to the device zone's raw offset when TrackerInfo parses its dates.
                mTrackerInfo.setTimeZoneOffset(this.getElementIntValue());
            } else if (localName.equalsIgnoreCase(ElementName.RECORD)) {

            }
        } else if(localName.equalsIgnoreCase(ElementName.ERROR)){
            this.mErrorMessage = this.getElementStringValue();
        }
    }

    /**
     * Element names the handler recognises, matched without regard to case, so "entryid" matches
     * ENTRY_ID as well.
     */
    private interface ElementName {
        public static final String ERROR = "Error";
        public static final String RECORD = "Record";
        public static final String ENTRY_ID = "EntryID";
        public static final String TRACKER_ID = "TrackerId";
        public static final String FIRST_NAME = "FirstName";
        public static final String LAST_NAME = "LastName";
        public static final String DISTANCE = "Distance";
        public static final String CATEGORY = "Category";
        public static final String START_GROUP = "StartGroup";
        public static final String UPDATE_INTERVAL = "UpdateInterval";
        public static final String START_TIME = "StartTime";
        public static final String START_DATE = "StartDate";
        public static final String END_DATE = "EndDate";
        public static final String TIME_ZONE = "TimeZoneInternet";

    }

}
