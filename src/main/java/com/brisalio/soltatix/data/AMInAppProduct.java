/*
 * Answers purchase-state questions for in-app products, centred on the unlock-all product named by
 * unlockAllProductID. Each check looks a product up through InAppProduct.fromID and counts a null
 * or invalid result as not owned. hasUnlockAny walks every stored Tour and reports whether any
 * tour's own product has been bought.
 */
package com.brisalio.soltatix.data;

import android.text.TextUtils;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.InAppProduct;

import org.codehaus.jackson.type.TypeReference;

public class AMInAppProduct {
	public static String unlockAllProductID = "all_tours";

	/**
	 * Reports purchasing when this product is mid-purchase, or when unlock-all is still for sale
	 * and is mid-purchase itself; unlock-all alone is judged only on its own flag.
	 */
	public static boolean isPurchasingOrPurchasingUnlockAll(InAppProduct an_product) {
		boolean si_purchasing = an_product.isPurchasing();

		if (!an_product.getProductID().equals(unlockAllProductID) && isNeedPurchaseUnlockAll()) {
			si_purchasing = InAppProduct.fromID(unlockAllProductID).isPurchasing() || an_product.isPurchasing();
		}

		return si_purchasing;
	}

	public static boolean isNeedPurchaseUnlockAll() {
		InAppProduct ao_unlockAllProduct = InAppProduct.fromID(unlockAllProductID);
		return ao_unlockAllProduct != null && ao_unlockAllProduct.isValid() && !ao_unlockAllProduct.isPurchased();
	}

	public static boolean hasUnlockAll() {
		InAppProduct ao_unlockAllProduct = InAppProduct.fromID(unlockAllProductID);
		return ao_unlockAllProduct != null && ao_unlockAllProduct.isValid() && ao_unlockAllProduct.isPurchased();
	}

	public static boolean hasUnlockAny() {
		for (Tour ao_tour : Datastore.iterate(new TypeReference<Tour>() {})) {
			String as_productID = TourData.getTourProductID(ao_tour);

			// Tours without a product id cannot count as unlocked, so they are skipped.
			if (TextUtils.isEmpty(as_productID)) {
				continue;
			}

			InAppProduct ao_product = InAppProduct.fromID(as_productID);

			if (ao_product != null && ao_product.isValid() && ao_product.isPurchased()) {
				return true;
			}
		}

		return false;
	}

}
