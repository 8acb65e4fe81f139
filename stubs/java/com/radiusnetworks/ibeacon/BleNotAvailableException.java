// Stand-in for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon), which no registry
// serves; it hands on to the served AltBeacon library (org.altbeacon.beacon), see README.
package com.radiusnetworks.ibeacon;

/** Bluetooth LE is missing on this device. */
public class BleNotAvailableException extends RuntimeException {
    public BleNotAvailableException(String message) {
        super(message);
    }
}
