// Stand-in for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon), which no registry
// serves; it hands on to the served AltBeacon library (org.altbeacon.beacon), see README.
package com.radiusnetworks.ibeacon;

/** What binds to the beacon service; it is told once the service is connected. */
public interface IBeaconConsumer {
    void onIBeaconServiceConnect();
}
