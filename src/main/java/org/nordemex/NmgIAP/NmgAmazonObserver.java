/*
 * Bridges the Amazon in-app purchasing SDK to the NmgIAP layer: it registers itself as the SDK's
 * observer, asks for the user id, item data, purchase updates and purchases, and turns each SDK
 * callback into NmgIAP events. Every callback posts an AsyncTask to the main thread, and that task
 * updates the shared Inventory and product list under locks on those objects. A static counter
 * tracks work in flight so NmgIAP hears when the first operation starts and when the last one
 * ends. Purchase-update paging is resumed per user from an offset kept in SharedPreferences.
 */
package org.nordemex.NmgIAP;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.GetUserIdResponse.GetUserIdRequestStatus;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.ItemDataResponse.ItemDataRequestStatus;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.ResponseReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.nordemex.NmgIAP.Common.Inventory;
import org.nordemex.NmgIAP.Common.Purchase;
import org.nordemex.NmgIAP.Common.SkuDetails;
import org.nordemex.NmgSystem.NmgDebug;

/**
 * Instances hold the host activity for package-manager and SharedPreferences access. Product list
 * and inventory are shared between the caller's thread and the AsyncTask threads.
 */
public class NmgAmazonObserver extends BasePurchasingObserver implements NmgIAP.NmgPurchaseObserver
{
	private static final String TAG = "NmgAmazonObserver";	
    /**
     * SharedPreferences key under which the last purchase-updates offset is stored, in a
     * preferences file named after the current user id.
     */
    private static final String OFFSET = "offset";

	private Activity 		m_hostActivity = null;
	private ArrayList<String>	m_productList = null;

	/**
	 * Set only by onSdkAvailable. While false, RequestPurchase refuses and RestorePurchases sends
	 * no server requests.
	 */
	private boolean			m_billingServiceAvailable = false;
	private boolean			m_billingServiceIsSandbox = false;

	private Inventory 		m_purchaseInventory = null;
	/**
	 * Only one pending SKU is tracked. A second RequestPurchase before the response arrives
	 * replaces it, and PurchaseAsyncTask clears it after any response.
	 */
	private String          m_currentPendingPurchaseSku = "";

	/**
	 * Written and read through the synchronized accessors below, because the AsyncTask background
	 * threads and the main thread both touch it.
	 */
	private String          m_currentUser;
	/**
	 * Static, so it is shared by all observer instances.
	 */
	private static int		s_numConcurrentAsyncRequests = 0;

	/**
	 * Maps each purchase request id to itself. It is read only to log the request id when a
	 * purchase is refused, cancelled or invalid.
	 */
	public Map<String, String> m_requestIds;

	/**
	 * Enables the ResponseReceiver component so SDK broadcasts reach the app. It then registers as
	 * observer, after the fields are ready, because callbacks may follow.
	 */
	public NmgAmazonObserver(final Activity activity)
	{
		super(activity);
		m_hostActivity = activity;

		// Enable the injected observer receiver component on the host activity.
		ComponentName componentName = new ComponentName(m_hostActivity, ResponseReceiver.class);
		PackageManager packageManager = m_hostActivity.getPackageManager();
		packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		// Holds one unit of the async counter from construction until onSdkAvailable's finally
		// block releases it, so NmgIAP sees the operation as busy until the SDK reports in.
		UpdateNumConcurrentAsyncRequests(+1, "onSdkAvailable pending");
		m_productList = new ArrayList<String>();
		m_purchaseInventory = new Inventory();
		m_billingServiceAvailable = false;
		m_requestIds = new HashMap<String, String>();

		// Register this observer with the purchasing manager
		PurchasingManager.registerObserver(this);
	}

