// Stand-in for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon), which no registry
// serves; it hands on to the served AltBeacon library (org.altbeacon.beacon), see README.
package com.radiusnetworks.ibeacon;

import org.altbeacon.beacon.Beacon;

/** One ranged iBeacon: proximity UUID, major, minor, and its estimated distance in metres. */
public class IBeacon {
    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final double accuracy;

    IBeacon(Beacon beacon) {
        proximityUuid = beacon.getId1().toString();
        major = beacon.getId2().toInt();
        minor = beacon.getId3().toInt();
        accuracy = beacon.getDistance();
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public double getAccuracy() {
        return accuracy;
    }
}
