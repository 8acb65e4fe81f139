// Stand-in for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon), which no registry
// serves; it hands on to the served AltBeacon library (org.altbeacon.beacon), see README.
package com.radiusnetworks.ibeacon;

import org.altbeacon.beacon.Identifier;

/** A set of iBeacons by UUID, major and minor; a null part matches any. */
public class Region {
    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    String getUniqueId() {
        return uniqueId;
    }

    org.altbeacon.beacon.Region toAltBeacon() {
        return new org.altbeacon.beacon.Region(uniqueId,
                proximityUuid == null ? null : Identifier.parse(proximityUuid),
                major == null ? null : Identifier.fromInt(major),
                minor == null ? null : Identifier.fromInt(minor));
    }
}
