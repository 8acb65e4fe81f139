// Stand-in for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon), which no registry
// serves; it hands on to the served AltBeacon library (org.altbeacon.beacon), see README.
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
