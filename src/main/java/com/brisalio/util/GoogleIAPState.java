/*
 * Each public operation wraps its billing work in an IBillingRequest and passes it to request(),
 * which queues it and binds the billing service the first time. Once onServiceConnected stores the
 * service, the queue is drained, and later requests run at once while the service stays connected.
 * A purchase's result comes back through onActivityResult, where the signed purchase data must
 * verify before the product counts as bought. Price queries and restores both re-read the owned
 * purchases, so products already bought are marked without a user action.
 */
package com.brisalio.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.S;
import com.brisalio.autour.db.Model;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

/**
 * In-app products bought through Google Play's billing service (version 3): prices from
 * getSkuDetails, owned products from getPurchases, purchases through getBuyIntent. Requests wait
 * until the service is bound. A purchase counts only when its signature verifies with the
 * project's Play key (GOOGLE_PLAY_IAP_PUBLIC_KEY).
 */
public class GoogleIAPState extends BaseIAPState implements ServiceConnection {
    /**
     * The same API version goes to getSkuDetails, getBuyIntent and getPurchases; 0 is the billing
     * service's success code.
     */
    private static final int API_VERSION = 3;
    private static final int RESULT_OK = 0;

    /**
     * Requests waiting for the service, run first-in first-out; guarded by this object's lock like
     * service and bound.
     */
    private final List<InAppProduct.IBillingRequest> requests = new ArrayList<>();
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    private IInAppBillingService service;
    /**
     * True once bindService has succeeded, so requests that come while the connection is pending
     * do not bind again.
     */
    private boolean bound;

