/*
 * Implements in-app purchases through a web payment service: product data and owned products are
 * fetched as JSON from URLs under the configured payment base. Buying or restoring opens
 * InAppBrowser on a payment page. Every server URL carries an installation token derived from a
 * saved namespace UUID and the device ID, so the server sees the same token for this install
 * across runs. Responses are parsed on a background task and delivered on the main thread, where
 * they update the inherited product state and fire status updates. Returning from the browser with
 * the shared request code triggers a fresh purchases query.
 */
package com.brisalio.soltatix.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brisalio.soltatix.S;
import com.brisalio.soltatix.activity.InAppBrowser;
import com.brisalio.soltatix.data.UUID5;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.util.BaseIAPState;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Platform;
import com.brisalio.util.Preferences;
import com.brisalio.util.Services;
import com.brisalio.util.Threading;
import com.brisalio.util.TristanLogger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class WebIAPState extends BaseIAPState {
    /**
     * Read once, when the class is first loaded; later config changes do not affect it.
     */
    private static final String URL_BASE = AutourActivityBase.getConfig().getPaymentURLBase();
    private static IPref pref = Preferences.create(IPref.class, Autour.getAndroidApplication());
    private static class Purchases {
        public List<String> products;
    }

    private static class ProductList {
        public List<InAppProduct.ProductData> products;
    }

    private interface Callback<T> {
        void onResult(T results);
    }

    private interface IPref {
        String installationNamespace();

        void setInstallationNamespace(String installationNamespace);
    }

    /**
     * If the stored namespace is missing or not a valid UUID, a random one is created and saved,
     * so later calls reuse it. The token is a name-based UUID of the device ID in that namespace,
     * so it stays the same for the same namespace and device.
     */
    public static String getInstallationToken(){
        UUID namespace;
        String namespaceStr = pref.installationNamespace();
        try{
            namespace = UUID.fromString(namespaceStr);
        }catch(Exception e){
            namespace = UUID.randomUUID();
            pref.setInstallationNamespace(namespace.toString());
        }
        UUID uuid5 = UUID5.fromUTF8(namespace, Platform.getDeviceID());
        return uuid5.toString();
    }

    /**
     * Fetches URL_BASE plus suffix in a task submitted through Threading and parses the body into
     * tClass. A failed request or an unparsable body yields null. Either way the callback is
     * called once, posted to the main looper so it runs on the UI thread.
     */
    private <T> void getAsync(final String suffix, final Class<T> tClass, final Callback<T> callback) {
        Threading.submitFor(this, new Threading.Task<WebIAPState>() {
            @Override
            public void run(WebIAPState obj) {
                Services.Response res = Services.get(URL_BASE + suffix);
                T parsed;
                if (res.isSuccess()) {
                    try {
                        parsed = Model.objectmapper.readValue(res.getBody(), tClass);
                    } catch (IOException e) {
                        TristanLogger.error(e);
                        parsed = null;
                    }
                } else {
                    parsed = null;
                }
                final T result = parsed;

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    @Override
    public void queryPrices(List<String> skus) {
        super.queryPrices(skus);
        // Owned products are refreshed along with prices, and these results count as restored.
        queryPurchases(true);

        getAsync(
                String.format(Locale.US, "/products/%d?language=%s", AutourActivityBase.getConfig().getApplicationId(), Datastore.get_language()),
                ProductList.class,
                new Callback<ProductList>() {
                    @Override
                    public void onResult(ProductList results) {
                        // A null result, from a failed fetch or parse, adds no products and fires
                        // no status update.
                        if (results != null) {
                            for (InAppProduct.ProductData pd : results.products) {
                                addQueriedProductData(pd);
                            }
                            fireStatusUpdate();
                        }
                    }
                }
        );
    }

    /**
     * fromRestore is passed on for each owned product. When this is not a restore,
     * resetPurchasingToUnpurchased runs after the products are added. Unlike queryPrices, the
     * status update fires even when the fetch failed.
     */
    private void queryPurchases(final boolean fromRestore) {
        getAsync(
                String.format(Locale.US, "/purchases/%d/%s", AutourActivityBase.getConfig().getApplicationId(), getInstallationToken()),
                Purchases.class,
                new Callback<Purchases>() {
                    @Override
                    public void onResult(Purchases results) {
                        if (results != null) {
                            for (String sku : results.products) {
                                addPurchasedProductID(sku, fromRestore);
                            }
                        }

                        if (!fromRestore)
                            resetPurchasingToUnpurchased();

                        fireStatusUpdate();
                    }
                }
        );
    }


    @Override
    public void initiatePurchase(Activity parent, InAppProduct product) {
        // Returns without opening the browser when validation fails for this product, passing the
        // unavailable-error message to the check.
        if (!validatePurchaseInitiation(product, S.IAP_UNAVAILABLE_ERROR())) return;

        Intent intent = new Intent(parent, InAppBrowser.class);
        intent.putExtra("url", String.format(Locale.US, "%s/buy/%s/%d/%s?language=%s",
                URL_BASE,
                getInstallationToken(),
                AutourActivityBase.getConfig().getApplicationId(),
                product.getProductID(),
                Datastore.get_language()
        ));
        // Purchase and restore use the same request code, so onActivityResult handles both the
        // same way.
        parent.startActivityForResult(intent, 54389);
    }

    @Override
    public void restorePurchase(Activity parent) {
        Intent intent = new Intent(parent, InAppBrowser.class);
        intent.putExtra("url", String.format(Locale.US, "%s/restore/%s?language=%s",
                URL_BASE,
                getInstallationToken(),
                Datastore.get_language()
        ));
        parent.startActivityForResult(intent, 54389);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 54389:

                break;
            default:
                return;
        }

        queryPurchases(false);
    }

    @Override
    public boolean isRestoreAvailable() {
        return true;
    }
}
