package com.brisalio.autour;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.Parcel;
import com.brisalio.network.DownloadSet;
import com.brisalio.threading.BackgroundTask;
import com.brisalio.threading.ICancellableTask;
import com.brisalio.util.Base64;
import com.brisalio.util.Platform;
import com.brisalio.util.TagParser;
import com.brisalio.util.TristanLogger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * The purpose of this class is to facilitate communication with Google Play
 * for the purpose of processing in-app-purchases.
**/

public class AutourIAP implements ServiceConnection, ICancellableTask.ICompletionListener, DownloadSet.IOnDownloadProgressListener,
        DownloadSet.IOnDownloadCompleteListener {
	
	private static final TagParser tagParser = new TagParser();
	
	private DataSource datasource;
	private List<Delegate> delegates;
	private Map<String, State> tag_to_state;
	private List<IBillingRequest> requests;
	private IInAppBillingService billingService;
	private String tag_downloading;
	private boolean billingServiceBound;

	public AutourIAP(DataSource datasource) {
		super();
		
		this.datasource = datasource;
		this.delegates = new ArrayList<>();
		this.tag_to_state = new HashMap<>();
		this.requests = new ArrayList<>();
		this.billingService = null;
		this.tag_downloading = null;
		this.billingServiceBound = false;
	}
	
	/**
	 * Description of whether we think we're available or not.
	**/
	public enum Status {
		UNAVAILABLE,
		UNPURCHASED,
		PURCHASING,
		DOWNLOADING,
		DOWNLOADABLE,
		PURCHASED,
	}
	
	/**
	 * Interface for receiving in-app-purchase events.
	**/
	public interface Delegate {
		/**
		 * This event occurs when the download queue gains a producat
		 * or is depleated or otherwise changes. The number of parcels that are
		 * downloadable or in the queue may have changed.
		 */
		void onIAPStatusUpdate();
		/**
		 * A product has been downloaded completely.
		 * 
		 * @param tag the tag for the product that was downloaded.
		 */
	    void onDownloadComplete(String tag);
	    /**
		 * Progress on the current queued download changed.
		 * 
		 * @param tag the tag for the product that is downloading.
		 * @param percentdone current percent complete for the download [0, 100]
		 */
	    void onDownloadProgress(String tag, int percentdone);
	    /**
		 * An error occured with either the purchase or the download.
		 * 
		 * @param tag the tag that had the error.
		 * @param error the error that occured.
		 */
	    void onDownloadError(String tag, Exception error);
	}

	/**
	 * Used by the IAP manager to request that purchases be addeded to the download
	 * queue. These calls act as events to request or allow parceles to
	 * be downloaded. The core requires the information described in this interface
	 * to manage downloads.
	**/
	public interface DataSource {
		DownloadSet getDownloadSetForIAPTag(String tag);
	}
	
	private static String keyForPrice(String sku) {
		return "iap_price_" + sku;
	}

	/** 
	 * Called to retrive available products from Google Play.
	 * It combines local storage information with Google Play data.
	 */
	public void queryPrices() {
		final Device device = Datastore.get_active_device();
		
		// Rebuilt from scratch, so products whose parcel has lost its product id disappear.
		tag_to_state.clear();
		final ArrayList<String> skus = new ArrayList<String>();
		
		for (Parcel parcel : Datastore.iterate(new TypeReference<Parcel>() {})) {
			if (TextUtils.isEmpty(parcel.google_play_product_id)) {
				continue;
			}
			
			State state = new State();
			String sku = state.sku = parcel.google_play_product_id;
			state.tags = parcel.tags;
			state.price = Datastore.get_value(keyForPrice(sku));
			
			// Maps the locally stored tag state to a display status. A tag already PURCHASED
			// locally still needs its content, so it becomes DOWNLOADABLE. Any other tag state
			// leaves status null.
			switch (Datastore.get_tag_state(parcel.product_tag)) {
			case PURCHASED:
				state.status = Status.DOWNLOADABLE;
				break;
			case FULLY_DOWNLOADED:
				state.status = Status.PURCHASED;
				break;
			case DISABLED:
				// With the free IAP device flag, every disabled product can be downloaded without
				// buying it.
				if (device != null && device.is_free_iap()) {
					state.status = Status.DOWNLOADABLE;
					break;
				}
				// With no cached price the product stays UNAVAILABLE until getSkuDetails supplies
				// one.
				state.status = state.price == null ? Status.UNAVAILABLE : Status.UNPURCHASED;
				break;
			default:
				break;
			}
			
			tag_to_state.put(parcel.product_tag, state);
			skus.add(parcel.google_play_product_id);
		}
		
		// Reports the status from local data at once, before the asynchronous billing query
		// refines it.
		fireStatusUpdate();
		
		request(new IBillingRequest() {
			@Override
			public ICancellableTask run(IInAppBillingService service) {
				String continuationToken = null;
				
				do {
					Bundle reply;
					
					try {
						reply = service.getPurchases(3, Autour.getAndroidApplication().getPackageName(), "inapp", continuationToken);
					} catch (Exception e) {
						TristanLogger.error(e);
						break;
					}
					
					int response = getResponseCodeFromBundle(reply);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						break;
					}
					
					List<String> items = reply.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					List<String> signatures = reply.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					
					for (int i = 0; i < items.size(); i++) {
						// Items and signatures are paired by index, so both lists must have the
						// same length and order.
						PurchaseResult result = verifyPurchase(response, items.get(i), signatures.get(i));
						
						if (result.success) {
							Status status = result.state.status;
							// Only moves a not-yet-owned product forward. A product already
							// DOWNLOADABLE, DOWNLOADING or PURCHASED keeps its status.
							if (status == Status.UNAVAILABLE || status == Status.UNPURCHASED) {
								result.state.status = Status.DOWNLOADABLE;
							}
						}
					}
					
					// Google Play returns owned items in pages. A null token means the last page
					// has been read.
					continuationToken = reply.getString("INAPP_CONTINUATION_TOKEN");
				} while (continuationToken != null);

				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", skus);
				
				try {
					Bundle reply = service.getSkuDetails(3, Autour.getAndroidApplication().getPackageName(), "inapp", query);
					// A reply without RESPONSE_CODE counts as OK, so the presence of DETAILS_LIST
					// is checked as well.
					if (reply.containsKey("DETAILS_LIST") && getResponseCodeFromBundle(reply) == BILLING_RESPONSE_RESULT_OK) {
						for (String item : reply.getStringArrayList("DETAILS_LIST")) {
							ProductData product = Model.objectmapper.readValue(item, ProductData.class);

							String tag = tagForSku(product.productId);
							if (tag != null) {
								State state = tag_to_state.get(tag);
								if (state != null) {
									state.price = product.price;
									// A price from Google Play makes an UNAVAILABLE product
									// purchasable. It is also cached so the next queryPrices can
									// show it before the service replies.
									if (state.status == Status.UNAVAILABLE) {
										state.status = Status.UNPURCHASED;
									}
									Datastore.put_value(keyForPrice(product.productId), product.price);
								}
							}
						}
					}
				} catch (Exception e) {
					TristanLogger.error(e);
				}

				fireStatusUpdate();
				
				return null;
			}
		});
	}
	
	/**
	 * Set the specified delegate to be notified of in-app-purchase and download
	 * status events.
	 */
	public synchronized void registerDelegate(Delegate delegate) {
		// Removing first keeps each delegate in the list only once and moves it to the end.
		delegates.remove(delegate);
		delegates.add(delegate);
	}
	
	/**
	 * Remove the specified delegate.
	 */
	public synchronized void unregisterDelegate(Delegate delegate) {
		delegates.remove(delegate);
	}
	
	/** 
	 * Called to request downloads be cancelled.
	 */
	public void cancelDownloads() {
		if (tag_downloading != null) {
			// Assumes tag_downloading always names a tracked product that has a download set.
			State state = tag_to_state.get(tag_downloading);
			state.downloadset.cancelDownloads();
			state.downloadset = null;
		}
		
		clearDownloadQueue();
	}

	/**
	 * This method is called to real-time get the downloaded status from
	 * the cache for a given product, and then update local downloaded status to match the result.
	 * 
	 * @param tag The product's tag
	 */
	public void updateDownloadedStatusForTag(String tag) {
		final State state = tag_to_state.get(tag);
		// Dropping the cached set makes ensureDownloadSet fetch a new set, so the download state
		// read here is current.
		state.downloadset = null;
		
		boolean downloaded = ensureDownloadSet(state).getDownloadState() == DownloadSet.Status.COMPLETE;		
		state.status = (downloaded) ? Status.PURCHASED : Status.DOWNLOADABLE;
		Datastore.set_tag_state(tag, downloaded ? Datastore.TagState.FULLY_DOWNLOADED : Datastore.TagState.PURCHASED);
	}

	/**
	 * This method is called to real-time get the downloaded status from
	 * the cache for each product and then update local downloaded statuses to match the result.
	 */
	public void updateDownloadedStatusForTags()	{
		for (String tag : tag_to_state.keySet()) {
			updateDownloadedStatusForTag(tag);
		}
	}
	
	/**
	 * Get the current purchase status for the product associated with the specified
	 * product tag.
	 */
	public Status statusForTag(String tag) {
		State state = tag_to_state.get(tag);
		if (state != null) {
			return state.status;
		}
		return Status.UNAVAILABLE;
	}
	
	/**
	 * Get the current locally stored price for the product associated with the
	 * given tag. This will perhaps be a string with a dollar-sign.
	 */
	public String priceForTag(String tag) {
		State state = tag_to_state.get(tag);
		if (state != null) {
			if (state.status == Status.DOWNLOADABLE) {
				return S.IAP_BUTTON_DOWNLOAD();
			}
			
			// Products tagged "free" show a free label instead of a price.
			if (tagParser.boolValueForTag(state.tags, "free")) {
				return S.IAP_PRICE_FREE();
			}

			if (state.price != null) {
				return state.price;
			}
		}

		return S.IAP_BUTTON_UNAVAILABLE();
	}
	
	/**
	 * Get the current download percent complete for the download for the given
	 * product tag. Returns a percent from 0 to 100.
	 */
	public int progressForTag(String tag) {
		State state = tag_to_state.get(tag);
		DownloadSet downloadset = (state == null) ? null : state.downloadset;
		if (downloadset != null) {
			// The ratio is taken as 0 to 1. For example, 0.456 becomes 45, because the cast
			// truncates.
			return (int)(downloadset.getDownloadRatio() * 100);
		}
		return 0;
	}

	// Internal classes to speak to Google IAB service.

	protected interface IBillingRequest {
		ICancellableTask run(IInAppBillingService service);
	}

	public static final int BILLING_RESPONSE_RESULT_OK = 0; // Success
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1; // User pressed back or canceled a dialog
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; // Billing API version is not supported for the type requested
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; // Requested product is not available for purchase
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; // Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6; // Fatal error during the API action
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // Failure to purchase since item is already owned
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8; // Failure to consume since item is not owned

	
	private static int getResponseCodeFromBundle(Bundle bundle) {
	    // A missing RESPONSE_CODE is treated as success. The code may arrive as an Integer or a
	    // Long, and any other type counts as a general error.
	    Object result = bundle.get("RESPONSE_CODE");
	    if (result == null) {
	        return BILLING_RESPONSE_RESULT_OK;
	    } else if (result instanceof Integer) {
	    	return (Integer) result;
	    } else if (result instanceof Long) {
	    	return (int) ((Long) result).longValue();
	    } else {
	    	return BILLING_RESPONSE_RESULT_ERROR;
	    }
	}
	
	protected static class ProductData {
		public String type;
		public String description;
		public String title;
		public String price;
		public String productId;
	}
	
	protected static class PurchaseData {
		public String orderId;
		public String packageName;
		public String productId;
		public long purchaseTime;
		public int purchaseState;
		public String developerPayload;
		public String purchaseToken;
	}
	
	protected static class PurchaseResult {
		public final boolean success;
		public final String tag;
		public final State state;
		
		public PurchaseResult(boolean success, String tag, State state) {
			super();
			this.success = success;
			this.tag = tag;
			this.state = state;
		}
	}
	
	private void reportError(String tag, String error) {
		reportError(tag, new Exception(error));
	}
	
	protected void reportError(String tag, Exception e) {
		for (Delegate delegate : delegates) {
			delegate.onDownloadError(tag, e);
		}
	}
	
	protected void fireStatusUpdate() {
		for (Delegate delegate : delegates) {
			delegate.onIAPStatusUpdate();
		}
	}
	
	protected void startPurchase(final Activity activity, final String tag, final State state) {
		request(new IBillingRequest() {
			@Override
			public ICancellableTask run(IInAppBillingService service) {
				try {
					Bundle buyIntentBundle = service.getBuyIntent(3, activity.getPackageName(), state.sku, "inapp", null);
					Log.i("iab", "startPurchase: " + buyIntentBundle.keySet() + " " + getResponseCodeFromBundle(buyIntentBundle));
					
					if (getResponseCodeFromBundle(buyIntentBundle) == BILLING_RESPONSE_RESULT_OK) {
						PendingIntent pending = buyIntentBundle.getParcelable("BUY_INTENT");
						activity.startIntentSenderForResult(pending.getIntentSender(), PURCHASE_ACTIVITY_REQUEST_CODE, new Intent(), 0, 0, 0);
					} else {
						state.status = Status.UNPURCHASED;
						reportError(tag, S.IAP_UNAVAILABLE());
					}
				} catch (Exception e) {
					state.status = Status.UNPURCHASED;
					TristanLogger.error(e);
					reportError(tag, e);
				}
				
				fireStatusUpdate();
				
				return null;
			}
		});
	}
	
	private boolean checkDownloadSpace(State state) {
		DownloadSet downloadset = ensureDownloadSet(state);
		
		long freeSpace = Platform.getFreeDiskSpace();
		long downloadSize = downloadset.getDownloadSize();
		// Needs strictly more free space than the download size. Equal space is refused.
		if (freeSpace <= downloadSize) {
			String message = LoaderMediator.formatDownloadSize(S.IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE(), downloadset.getDownloadSize());
			reportError(tagForSku(state.sku), message);
			return false;
		}
		
		return true;
	}
	
	public static final int PURCHASE_ACTIVITY_REQUEST_CODE = 543896;
	
	protected String tagForSku(String sku) {
		if (sku != null) {
			for (Map.Entry<String, State> entry : tag_to_state.entrySet()) {
				if (sku.equals(entry.getValue().sku)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds the set once and subscribes this object for progress and completion. Later calls
	 * reuse the cached set until it is reset to null.
	 */
	protected DownloadSet ensureDownloadSet(State state) {
		DownloadSet set = state.downloadset;
		if (set == null) {
			set = datasource.getDownloadSetForIAPTag(tagForSku(state.sku));
			set.addOnDownloadProgressListener(this);
			set.addOnDownloadCompleteListener(this);
			state.downloadset = set;
		}
		return set;
	}

	private boolean verifySignature(String key, String signed, String signature) {
		if (signed == null || TextUtils.isEmpty(signature)) {
			return false;
		}
		
        if (TextUtils.isEmpty(key)) {
            return false;
        }

        try {
            byte[] decodedKey = Base64.decode(key);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));

            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signed.getBytes());
            // The signature covers the exact purchase JSON text, so the data must not be
            // re-serialized before this check.
            if (!sig.verify(Base64.decode(signature))) {
                return false;
            }
            return true;
        } catch (Exception e) {
        	TristanLogger.error(e);
        }

		return false;
	}
	
	private static class State {
		public String sku; // the google play product id
		public String tags; // the parcel tags
		public String price; // the price
		public Status status; // the status of the parcel
		public DownloadSet downloadset; // null until we know we're downloading or downloadable
	}
	
	public void initiatePurchase(Activity activity, String tag)	{
		final State state = tag_to_state.get(tag);

		// A product with no state, an UNAVAILABLE product, or an UNPURCHASED product with no SKU
		// cannot be bought.
		if (state == null || (state.status == Status.UNPURCHASED && state.sku == null) || state.status == Status.UNAVAILABLE) {
			reportError(tag, S.IAP_UNAVAILABLE());
			return;
		}
		
		// Requests while PURCHASING, DOWNLOADING or PURCHASED are ignored, so repeated taps do
		// nothing.
		if (state.status != Status.DOWNLOADABLE && state.status != Status.UNPURCHASED) {
			return;
		}

		boolean free = tagParser.boolValueForTag(state.tags, "free");
		if (state.status == Status.UNPURCHASED) {
			// Free products skip Google Play and are recorded as purchased straight away.
			if (free) {
				Datastore.set_tag_state(tag, Datastore.TagState.PURCHASED);
				state.status = Status.DOWNLOADING;
			} else {
				state.status = Status.PURCHASING;
			}
		} else {
			state.status = Status.DOWNLOADING;
		}
		
		final Activity activity_final = activity;
		final String tag_final = tag;
		fireStatusUpdate();
		
		// The download set is built off the UI thread. The space check and the purchase or
		// download start then run back on the handler's thread.
		new BackgroundTask<State, Exception>(new Handler(), BackgroundTask.threadpool, state) {
			@Override
			public Exception doInBackground(State param) {
				try	{
					if (param.downloadset == null)	{
						ensureDownloadSet(state);
					}
				} catch (Exception e) {
					return e;
				}
				return null;
			}

			@Override
			public void doInForeground(Exception result)	{
				if (result == null) {
					if (checkDownloadSpace(state)) {
						if (state.status == Status.PURCHASING)	{
							startPurchase(activity_final, tag_final, state);
						} else {
							startNextDownload();
						}
					}
					return;
				} else {
					reportError(tag_final, result);
				}
			}
		}.start();
	}
	
	public void onActivityResult(int code, int resultCode, Intent data) {
		if (code != PURCHASE_ACTIVITY_REQUEST_CODE) {
			return;
		}
		
		boolean success = false;
		
		if (data != null) {
			int response = getResponseCodeFromBundle(data.getExtras());
			Log.i("iab", "onActivityResult: " + data.getExtras().keySet() + " " + response);
			// ITEM_ALREADY_OWNED is accepted along with OK, so an item that was bought earlier
			// still gets downloaded.
			if (resultCode == Activity.RESULT_OK && 
					(response == BILLING_RESPONSE_RESULT_OK || response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)) {
				String data_purchase = data.getStringExtra("INAPP_PURCHASE_DATA");
				Log.i("iab", "onActivityResult data: " + data_purchase);
				String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				
				PurchaseResult result = verifyPurchase(response, data_purchase, signature);
				success = result.success;
				
				if (success) {
					Datastore.set_tag_state(result.tag, Datastore.TagState.PURCHASED);
					ensureDownloadSet(result.state);
					result.state.status = Status.DOWNLOADING;
					startNextDownload();
				}
			}
		}
		
		// Any failure or cancellation resets every PURCHASING product. The result does not say
		// which product it was for.
		if (!success) {
			for (State state : tag_to_state.values()) {
				if (state.status == Status.PURCHASING) {
					state.status = Status.UNPURCHASED;
				}
			}
		}
		
		fireStatusUpdate();
	}
	
	protected PurchaseResult verifyPurchase(int response, final String data_purchase, final String signature) {
		PurchaseData purchase;
		
		try {
			purchase = Model.objectmapper.readValue(data_purchase, PurchaseData.class);
		} catch (Exception e) {
			TristanLogger.error(e);
			purchase = null;
		}
		
		String tag = (purchase == null) ? null : tagForSku(purchase.productId);
		State state = (tag == null) ? null : tag_to_state.get(tag);
		
		// Fails when the purchase JSON did not parse, its productId matches no known parcel, its
		// purchaseState differs from the response code, or the RSA signature over the raw JSON
		// text does not verify. Only a result with success true has both tag and state non-null.
		if (state == null || purchase.purchaseState != response || !verifySignature(AutourActivityBase.getConfig().getIAPPublicKey(), data_purchase, signature)) {
			return new PurchaseResult(false, tag, state);
		}
		
		return new PurchaseResult(true, tag, state);
	}

	/**
	 * Requests queue up until the service connects. Binding happens once and stays bound while
	 * requests remain.
	 */
	protected synchronized void request(IBillingRequest request)	{
		requests.add(request);
		
		if (!billingServiceBound) {
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			billingServiceBound = Autour.getAndroidApplication().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Requests run in order on the connected service. A request that returns a task holds the
	 * queue until that task completes. When the queue is empty the service is unbound.
	 */
	protected synchronized void runNextBillingRequest() {
		// Nothing can run until the billing service is connected.
		boolean done = (billingService == null);
		
		while (!done)	{
			if (requests.size() > 0) {
				IBillingRequest request = requests.remove(0);
				ICancellableTask task = request.run(billingService);
				if (task != null) {
					task.addCompletionListener(this);
					task.start();
					done = true;
				}
			} else {
				// The next request rebinds the service through request().
				Autour.getAndroidApplication().unbindService(this);
				billingServiceBound = false;
				billingService = null;
				done = true;
			}
		}
	}

	@Override
	public synchronized void onServiceConnected(ComponentName component, IBinder binder) {
		billingService = IInAppBillingService.Stub.asInterface(binder);
		runNextBillingRequest();
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName component) {
		billingService = null;
	}
	
	@Override
	public void onTaskComplete(ICancellableTask task) {
		runNextBillingRequest();
	}
	
	protected void startNextDownload() {
		// Only one product downloads at a time. tag_downloading marks the active one, and null
		// means the queue is idle.
		if (tag_downloading != null) {
			return;
		}
		
		for (Map.Entry<String, State> entry : tag_to_state.entrySet()) {
			String tag = entry.getKey();
			State state = entry.getValue();
			
			if (state.status == Status.DOWNLOADING) {
				// Too little disk space stops the whole queue, not just this product.
				if (!checkDownloadSpace(state)) {
					clearDownloadQueue();
					return;
				}
				
				tag_downloading = tag;
				
				DownloadSet downloadset = ensureDownloadSet(state);
				DownloadSet.Status downloadstatus = downloadset.getDownloadState();
				
				if (!downloadstatus.isFinished()) {
					downloadset.queueDownloads();
					return;
				}

				// A set that has already finished is completed at once. Its listeners would not
				// fire again.
				onDownloadComplete(downloadstatus == DownloadSet.Status.FAILURE);
				return;
			}
		}
	}

	protected void clearDownloadQueue()	{
		for (Map.Entry<String, State> parcelEntry : tag_to_state.entrySet())	{
			State state = parcelEntry.getValue();
			if (state.status == Status.DOWNLOADING) {
				state.status = Status.DOWNLOADABLE;
			}
		}
		
		tag_downloading = null;
		fireStatusUpdate();
	}

	@Override
	public void onDownloadComplete(boolean failed)	{
		if (tag_downloading != null)	{
			State state = tag_to_state.get(tag_downloading);
			
			state.downloadset = null;
			// The datasource's own set for the tag is checked too, so a failure is caught even
			// when the completion signal said success.
			failed = failed || datasource.getDownloadSetForIAPTag(tag_downloading).getDownloadState() == DownloadSet.Status.FAILURE;
			if (failed) {
				reportError(tag_downloading, S.IAP_DOWNLOAD_RETRY());
				state.status = Status.DOWNLOADABLE;
				// One failed download clears the whole queue and reverts all queued products to
				// DOWNLOADABLE.
				clearDownloadQueue();
				return;
			}

			Datastore.set_tag_state(tag_downloading, Datastore.TagState.FULLY_DOWNLOADED);
			state.status = Status.PURCHASED;
			
			for (Delegate delegate : delegates)	{
				delegate.onDownloadComplete(tag_downloading);
				delegate.onIAPStatusUpdate();
			}

			// Cleared before startNextDownload so that the next DOWNLOADING product can begin.
			tag_downloading = null;
		}

		startNextDownload();
	}

	/**
	 * @see com.brisalio.network.DownloadSet.IOnDownloadProgressListener#onDownloadProgress(long, long)
	 */
	@Override
	public void onDownloadProgress(long bytesReceived, long bytesTotal) {
		for (Delegate delegate : delegates)	{
			// Progress is always reported against the single active download.
			delegate.onDownloadProgress(tag_downloading, progressForTag(tag_downloading));
		}
	}
}