    @Override
    public void queryPrices(final List<String> productIDs) {
        super.queryPrices(productIDs);
        request(new InAppProduct.IBillingRequest() {
            @Override
            public void run(IInAppBillingService service) {
                // Owned purchases are marked first, with false because this is no restore.
                addOwnedProducts(service, false);
                Bundle query = new Bundle();
                // The copy is needed because the bundle takes an ArrayList, whatever list the
                // caller passed.
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(productIDs));
                try {
                    Bundle reply = service.getSkuDetails(API_VERSION, packageName(), "inapp", query);
                    // A failed code or a missing DETAILS_LIST leaves no prices added, but
                    // listeners are still updated below.
                    if (responseCode(reply) == RESULT_OK && reply.containsKey("DETAILS_LIST")) {
                        for (String details : reply.getStringArrayList("DETAILS_LIST")) {
                            // Each entry is one product's JSON; a parse failure ends the loop, and
                            // entries after it are not added.
                            addQueriedProductData(Model.objectmapper.readValue(details, InAppProduct.ProductData.class));
                        }
                    }
                } catch (Exception e) {
                    TristanLogger.error(e);
                }
                // Runs after success and failure alike.
                fireStatusUpdate();
            }
        });
    }

    @Override
    public void initiatePurchase(final Activity activity, final InAppProduct product) {
        // An invalid purchase returns before the service is bound.
        if (!validatePurchaseInitiation(product, S.IAP_UNAVAILABLE())) {
            return;
        }
        request(new InAppProduct.IBillingRequest() {
            @Override
            public void run(IInAppBillingService service) {
                try {
                    // The last argument is the developer payload, left null.
                    Bundle reply = service.getBuyIntent(API_VERSION, packageName(), product.getProductID(), "inapp", null);
                    if (responseCode(reply) == RESULT_OK) {
                        PendingIntent pending = reply.getParcelable("BUY_INTENT");
                        // Play's purchase screen reports back to onActivityResult under this
                        // request code, which does the status update, so this path returns early.
                        activity.startIntentSenderForResult(pending.getIntentSender(),
                                InAppProduct.PURCHASE_ACTIVITY_REQUEST_CODE, new Intent(), 0, 0, 0);
                        return;
                    }
                    reportError(product, S.IAP_UNAVAILABLE());
                } catch (Exception e) {
                    reportError(product, e);
                }
                // Both failure paths end here, turning products marked as purchasing back to
                // unpurchased.
                resetPurchasingToUnpurchased();
                fireStatusUpdate();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != InAppProduct.PURCHASE_ACTIVITY_REQUEST_CODE) {
            return;
        }
        String productID = null;
        // A cancelled result, null data or a purchase that fails verification all leave productID
        // null and take the reset branch.
        if (resultCode == Activity.RESULT_OK && data != null) {
            productID = verifiedProductID(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        }
        if (productID != null) {
            addPurchasedProductID(productID, false);
        } else {
            resetPurchasingToUnpurchased();
        }
        fireStatusUpdate();
    }

    @Override
    public boolean isRestoreAvailable() {
        // Owned purchases can always be re-read with getPurchases.
        return true;
    }

    @Override
    public void restorePurchase(Activity activity) {
        request(new InAppProduct.IBillingRequest() {
            @Override
            public void run(IInAppBillingService service) {
                // True marks the products found as restored rather than newly bought.
                addOwnedProducts(service, true);
                fireStatusUpdate();
            }
        });
    }

    /** Marks every owned product whose purchase verifies as purchased, page by page. */
    private void addOwnedProducts(IInAppBillingService service, boolean wasRestoration) {
        // A null token asks for the first page; each reply's token asks for the next, and a reply
        // without one ends the loop.
        String continuationToken = null;
        do {
            Bundle reply;
            try {
                reply = service.getPurchases(API_VERSION, packageName(), "inapp", continuationToken);
            } catch (Exception e) {
                TristanLogger.error(e);
                // A failed call or a non-OK code stops paging; products marked from earlier pages
                // stay marked.
                return;
            }
            if (responseCode(reply) != RESULT_OK) {
                return;
            }
            List<String> purchases = reply.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = reply.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The purchase and signature lists match by index; if either is missing the page adds
            // nothing, but its token is still followed.
            for (int i = 0; purchases != null && signatures != null && i < purchases.size(); i++) {
                String productID = verifiedProductID(purchases.get(i), signatures.get(i));
                if (productID != null) {
                    addPurchasedProductID(productID, wasRestoration);
                }
            }
            continuationToken = reply.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null);
    }

    /**
     * The product of a purchase whose signature verifies with the project's key, else null.
     */
    private static String verifiedProductID(String purchase, String signature) {
        String key = AutourActivityBase.getConfig().getIAPPublicKey();
        // Without the key nothing verifies, so no purchase counts.
        if (purchase == null || TextUtils.isEmpty(signature) || TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            // The key is the Base64 of an X.509-encoded RSA public key.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // The signature covers the raw purchase JSON, so it is checked before the JSON is
            // parsed.
            sig.update(purchase.getBytes());
            if (sig.verify(Base64.decode(signature))) {
                JsonNode productId = Model.objectmapper.readTree(purchase).get("productId");
                // A verified purchase without a productId field still gives null.
                return productId == null ? null : productId.getTextValue();
            }
        } catch (Exception e) {
            TristanLogger.error(e);
        }
        return null;
    }

    private static int responseCode(Bundle reply) {
        Object code = reply.get("RESPONSE_CODE");
        // A reply without RESPONSE_CODE counts as success.
        return code == null ? RESULT_OK : ((Number) code).intValue();
    }

    private static String packageName() {
        // The running app's package name identifies the caller to the billing service.
        return Autour.getAndroidApplication().getPackageName();
    }

    /** Runs the request once the billing service is bound, binding it first if needed. */
    private synchronized void request(InAppProduct.IBillingRequest request) {
        // Queued before the check, so a request made while binding is pending runs when the
        // connection arrives.
        requests.add(request);
        if (service != null) {
            // The request runs at once on the caller's thread, holding this object's lock.
            runRequests();
        } else if (!bound) {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // If bindService fails, bound stays false and the next request tries again.
            bound = Autour.getAndroidApplication().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        }
    }

    private synchronized void runRequests() {
        // Each request runs under the lock, so onServiceDisconnected cannot clear the service
        // mid-run.
        while (service != null && !requests.isEmpty()) {
            requests.remove(0).run(service);
        }
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        service = IInAppBillingService.Stub.asInterface(binder);
        // Requests queued while binding run now, in the order they came.
        runRequests();
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        service = null;
        // Resetting bound lets the next request bind again; queued requests stay queued until
        // then.
        bound = false;
    }
}
