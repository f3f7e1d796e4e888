/*
 * Holds one event's settings as read from an event feed. EventInfoXMLHandler creates one instance
 * for each Record element and fills it through the setters as the child elements close.
 */
package dk.jaldedex.raceconnect;

import java.util.Date;

public class EventInfo {
    private String emergencyPingUrl;
    /**
     * Stays 0 when the feed has no rcmode element; likewise ticketScreen and hrmScreen default to
     * false, and the object fields to null.
     */
    private int mode;
	private String eventId;
	private String eventTitle;
	/**
	 * Checked with startsWith against a tracker id in EventInfoXMLHandler.getEvent; an empty or
	 * null prefix never matches.
	 */
	private String trackerIdPrefix;
    private Date date;
    private Date endDate;
    /**
     * Kept as plain text, with no check here that it is a valid UUID.
     */
    private String serviceUUID;
    private String emergencyPhone;
    private String emergencySms;
    private String emergencyTitle;
    private String emergencyText;
    private String appStoreUrl;
    private String appScheme;
    private boolean ticketScreen;
    private boolean hrmScreen;

    /**
     * An empty constructor, so the handler can create the object first and set its fields one by
     * one.
     */
    public EventInfo() {
	}
	
    public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventTitle() {
		return eventTitle;
	}

	public void setEventTitle(String eventTitle) {
		this.eventTitle = eventTitle;
	}

	public String getTrackerIdPrefix() {
		return trackerIdPrefix;
	}

	public void setTrackerIdPrefix(String trackerIdPrefix) {
		this.trackerIdPrefix = trackerIdPrefix;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getServiceUUID() {
		return serviceUUID;
	}

	public void setServiceUUID(String serviceUUID) {
		this.serviceUUID = serviceUUID;
	}

	public String getEmergencyPhone() {
		return emergencyPhone;
	}

	public void setEmergencyPhone(String emergencyPhone) {
		this.emergencyPhone = emergencyPhone;
	}

	public String getEmergencySms() {
		return emergencySms;
	}

	public void setEmergencySms(String emergencySms) {
		this.emergencySms = emergencySms;
	}

    public String getEmergencyTitle() {
        return emergencyTitle;
    }

    public void setEmergencyTitle(String emergencyTitle) {
        this.emergencyTitle = emergencyTitle;
    }

    public String getEmergencyText() {
        return emergencyText;
    }

    public void setEmergencyText(String emergencyText) {
        this.emergencyText = emergencyText;
    }

    public String getEmergencyPingUrl() {
        return emergencyPingUrl;
    }

    public void setEmergencyPingUrl(String emergencyPingUrl) {
        this.emergencyPingUrl = emergencyPingUrl;
    }

    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    public void setAppStoreUrl(String appStoreUrl) {
        this.appStoreUrl = appStoreUrl;
    }

    public String getAppScheme() {
        return appScheme;
    }

    public void setAppScheme(String appScheme) {
        this.appScheme = appScheme;
    }

    public boolean isTicketScreen() {
        return ticketScreen;
    }

    public void setTicketScreen(boolean ticketScreen) {
        this.ticketScreen = ticketScreen;
    }

    public boolean isHrmScreen() {
        return hrmScreen;
    }

    public void setHrmScreen(boolean hrmScreen) {
        this.hrmScreen = hrmScreen;
    }
}
