// Stand-in for Google Play's in-app billing service interface (com.android.vending.billing,
// an AIDL file that apps copied into their source; no registry serves it), see README. Billing is
// not rebuilt: the stand-in service answers unpaid (nothing owned, no prices, no buy intent).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** The service side; asInterface gives the local service, or the unpaid stand-in for any other binder. */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        private static final int RESULT_OK = 0;
        private static final int RESULT_BILLING_UNAVAILABLE = 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            // The AIDL-generated class wraps any other binder in a proxy that calls the remote
            // service. This one instead returns a local object that never uses the binder.
            // Purchases and SKU details come back OK but empty, and a buy intent gets billing
            // unavailable with no intent.
            return new Stub() {
                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    Bundle reply = new Bundle();
                    reply.putInt("RESPONSE_CODE", RESULT_OK);
                    reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                    reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                    return reply;
                }

                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                    Bundle reply = new Bundle();
                    reply.putInt("RESPONSE_CODE", RESULT_OK);
                    reply.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                    return reply;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                    Bundle reply = new Bundle();
                    reply.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                    return reply;
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
