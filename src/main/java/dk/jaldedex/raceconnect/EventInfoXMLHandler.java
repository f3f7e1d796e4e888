/*
 * Builds a list of EventInfo from a SAX stream. A Record start opens a new event, the end of each
 * known child element copies its value into that event, and the Record end appends the event to
 * the list. Element names are matched on local name, ignoring case.
 */
package dk.jaldedex.raceconnect;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EventInfoXMLHandler extends BaseXMLHandler {
	private List<EventInfo> mEvents;
	/**
	 * Non-null only between a Record start and its end, so child elements outside any Record are
	 * ignored.
	 */
	private EventInfo mEventInfo;

	/**
	 * Returns the first event in document order whose non-empty prefix starts trackerId. With
	 * prefixes AB then ABC, the id ABC12 matches the AB event. Returns null when no event matches.
	 */
	public EventInfo getEvent(String trackerId) {
    	for(EventInfo event : mEvents ) {
    		if (!TextUtils.isEmpty(event.getTrackerIdPrefix())) {
    			if(trackerId.startsWith(event.getTrackerIdPrefix())) {
    				return event;
    			}
    		}
    	}
    	
    	return null;
    }
	
	public EventInfoXMLHandler() {
		mEvents = new ArrayList<EventInfo>();
	}
	
	/**
	 * Returns the handler's own list rather than a copy, so further parsing with this handler adds
	 * to it.
	 */
	public List<EventInfo> getEvents() {
		return mEvents;
	}
			
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		// A second Record start before the first one ends replaces the unfinished event, which is
		// then never added.
		if (localName.equalsIgnoreCase("Record")) {
			mEventInfo = new EventInfo();
		} 
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (mEventInfo != null) {
			if (localName.equalsIgnoreCase("EventId")) {
				mEventInfo.setEventId(getElementStringValue());
			} else if (localName.equalsIgnoreCase("Title")) {
				mEventInfo.setEventTitle(getElementStringValue());
			} else if (localName.equalsIgnoreCase("Date")) {
				mEventInfo.setDate(getElementDateValue());
			} else if (localName.equalsIgnoreCase("TrackerId")) {
				mEventInfo.setTrackerIdPrefix(getElementStringValue());
			} else if (localName.equalsIgnoreCase("rcuuid")) {
				mEventInfo.setServiceUUID(getElementStringValue());
			} else if (localName.equalsIgnoreCase("rcemgphone")) {
				mEventInfo.setEmergencyPhone(getElementStringValue());
			} else if (localName.equalsIgnoreCase("rcemgsms")) {
				mEventInfo.setEmergencySms(getElementStringValue());
			} else if (localName.equalsIgnoreCase("rcemgappheader")) {
				mEventInfo.setEmergencyTitle(getElementStringValue());
			} else if (localName.equalsIgnoreCase("rcemgapptext")) {
				mEventInfo.setEmergencyText(getElementStringValue());
			} else if (localName.equalsIgnoreCase("rcemgpingurl")) {
				mEventInfo.setEmergencyPingUrl(getElementStringValue());
			} else if (localName.equalsIgnoreCase("rceventappandroidstore")) {
				mEventInfo.setAppStoreUrl(getElementStringValue());
			} else if (localName.equalsIgnoreCase("rceventappandroidscheme")) {
				mEventInfo.setAppScheme(getElementStringValue());
			} else if (localName.equalsIgnoreCase("rcticketscreen")) {
				mEventInfo.setTicketScreen(getElementBooleanValue());
			} else if (localName.equalsIgnoreCase("rchrm")) {
				mEventInfo.setHrmScreen(getElementBooleanValue());
			} else if (localName.equalsIgnoreCase("rcmode")) {
				mEventInfo.setMode( getElementIntValue() );
			} else if (localName.equalsIgnoreCase("Record")) {
				// Clearing mEventInfo after the add keeps later elements from changing the stored
				// event.
				mEvents.add(mEventInfo);
				mEventInfo = null;
			}
		}
	}
}