    @Override
    public void Dispose()
    {
		// Disable the injected observer receiver component on the host activity.
		ComponentName componentName = new ComponentName(m_hostActivity, ResponseReceiver.class);
		PackageManager packageManager = m_hostActivity.getPackageManager();
		packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
    
    @Override
    public void onActivityResume()
    {
    	// Starts the chain user id, then purchase updates from the stored offset, so entitlements
    	// are refreshed on each resume.
    	NmgDebug.v(TAG, "Refreshing user id.");
    	PurchasingManager.initiateGetUserIdRequest();
    }
    
    /**
     * Adjusts the shared count of outstanding operations. Start is reported only on the step from
     * zero to above zero. Finish is reported whenever the count ends at zero. Example: 0 plus 1
     * gives 1 and fires start; a second plus 1 gives 2 and fires nothing; two minus 1 steps give 0
     * and fire finish once.
     */
    private static void UpdateNumConcurrentAsyncRequests(int num, String reason)
    {
    	int numPrevious = s_numConcurrentAsyncRequests;
    	s_numConcurrentAsyncRequests += num;

    	if(numPrevious == 0 && s_numConcurrentAsyncRequests > 0)
    	{
    		NmgIAP.OnStartAsyncOperation();
    	}
    	
    	NmgDebug.v(TAG, "Async Requests: " + numPrevious + " to " + s_numConcurrentAsyncRequests + ". Reason: " + reason);
    	
    	if(s_numConcurrentAsyncRequests == 0)
    	{
    		NmgIAP.OnFinishAsyncOperation();
    	}
    }
    
	/**
	 * Expects JSON shaped like
	 * {"Products":{"Consumable":["a"],"Non-Consumable":["b"],"Subscription":[]}}, which yields the
	 * list [a, b]. All three arrays are required. If one is missing, a JSONException is logged,
	 * the old list stays, and no restore runs.
	 */
	public void SetProductListDictionary(String productInfo)
	{
		ArrayList<String> productIdentifiers = new ArrayList<String>();
		
		try {
			JSONObject jsonObject = new JSONObject(productInfo);
			jsonObject = jsonObject.getJSONObject("Products");
			for(String productCategory : new String[] { 
						"Consumable", 
						"Non-Consumable",
						"Subscription"
					})
			{
				JSONArray productArray = jsonObject.getJSONArray(productCategory);
				for(int i = 0; i < productArray.length(); ++i)
				{
					String productIdentifier = productArray.getString(i);
					NmgDebug.v(TAG, "Product: " + productIdentifier + " (" + productCategory + ")");
					productIdentifiers.add(productIdentifier);
				}
			}
			
			// Swaps in the freshly built list as a whole, so readers never see a half-filled list.
			synchronized (m_productList) {
				m_productList = productIdentifiers;
			}

			// Re-runs restore so item data is fetched for the new product ids.
			RestorePurchases();
		}
		catch (JSONException e) {
			NmgDebug.e(TAG, "Failed to retrieve product ids", e);
		}
	}

	/**
	 * Does two things. In sandbox mode it writes a tester catalogue file. If the service is
	 * available it requests the user id, which leads to purchase updates, and item data for every
	 * known product. Any exception is logged and swallowed.
	 */
	public void RestorePurchases()
	{
		try {
			// 1. In sandbox mode, write the available in-app products to amazon.sdktester.json
			// for use by the Amazon SDK Tester tool.
			if(m_billingServiceIsSandbox)
			{
				StringBuilder builder = new StringBuilder();
				builder.append("{");
				// Three fixed test entries always open the catalogue, so each product entry that
				// follows begins with a comma.
				builder.append("\"amazon.test.consumable\" : { \"itemType\": \"CONSUMABLE\", \"price\": \"0.99\", \"title\": \"Test Consumable\", \"description\": \"Test Consumable\" },");
				builder.append("\"amazon.test.nonconsumable\" : { \"itemType\": \"ENTITLED\", \"price\": \"0.99\", \"title\": \"Test Non-Consumable\", \"description\": \"Test Non-Consumable\" },");
				builder.append("\"amazon.test.subscription\" : { \"itemType\": \"SUBSCRIPTION\", \"price\": \"0.99\", \"title\": \"Test Subscription\", \"description\": \"Test Subscription\" }");

				for (String productId : m_productList)
				{
					// Each product gets a fixed 0.99 price and its id as title and description. It
					// is CONSUMABLE when NmgIAP says so and ENTITLED otherwise, so subscription
					// products are listed as ENTITLED here.
					String productType = "ENTITLED";
					if (NmgIAP.IsProductConsumable(productId))
					{
						productType = "CONSUMABLE";
					}
					
					builder.append(", ");
					builder.append(String.format("\"%s\": { \"itemType\": \"%s\", \"price\": \"%.2f\", \"title\": \"%s\", \"description\": \"%s\" }",
							productId,
							productType.toUpperCase(),
							0.99f,
							productId,
							productId));
				}
				builder.append("}");

				try {
					// Written to the root of external storage and overwritten on each call. A
					// write failure is logged as a warning and does not stop the server restore
					// below.
					File root = Environment.getExternalStorageDirectory();
					File file = new File(root.getAbsolutePath(), "amazon.sdktester.json");
					if (!file.exists()) {
						file.createNewFile();
					}

					FileOutputStream out = new FileOutputStream(file);
					out.write(builder.toString().getBytes());
					out.flush();
					out.close();
				}
				catch (Exception e) {
					NmgDebug.w(TAG, "Failed exporting 'amazon.sdktester.json' dictionary", e);
				}
			}

			// 2. Restore purchases from Amazon server.
			if(m_billingServiceAvailable)
			{
				PurchasingManager.initiateGetUserIdRequest();

				synchronized (m_productList)
				{
					// An empty list sends no item-data request, so prices stay unknown until
					// SetProductListDictionary supplies ids.
					if (m_productList.size() > 0)
					{
						Set<String> productIds = new HashSet<String>(m_productList);
						PurchasingManager.initiateItemDataRequest(productIds);
					}
				}
			}
		}
		catch (Exception e) {
			NmgDebug.e(TAG, "RestorePurchases processing failed.", e);
		}
	}

	/**
	 * Matches the exact SKU string against the owned SKUs in the inventory with a linear scan.
	 */
	public synchronized boolean GetIsItemPurchased(String productId)
	{
		if(m_purchaseInventory != null)
		{
			for(String ownedItemId : m_purchaseInventory.getAllOwnedSkus())
			{
				if(productId.equals(ownedItemId))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	public synchronized String GetLocalisedPriceString(String productId)
	{
		String localisedPriceString = null;

		if(m_purchaseInventory != null)
		{
			SkuDetails details = m_purchaseInventory.getSkuDetails(productId);
			if(details != null)
			{
				// Converts micros to units. Example: 990000 micros divided by 1e6 gives 0.99,
				// returned as "0.99". The result is null when no details have arrived for the SKU.
				localisedPriceString = Float.toString(details.getPriceMicros() / 1e6f);
			}
		}
		
		return localisedPriceString;
	}

	public synchronized String GetLocalisedPriceStringWithSymbol(String productId) 
	{
		String localisedPriceString = null;
		
		if(m_purchaseInventory != null)
		{
			SkuDetails details = m_purchaseInventory.getSkuDetails(productId);
			if(details != null)
			{
				// Returns the price text exactly as stored from the Amazon item data in
				// ItemDataAsyncTask.
				localisedPriceString = details.getPrice();
			}
		}

		return localisedPriceString;
	}

	public synchronized String GetLocalisedPriceStringISOCurrencyCode(String productId)
	{
		String localisedPriceString = null;
		
		if(m_purchaseInventory != null)
		{
			SkuDetails details = m_purchaseInventory.getSkuDetails(productId);
			if(details != null)
			{
				localisedPriceString = details.getPriceCurrencyCode();
			}
		}
		
		return localisedPriceString;
	}
	
	/**
	 * Returns 5 once a purchase request has been sent and 1 when the service is unavailable. The
	 * outcome arrives later through onPurchaseResponse.
	 */
	public int RequestPurchase(String itemId, String developerPayload)
	{
		if(m_billingServiceAvailable)
		{
			m_currentPendingPurchaseSku = itemId;

			String requestId = PurchasingManager.initiatePurchaseRequest(itemId);
			m_requestIds.put(requestId, requestId);

			return 5;
		}
		else
		{
			return 1;
		}
	}

	private synchronized String getCurrentUser()
	{
		return m_currentUser;
	}

	private synchronized void setCurrentUser(final String currentUser)
	{
		m_currentUser = currentUser;
	}

	/**
	 * The SDK reports readiness here. In sandbox mode billing counts as available only if the
	 * Amazon SDK Tester package is installed. getPackageInfo throws when that package is absent,
	 * which the catch turns into unavailable.
	 */
	public void onSdkAvailable(final boolean isSandboxMode) {
		NmgDebug.v(TAG, "onSdkAvailable: " + isSandboxMode);

		m_billingServiceAvailable = true;
		m_billingServiceIsSandbox = isSandboxMode;

		try {
			if (isSandboxMode) {
				NmgDebug.d(TAG, "SDK running in sandbox mode.");
				try {
					PackageInfo packageInfo = m_hostActivity.getPackageManager().getPackageInfo(
							"com.amazon.mas.test", 0);
					m_billingServiceAvailable = (packageInfo != null);
				}
				catch (Exception e) {
					NmgDebug.w(TAG, "Could not find required Amazon SDK Tester tool installed.");
					m_billingServiceAvailable = false;
				}
			}

			// Runs the restore even when billing ended up unavailable, so the sandbox catalogue
			// file is still written.
			RestorePurchases();
		}
		catch (Exception e) {
			NmgDebug.e(TAG, "onSdkAvailable processing failed.", e);
		} finally {
			// Releases the unit taken in the constructor whether or not processing succeeded.
			UpdateNumConcurrentAsyncRequests(-1, "onSdkAvailable finished");
		}
	}

	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
		NmgDebug.v(TAG, "onGetUserIdResponse: " + getUserIdResponse);

		try {
			// Incremented before posting, so the counter stays above zero until the task's
			// onPostExecute decrements it. The catch undoes it if posting throws.
			UpdateNumConcurrentAsyncRequests(+1, "GetUserIdAsyncTask started.");
			// AsyncTask must be started from the main thread, and SDK callbacks may arrive on
			// another thread, so execution is posted to the main looper.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				public void run() {
					new GetUserIdAsyncTask().execute(getUserIdResponse);
				}
			});
		}
		catch (Exception e) {
			NmgDebug.e(TAG, "Failed to trigger GetUserIdAsyncTask.");
			UpdateNumConcurrentAsyncRequests(-1, "GetUserIdAsyncTask failed.");
		}
	}

