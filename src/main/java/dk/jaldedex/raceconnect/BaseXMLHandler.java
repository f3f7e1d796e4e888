/*
 * Downloads an XML document over HTTP and parses it with SAX into this handler, collecting the
 * text of the most recently started element. The getters convert that buffer to a string, boolean,
 * int, double, seconds or Date. Each startElement resets the buffer and endElement stops
 * collecting, so a getter gives the current value only when called right after an element's end,
 * for example from a subclass's endElement. Failed conversions give a default value instead of
 * throwing.
 */
package dk.jaldedex.raceconnect;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BaseXMLHandler extends DefaultHandler {

    // ==========================================================
    // Fields
    // ==========================================================

    private StringBuffer mElementValue = null;
    /**
     * Text is collected only between a start tag and the next end tag.
     */
    private Boolean mElementOn = false;

    /**
     * Downloads serviceUrl and parses it into this handler. Gives false on a non-200 reply, a
     * connection error or a parse error.
     */
    public boolean parse(String serviceUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(serviceUrl).openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setUseCaches(false);
            // getResponseCode opens the connection itself, so no explicit connect call is needed.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With namespace awareness, localName is filled in for subclasses that override the
            // element callbacks.
            factory.setNamespaceAware(true);
            try (InputStream stream = conn.getInputStream()) {
                factory.newSAXParser().parse(new InputSource(stream), this);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // ==========================================================
    // Implemented from DefaultHandler
    // ==========================================================
    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        this.mElementOn = true;
        this.mElementValue = new StringBuffer();
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        this.mElementOn = false;
    }

    @Override
    public void characters(char[] ch, int start, int length)  throws SAXException {
        if (this.mElementOn) {
            String temp = new String(ch, start, length);
            // A literal backslash followed by n in the XML text becomes a real newline.
            temp = temp.replace("\\n", "\n");
            this.mElementValue.append(temp);
        }
    }

    // ==========================================================
    // Getter & Setter
    // ==========================================================
    public String getElementStringValue() {
        return this.mElementValue.toString();
    }

    public boolean getElementBooleanValue() {
        String value = this.mElementValue.toString();
        // Yes, True, On and 1 count as true in any letter case; any other text, including an empty
        // one, gives false.
        if (value.equalsIgnoreCase("Yes")) return true;
        else if (value.equalsIgnoreCase("True")) return true;
        else if (value.equalsIgnoreCase("On")) return true;
        else if (value.equalsIgnoreCase("1")) return true;
        return false;
    }

    public int getElementIntValue() {
        int value = 0;
        try {
            // Text that is not a plain integer gives 0.
            value = Integer.parseInt(this.mElementValue.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public double getElementDecimalValue() {
        double value = 0.0d;
        try {
            value = Double.parseDouble(this.mElementValue.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public int getElementTimeValue() {
        int value = 0;
        int unit = 1;
        String timeString = this.mElementValue.toString();
        // Parts are read from right to left, each worth 60 times the one after it: "1:02:03" gives
        // 3 + 2 × 60 + 1 × 3600 = 3723 seconds. If one part fails to parse, the total summed so
        // far is returned, so "x:30" gives 30.
        String[] timeElements = timeString.split(":");
        try {
            if (timeElements != null && timeElements.length > 0) {
                for (int i = timeElements.length; i > 0; i--) {
                    value += (Integer.parseInt(timeElements[i - 1]) * unit);
                    unit = unit * 60;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public Date getElementDateValue() {
        return getElementDateValue(TimeZone.getDefault());
    }

    public Date getElementDateValue(TimeZone timeZone) {
        return getElementDateValue(timeZone, false, false);
    }


    public Date getElementDateValue(TimeZone timeZone, boolean isMinDate, boolean isMaxDate) {
        String strValue = this.mElementValue.toString();

        // The min and max flags replace the element text with fixed values; if both are set, the
        // max value wins because it is assigned last.
        if (isMinDate) {
            // 01-01-2018
            // 01234567890
            strValue = "01-01-2018 00:00:00";
        }

        if (isMaxDate) {
            // 31-12-2020
            // 01234567890
            strValue = "31-12-2020 00:00:00";
        }

        SimpleDateFormat simpleDateFormat;
        // Texts longer than 12 characters get the date-and-time pattern and shorter ones the
        // date-only pattern; a slash anywhere picks the slash form over the dash form.
        if (strValue.length() > 12) {
            if (strValue.contains("/")) {
                simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            } else {
                simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            }
        } else {
            if (strValue.contains("/")) {
                simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            } else {
                simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            }
        }
        Date date = null;
        try {
            simpleDateFormat.setTimeZone(timeZone);
            // Text that fits neither pattern gives null, so callers must handle a null date.
            date = simpleDateFormat.parse(strValue);
        } catch (ParseException e) {
        }

        return date;
    }
}
