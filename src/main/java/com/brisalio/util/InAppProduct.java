/*
 * Describes an in-app product whose status and price are stored in Datastore under per-product
 * keys and restored in the constructor. Static methods pass every billing operation to a single
 * BaseIAPState provider that all products share, and products are obtained through that provider's
 * productFromID. setStatus and saveProductData change the fields and write them back, so the
 * stored state matches the object. Delegate receives status updates and purchase results.
 */
package com.brisalio.util;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.brisalio.autour.db.Datastore;

import java.util.List;

public class InAppProduct {

	public static final int PURCHASE_ACTIVITY_REQUEST_CODE = 54389;
	
    /**
     * Shared by every product and static method; once set it is never replaced.
     */
    private static BaseIAPState stateInstance = null;
    private String productID;
    private String priceText;
    private Status status;
    private long price;

    protected static BaseIAPState getState() {
    	// The first caller that finds no provider installs a GoogleIAPState.
    	if (null == stateInstance)
    		InAppProduct.setStateProvider(new GoogleIAPState());
    	return stateInstance;
    }

	public static void setStateProvider(BaseIAPState provider) {
		// The first provider wins: later calls are ignored, including calls made after getState
		// has installed the default.
		if (null == InAppProduct.stateInstance) {
			InAppProduct.stateInstance = provider;
		}
	}

     public static boolean isRestoreAvailable() {
        return getState().isRestoreAvailable();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        getState().onActivityResult(requestCode, resultCode, data);
    }

    public static InAppProduct fromID(String productID) {
        return getState().productFromID(productID);
    }

    public static void queryPrices(List<String> productIDs) {
        getState().queryPrices(productIDs);
    }

    public static void registerDelegate(Delegate delegate) {
        getState().registerDelegate(delegate);
    }

    public static void unregisterDelegate(Delegate delegate) {
        getState().unregisterDelegate(delegate);
    }

    public String getProductID() {
        return productID;
    }

    public long getPrice() {
        return price;
    }

    public String getPriceText() {
        return priceText;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isPurchasing() {
        return status == Status.PURCHASING;
    }

    public boolean isPurchased() {
        // Also true whenever the active device's is_free_iap returns true, whatever the stored
        // status is.
        return (status == Status.PURCHASED) || Datastore.get_active_device().is_free_iap();
    }

    public boolean isValid() {
        return status != Status.INVALID;
    }

    public void initiatePurchase(Activity activity) {
        getState().initiatePurchase(activity, this);
    }

    public static void restorePurchase(Activity activity) {
        getState().restorePurchase(activity);
    }

    protected InAppProduct(String productID) {
        this.productID = productID;
        
        // Missing keys give a status of INVALID, a null priceText and a price of -1.
        status = Status.fromString(getProp("status"));
        priceText = getProp("priceText");
        String priceStr = getProp("price");
        if (priceStr != null)
            price = Util.parseInt64(priceStr);
        else
        	price = -1;
    }

    protected void setProp(String name, String value) {
        // Keys have the form "iaproduct_" + productID + "_" + name, so product "pro" keeps its
        // status under "iaproduct_pro_status".
        Datastore.put_value("iaproduct_" + productID + "_" + name, value);
    }

    protected String getProp(String name) {
        return Datastore.get_value("iaproduct_" + productID + "_" + name);
    }

    public void setStatus(Status status) {
        this.status = status;
        // Stores the enum name, which fromString matches when the constructor reads it back.
        this.setProp("status", status.toString());
    }

    protected void saveProductData(ProductData pi) {
        if (pi != null) {
            this.price = pi.price_amount_micros;
            this.priceText = pi.price;
        } else {
            this.price = -1;
            this.priceText = null;
        }
        // A null ProductData stores "-1", which the constructor parses back to -1, together with a
        // null priceText.
        this.setProp("price", "" + this.price);
        this.setProp("priceText", this.priceText);
    }

    public enum Status {
        INVALID,       // not purchased; not a valid product name (is placeholder)
        UNPURCHASED,   // valid product name; not purchased
        PURCHASING,    // purchase initiated
        PURCHASED;     // currently purchased

        /**
         * A null or unrecognised string maps to INVALID, so corrupt stored data reads as an
         * invalid product.
         */
        public static Status fromString(String str) {
            if (str != null) {
                Status[] values = values();
                for (Status status : values) {
                    if (status.toString().equals(str))
                        return status;
                }
            }
            return INVALID;
        }
    }

    public static class ProductData {
        public String productId;
        public String type;
        public String price;
        public long price_amount_micros;
        public String title;
        public String description;
    }

    public interface Delegate {
        void onIAPStatusUpdate();
        void onProductPurchased(InAppProduct product, boolean success);
        void onProductPurchaseError(InAppProduct product, Exception error);
    }

    protected interface IBillingRequest {
        void run(IInAppBillingService service);
    }
}