	/**
	 * Stores the user id in the background. On the main thread it reads that user's saved offset
	 * and requests purchase updates from there, or from the beginning when none is saved.
	 */
	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {
		protected Boolean doInBackground(GetUserIdResponse... params) {
			boolean isSuccess = false;
			
	        GetUserIdResponse getUserIdResponse = params[0];
	        GetUserIdRequestStatus status = getUserIdResponse.getUserIdRequestStatus();
	        if (status == GetUserIdRequestStatus.SUCCESSFUL) {
	        	isSuccess = true;
	        	setCurrentUser(getUserIdResponse.getUserId());
	        }
	        else {
	        	NmgDebug.e(TAG, "Unable to get User Id.");
	        }
			
			return isSuccess;
		}

		protected void onPostExecute(final Boolean isSuccess) {
			super.onPostExecute(isSuccess);
			if (isSuccess)
			{
				final String user = getCurrentUser();
				final SharedPreferences prefs = m_hostActivity.getApplicationContext().getSharedPreferences(user,
						Context.MODE_PRIVATE);
				String offsetString = prefs.getString(OFFSET, Offset.BEGINNING.toString());
				Offset offset = Offset.fromString(offsetString);
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
			}

			// Decremented on both success and failure so the counter cannot stay raised.
			UpdateNumConcurrentAsyncRequests(-1, "GetUserIdAsyncTask finished. (" + isSuccess + ")");
		}
	}
	
