/*
 * Stand-in for the TrueTime NTP client (not served on Maven Central): the members the app calls.
 * It really asks an NTP server through commons-net. The host is the "truetime.host" system
 * property, by default this machine; the timeout is short. isInitialized() is true only after an
 * answer, and now() is the device clock corrected by the measured offset.
 */
package com.instacart.library.truetime;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

public class TrueTime {
    private static volatile Long sOffset = null;

    public static TrueTime build() {
        return new TrueTime();
    }

    public void initialize() throws IOException {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(java.time.Duration.ofMillis(1500));
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(System.getProperty("truetime.host", "localhost")));
            info.computeDetails();
            Long offset = info.getOffset();
            if (offset == null) {
                throw new IOException("NTP reply without an offset");
            }
            sOffset = offset;
        } finally {
            client.close();
        }
    }

    public static boolean isInitialized() {
        return sOffset != null;
    }

    public static Date now() {
        if (sOffset == null) {
            throw new IllegalStateException("TrueTime was not initialized");
        }
        return new Date(System.currentTimeMillis() + sOffset);
    }
}
