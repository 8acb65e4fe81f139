package com.brisalio.util;

import android.app.Activity;
import android.content.Intent;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This object handles state management delegating some tasks to subclasses to implement support for
 * different IAP implementations.
 */
public abstract class BaseIAPState {
    /**
     * This starts as an empty immutable map; queryPrices must run before products can be looked up
     * or changed.
     */
    protected Map<String, InAppProduct> productID_to_product;
    protected List<InAppProduct.Delegate> delegates = new ArrayList<>();

    public BaseIAPState() {
        productID_to_product = ImmutableMap.of();
    }

    /**
     * Creates a fresh product entry for each of the given product IDs.
     */
    public void queryPrices(List<String> productIDs) {
        // Replaces the whole map, discarding any status from earlier products.
        productID_to_product = new HashMap<>(productIDs.size());
        for(String productID : productIDs) {
            InAppProduct product = new InAppProduct(productID);
            productID_to_product.put(productID, product);     //cache
        }
    }

    protected void addPurchasedProductID(String productID, boolean wasRestoration) {
        InAppProduct thisObj = productID_to_product.get(productID);
        if(thisObj != null) {
            // A product already PURCHASED is not reported again, so restorations of owned items
            // are silent.
            if (thisObj.getStatus() != InAppProduct.Status.PURCHASED) {
                //Only report products that weren't already marked purchased
                thisObj.setStatus(InAppProduct.Status.PURCHASED);
                reportPurchased(thisObj, wasRestoration);
            }
        }
    }

    /**
     * When prices arrive for a known product, an INVALID one becomes UNPURCHASED; other statuses
     * are kept.
     */
    protected void addQueriedProductData(InAppProduct.ProductData productData) {
        //product data for an ID that isn't a known product is ignored
        InAppProduct obj = productID_to_product.get(productData.productId);
        if(obj != null) {
            if(obj.getStatus() == InAppProduct.Status.INVALID) {
                obj.setStatus(InAppProduct.Status.UNPURCHASED);
            }
            obj.saveProductData(productData);
        }
    }

    /**
     * Used after an aborted purchase flow, so that those products can be bought again.
     */
    protected void resetPurchasingToUnpurchased() {
        for (InAppProduct product : productID_to_product.values()) {
            if (product.getStatus() == InAppProduct.Status.PURCHASING) {
                product.setStatus(InAppProduct.Status.UNPURCHASED);
            }
        }
    }

    /**
     * If the product is not valid, it will report an error and return false. If the product is not unpurchased,
     * it just shortcut's out. If the product is unpurchased, it sets it to purchasing fires a status update
     * and returns true.
     *
     * @return true if the caller can move forward. False if they should abort.
     */
    protected boolean validatePurchaseInitiation(InAppProduct productObj, String errorMessage) {
        if(!productObj.isValid()) {
            reportError(productObj, errorMessage);
            return false;
        } else if(productObj.getStatus() == InAppProduct.Status.UNPURCHASED) {
            productObj.setStatus(InAppProduct.Status.PURCHASING);
            fireStatusUpdate();
            return true;
        }
        // Products already PURCHASING or PURCHASED return false without reporting an error.
        return false;
    }

    /**
     * Gets a product from a String.
     *
     * @return null if this string doesn't refer to a product.
     */
    public InAppProduct productFromID(String productID) {
        return productID_to_product.get(productID);
    }

    /**
     * Registers a pointer to an implementer of the delegate if it is not
     * already there.
     *
     * You should keep a local reference to the delegate and call unregister
     * in onPause if you use it elsewhere.
     *
     * @param newDelegate - The method takes a pointer to an Delegate, not a class.
     *                    Therefore, you can't register a class, it has to be an instance or the
     *                    methods below can't be called because they would have to be static.
     */
    public synchronized void registerDelegate(InAppProduct.Delegate newDelegate) {
        // Removing first makes registration idempotent and moves the delegate to the end of the
        // call order.
        this.delegates.remove(newDelegate);
        this.delegates.add(newDelegate);
    }

    /**
     * If the current delegate is registered, unregister it. Otherwise, do nothing.
     */
    public synchronized void unregisterDelegate(InAppProduct.Delegate theDelegate){
        this.delegates.remove(theDelegate);
    }

    /**
     * Delegates are called while holding this object's lock, so a delegate that blocks on another
     * thread calling back here can deadlock.
     */
    protected synchronized void fireStatusUpdate() {
        for (InAppProduct.Delegate delegate : delegates) {
            delegate.onIAPStatusUpdate();
        }
    }

    protected void reportError(InAppProduct obj, String error) {
        reportError(obj, new Exception(error));
    }

    protected synchronized void reportError(InAppProduct product, Exception e) {
        for (InAppProduct.Delegate delegate : delegates) {
            delegate.onProductPurchaseError(product, e);
        }
    }

    /**
     * Notify the delegate that a product is purchased
     */
    protected synchronized void reportPurchased(InAppProduct product, boolean wasRestoration) {
        for (InAppProduct.Delegate delegate : delegates) {
            delegate.onProductPurchased(product, wasRestoration);
        }
    }

    public abstract void initiatePurchase(Activity activity, InAppProduct product);

    public boolean isRestoreAvailable() {
        return false;
    }

    public void restorePurchase(Activity activity) {

    }

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