	/**
	 * Hands the purchase-updates response to PurchaseUpdatesAsyncTask on the main thread, with the
	 * same counter handling as the user-id callback.
	 */
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
		NmgDebug.v(TAG, "onPurchaseUpdatesResponse: " + purchaseUpdatesResponse);

		try {
			UpdateNumConcurrentAsyncRequests(+1, "PurchaseUpdatesAsyncTask started.");

			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				public void run() {
					new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
				}
			});
		}
		catch (Exception e) {
			NmgDebug.e(TAG, "Failed to trigger PurchaseUpdatesAsyncTask.");
			UpdateNumConcurrentAsyncRequests(-1, "PurchaseUpdatesAsyncTask failed.");
		}
	}

	/**
	 * Applies a page of purchase history: it drops revoked SKUs, records entitled receipts, saves
	 * the new offset and asks for the next page when there is more.
	 */
	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
		protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
			boolean isSuccess = false;
			
			PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
			String requestUserId = purchaseUpdatesResponse.getUserId();
			// Responses for a user other than the current one are ignored entirely. No offset is
			// saved and the task reports failure.
			if (!requestUserId.equals(getCurrentUser())) {
				return isSuccess;
			}

			Set<String> revokedSkus = purchaseUpdatesResponse.getRevokedSkus();
			for (String sku : revokedSkus)
			{
				// Revoked SKUs are handled before the status check, so they are applied even when
				// the status is FAILED. The refund callback fires only for SKUs the inventory
				// actually holds.
				synchronized (m_purchaseInventory)
				{
					if(m_purchaseInventory.hasPurchase(sku)){
						NmgDebug.i(TAG, "Revoked Sku:" + sku);

						NmgIAP.OnBuyFeatureRefundComplete(sku);

						m_purchaseInventory.erasePurchase(sku);
					}
				}
			}

			PurchaseUpdatesRequestStatus status = purchaseUpdatesResponse
					.getPurchaseUpdatesRequestStatus();
			switch (status) {
			case SUCCESSFUL:
				List<Receipt> receipts = new LinkedList<Receipt>();
				for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
					String skuIdentifier = receipt.getSku();

					switch (receipt.getItemType()) {
						// Other item types, such as consumables, have no case here and are only
						// printed.
						case ENTITLED: {
							try {
								synchronized (m_purchaseInventory)
								{
									// A purchase is added only if the SKU is not already held, but
									// OnBuyFeatureRestored below fires for every entitled receipt,
									// including repeats across pages.
									if(!m_purchaseInventory.hasPurchase(skuIdentifier))
									{
										// Builds the Google-style purchase JSON that the common
										// Purchase class parses. Only productId and purchaseToken
										// are filled in, from the Amazon receipt.
										String temp = "{\"packageName:\":\"\",\"orderId\":\"\",\"productId\":\"%s\",\"developerPayload\":\"\",\"purchaseTime\":0,\"purchaseState\":0,\"purchaseToken\":\"%s\"}";
										String sku_str = String.format(temp, skuIdentifier,
												receipt.getPurchaseToken());
										Purchase purchase = new Purchase("inapp", sku_str, "");
										NmgDebug.v(TAG, "Purchase added to inventory: " + purchase);
										m_purchaseInventory.addPurchase(purchase);
									}
								}

								NmgIAP.OnBuyFeatureRestored(skuIdentifier);

								// Active the item itself
								synchronized(m_productList)
								{
									// Restored SKUs join the product list so later item-data
									// requests include them.
									if (!m_productList.contains(skuIdentifier))
								  		m_productList.add(skuIdentifier);
								}
							}
							catch (JSONException e) {
								NmgDebug.e(TAG, "Failed to parse purchase item.", e);
							}
						}
						break;
						case SUBSCRIPTION: {
							NmgDebug.w(TAG, "Subscriptions not supported.");
						}
						break;
					}
					
		            printReceipt(receipt);
				}
				
				// The offset is committed synchronously before the next page is requested, so a
				// restart resumes after the last fully processed page.
				Offset offset = purchaseUpdatesResponse.getOffset();
				final String user = getCurrentUser();
				final SharedPreferences prefs = m_hostActivity.getApplicationContext().getSharedPreferences(user,
						Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString(OFFSET, offset.toString());
				editor.commit();

				// Paging continues through onPurchaseUpdatesResponse, which starts a new task, so
				// each page is counted separately.
				if (purchaseUpdatesResponse.isMore()) {
				  	PurchasingManager.initiatePurchaseUpdatesRequest(offset);
				}

				isSuccess = true;
				break;

			case FAILED:
				NmgDebug.w(TAG, "Product update failed.");
				break;
			}
			
			return isSuccess;
		}

		protected void onPostExecute(final Boolean isSuccess) {
			super.onPostExecute(isSuccess);
			UpdateNumConcurrentAsyncRequests(-1, "PurchaseUpdatesAsyncTask finished.");
		}
	}

	/**
	 * Hands the item-data response to ItemDataAsyncTask on the main thread, with the same counter
	 * handling as the other callbacks.
	 */
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		NmgDebug.v(TAG, "onItemDataResponse: " + itemDataResponse);

		try {
			UpdateNumConcurrentAsyncRequests(+1, "ItemDataAsyncTask started.");

			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				public void run() {
					new ItemDataAsyncTask().execute(itemDataResponse);
				}
			});
		}
		catch (Exception e) {
			NmgDebug.e(TAG, "Failed to trigger ItemDataAsyncTask.");
			UpdateNumConcurrentAsyncRequests(-1, "ItemDataAsyncTask failed.");
		}
	}

	

	/**
	 * Turns Amazon item data into SkuDetails entries in the inventory. Only the first details
	 * received for a SKU are kept.
	 */
	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {
		protected Void doInBackground(ItemDataResponse... params) {
			ItemDataResponse itemDataResponse = params[0];

			ItemDataRequestStatus status = itemDataResponse.getItemDataRequestStatus();
			switch (status) {
			// There is no break here, so after logging the unavailable SKUs the available items
			// are stored as in the SUCCESSFUL case.
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				Set<String> unavailableSkus = itemDataResponse.getUnavailableSkus();
				for (String sku : unavailableSkus) {
					NmgDebug.i(TAG, "SKU: " + sku + " (unavailable)");
				}
			case SUCCESSFUL:
				Map<String, Item> temp = itemDataResponse.getItemData();
				Set<String> keys = temp.keySet();
				for (String string : keys) {
					Item item = temp.get(string);
					try {
						synchronized (m_purchaseInventory)
						{
							if (!m_purchaseInventory.hasDetails(item.getSku())) {
								// Subscriptions are typed "subs" and everything else "inapp". The
								// fields are packed into JSON that the SkuDetails constructor
								// parses.
								String type = "inapp";
								if (item.getItemType() == Item.ItemType.SUBSCRIPTION) {
									type = "subs";
								}

                                String temp_str = "{\"title:\":\"%s\",\"price\":\"%s\",\"type\":\"%s\",\"description\":\"%s\",\"productId\":\"%s\"}";
                                String sku_str = String.format(temp_str, item.getTitle(), item.getPrice(), type,
          									item.getDescription(), item.getSku());
								SkuDetails skuDetails = new SkuDetails(type, sku_str);
								NmgDebug.d(TAG, "Got SKU details: " + skuDetails);
								m_purchaseInventory.addSkuDetails(skuDetails);
							}
						}
					}
					catch (JSONException e) {
						NmgDebug.e(TAG, "Invalid purchase item JSON.", e);
					}
				}
				break;
			case FAILED:
				NmgDebug.e(TAG, "Failed retrieving item data.");
				break;
			}

			return null;
		}

		protected void onPostExecute(final Void params) {
			UpdateNumConcurrentAsyncRequests(-1, "ItemDataAsyncTask finished.");
		}
	}

	/**
	 * Hands the purchase response to PurchaseAsyncTask on the main thread. If posting fails, the
	 * counter is released and the pending SKU is cleared.
	 */
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		NmgDebug.v(TAG, "onPurchaseResponse: " + purchaseResponse);

		try {
			UpdateNumConcurrentAsyncRequests(+1, "PurchaseAsyncTask started.");

			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				public void run() {
					new PurchaseAsyncTask().execute(purchaseResponse);
				}
			});
		}
		catch (Exception e) {
			NmgDebug.e(TAG, "Failed to trigger PurchaseAsyncTask.");
			UpdateNumConcurrentAsyncRequests(-1, "PurchaseAsyncTask failed.");
			
			m_currentPendingPurchaseSku = "";
		}
	}

	/**
	 * Maps the purchase status to one NmgIAP callback. The already-entitled, failed and invalid
	 * cases report against m_currentPendingPurchaseSku, because the SKU is only read from a
	 * receipt.
	 */
	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
		protected Boolean doInBackground(PurchaseResponse... params) {
			boolean isSuccess = false;

			PurchaseResponse purchaseResponse = params[0];
			String requestUserId = purchaseResponse.getUserId();
			String currentUserId = getCurrentUser();
			// When the purchase came from a different user, that user becomes current and a
			// purchase-updates request starts from that user's stored offset.
			if (!requestUserId.equals(currentUserId)) {
				setCurrentUser(purchaseResponse.getUserId());
				final String user = getCurrentUser();
				final SharedPreferences prefs = m_hostActivity.getApplicationContext().getSharedPreferences(user,
						Context.MODE_PRIVATE);
				String offsetString = prefs.getString(OFFSET, Offset.BEGINNING.toString());
				Offset offset = Offset.fromString(offsetString);
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
			}

			PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
			// Already owning the item counts as success and is reported as a restore of the
			// pending SKU.
			if (status == PurchaseRequestStatus.ALREADY_ENTITLED) {
				NmgDebug.i(TAG, "Purchase failed. Already entitled.");

                String requestId = (String) m_requestIds.get(purchaseResponse.getRequestId());
                NmgDebug.d(TAG, "Failed purchase for request: " + requestId);
                NmgIAP.OnBuyFeatureRestored(m_currentPendingPurchaseSku);

				isSuccess = true;
			} 
			else if (status == PurchaseRequestStatus.SUCCESSFUL) {
				NmgDebug.i(TAG, "Purchase successful.");
				Receipt receipt = purchaseResponse.getReceipt();
				String skuIdentifier = receipt.getSku();

                String data = receipt.toString();
                // Takes the receipt id as the characters from the second up to the first comma of
                // the receipt's string form.
                String receipt_id = data.substring(1, data.indexOf(","));

	            printReceipt(receipt);

	            String type;
				switch (receipt.getItemType())
				{
					case CONSUMABLE:
						type = "CONSUMABLE";
						break;

					case ENTITLED:
						type = "ENTITLED";
						try {
							String temp = "{\"packageName:\":\"\",\"orderId\":\"\",\"productId\":\"%s\",\"developerPayload\":\"\",\"purchaseTime\":0,\"purchaseState\":0,\"purchaseToken\":\"%s\"}";
							String sku_str = String.format(temp, skuIdentifier, receipt.getPurchaseToken());
							Purchase purchase = new Purchase("inapp", sku_str, "");
							NmgDebug.v(TAG, "Purchase added to inventory: " + purchase);
							// Unlike the restore path, this adds the purchase without first
							// checking whether the SKU is already held.
							synchronized (m_purchaseInventory)
							{
								m_purchaseInventory.addPurchase(purchase);
							}

							// Active the item itself
							synchronized(m_productList)
							{
								if (!m_productList.contains(skuIdentifier))
									m_productList.add(skuIdentifier);
							}
						}
						catch (JSONException e) {
							NmgDebug.i(TAG, "Failed to parse purchase item.", e);
						}
						break;

					case SUBSCRIPTION:
						type = "SUBSCRIPTION";
						break;

					default:
						type = "";
						break;
				}

	            // Rebuilds a receipt JSON for NmgIAP. Line breaks are removed from the purchase
	            // token so the string value stays on one line. The userId value is the one read
	            // before any user switch above.
	            data = "";
                data += "{";
                data += "\n    \"receiptId\": \""+ receipt_id +"\",";
                data += "\n    \"sku\": \""+ skuIdentifier +"\",";
                data += "\n    \"itemType\": \""+ type +"\",";
                data += "\n    \"subscriptionPeriod\": null,";
                data += "\n    \"purchaseToken\": \""+ receipt.getPurchaseToken().replace("\n", "").replace("\r", "") +"\",";
                data += "\n    \"userId\": \""+ currentUserId +"\"";
                data += "\n}";

                NmgDebug.v(TAG, "Purchase receipt (JSON):\n" + data);

                // Consumable and subscription purchases also reach this callback; only entitled
                // ones are added to the inventory.
                NmgIAP.OnBuyFeatureReceiptValidated(skuIdentifier, "", data);
	            
				isSuccess = true;
			} 
			else if (status == PurchaseRequestStatus.FAILED) {
				NmgDebug.e(TAG, "Purchase failed. Canceled or error occurred.");

                String requestId = (String) m_requestIds.get(purchaseResponse.getRequestId());
                NmgDebug.d(TAG, "Failed purchase for request: " + requestId);
                NmgIAP.OnBuyFeatureCanceled(m_currentPendingPurchaseSku);
			}
			else if (status == PurchaseRequestStatus.INVALID_SKU) {
				NmgDebug.w(TAG, "Purchase failed. Invalid SKU.");

                String requestId = (String) m_requestIds.get(purchaseResponse.getRequestId());
                NmgDebug.d(TAG, "Invalid purchase for request: " + requestId);
                NmgIAP.OnBuyFeatureFailed(m_currentPendingPurchaseSku);
			}
			
			return isSuccess;
		}

		/**
		 * Runs on the main thread after every purchase response, whatever its status.
		 */
		protected void onPostExecute(final Boolean isSuccess) {
			super.onPostExecute(isSuccess);

			// Reset the transaction count and the pending purchase.
			NmgIAP.s_numTransactions = 0;
			m_currentPendingPurchaseSku = "";

			UpdateNumConcurrentAsyncRequests(-1, "PurchaseAsyncTask finished.");
		}
	}

	private void printReceipt(final Receipt receipt) {
		NmgDebug.i(TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s", receipt.getItemType(),
				receipt.getSku(), receipt.getSubscriptionPeriod()));
	}

	// Unused NmgPurchaseObserver interface method
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Amazon purchases do not go through activity results, so this always reports the result
		// as not handled.
		return false;
	}
}
