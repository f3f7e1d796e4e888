/*
 * Collects a results reply into one ResultInfo as the SAX parser reports each element's end. A
 * flag set when a Split starts sends Time and Distance into the pending split, which is added to
 * the result when the Split ends. NetTime and FinishTime are recorded only outside a Split.
 */
package dk.jaldedex.raceconnect;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for a results reply: NetTime and FinishTime, and one Split (Distance in metres,
 * Time) after another. Times are read as [[h:]m:]s.
 */
public class ResultInfoXMLHandler extends BaseXMLHandler {
    private final ResultInfo mResultInfo = new ResultInfo();
    private boolean mInSplit;
    private int mSplitTime;
    private int mSplitDistance;

    public ResultInfo getResultInfo() {
        return mResultInfo;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equalsIgnoreCase("Split")) {
            // Resetting to 0 means a Split without a Time or Distance adds 0 for that field, not
            // the previous split's value.
            mInSplit = true;
            mSplitTime = 0;
            mSplitDistance = 0;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Inside a Split, Time and Distance belong to that split, and any NetTime or FinishTime
        // found there is ignored.
        if (mInSplit) {
            if (localName.equalsIgnoreCase("Time")) {
                mSplitTime = getElementTimeValue();
            } else if (localName.equalsIgnoreCase("Distance")) {
                mSplitDistance = getElementIntValue();
            } else if (localName.equalsIgnoreCase("Split")) {
                mResultInfo.addSplit(new ResultTime(mSplitTime, mSplitDistance));
                mInSplit = false;
            }
        } else if (localName.equalsIgnoreCase("NetTime")) {
            mResultInfo.setNettoTicks(getElementTimeValue());
        } else if (localName.equalsIgnoreCase("FinishTime")) {
            mResultInfo.setFinishTicks(getElementTimeValue());
        }
    }
}
