/*
 * Connects an Android host activity to Google Play Billing and passes billing events on to the
 * static NmgIAP callbacks. The constructor starts the connection. The first setup result records
 * which product types are supported, queries SKU details into a shared Inventory and reports the
 * connection to NmgIAP once. A purchase started by RequestPurchase returns through
 * onPurchasesUpdated, is signature-checked and stored by validatePurchaseList, and is then
 * consumed or acknowledged by ProcessConsumables. RestorePurchases chains an INAPP query and then
 * a SUBS query through RequestQueryPurchases and AdvanceRequestPurchaseState, while a static
 * counter wraps in-flight purchase and consume calls in NmgIAP start and finish notifications.
 */
package org.nordemex.NmgIAP;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.nordemex.NmgIAP.Common.Inventory;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgMarketplaceGooglePlay;

/**
 * Serves as both the connection listener and the purchase listener of its own BillingClient, so
 * setup results, disconnects and purchase results from Play all arrive on this object.
 */
public class NmgGoogleObserver
        implements BillingClientStateListener, PurchasesUpdatedListener, NmgIAP.NmgPurchaseObserver {
    /// \brief  Helper to send debug messages.
    private static final String TAG = "NmgGoogleObserver";

    /**
     * Static, so it is shared by every instance. It counts open purchase flows and consume calls,
     * so that NmgIAP gets one start notice when the count leaves zero and one finish notice when
     * it returns to zero.
     */
    private static int s_numConcurrentAsyncRequests;

    private Activity   m_hostActivity = null;
    private BillingClient m_billingClient;
    /**
     * Product ids known so far, collected from SetProductListDictionary and from verified
     * purchases. The first successful setup uses this set as its SKU details query list, and being
     * a set it drops duplicates.
     */
    private HashSet<String> m_productList        = null;
    /**
     * SkuType that the restore sequence is currently querying: INAPP, SUBS, or null once no step
     * remains.
     */
    private String          m_restorePurchaseState = null;
    private boolean         m_isRestoringPurchases = false;

    /**
     * Holds SKU details and verified purchases, keyed by SKU. Every access in this class takes a
     * lock on this object first.
     */
    private Inventory m_purchaseInventory = null;

    /**
     * SKU of the open purchase flow. It is passed to the NmgIAP cancel, fail and already-owned
     * callbacks and is reset to empty when onPurchasesUpdated finishes.
     */
    private String                m_currentPendingPurchaseSku = "";
    /**
     * Purchases with a consume call in flight, so a repeated ConsumeItems for the same purchase
     * skips it until onConsumeResponse removes it.
     */
    private HashSet<Purchase> m_currentlyConsumingItems    = null;

    /**
     * Raised right after startConnection and cleared at the end of onBillingSetupFinished, so
     * onBillingServiceDisconnected can ignore a drop that happens during startup.
     */
    private boolean m_billingServiceIsStartingUp    = false;
    /**
     * Set by the first OK setup, so the initial SKU detail queries and the support flags are
     * settled only once and are not reset on later reconnects.
     */
    private boolean m_billingServiceSKUDetailsLoaded = false;

    /**
     * Guards the single NmgIAP.OnServiceConnected report. It is set by the first setup result,
     * whatever its response code.
     */
    private boolean m_billingServiceIAPInitialized = false;
    /**
     * Longest time, in milliseconds, that CheckBillingClientState waits for a connecting client to
     * become ready before giving up.
     */
    private long    BillingSystemTimeoutMS         = 8000;

    /**
     * Support flags reported to NmgIAP. SetProductListDictionary and RestorePurchases use them to
     * decide which product groups to query, and both stay false until a setup succeeds.
     */
    private boolean m_billingServiceSupportsConsumables;
    private boolean m_billingServiceSupportsSubscriptions;

    /**
     * All state is set up before startConnection, so the setup callback sees a fully built object;
     * the starting-up flag is raised immediately after the call.
     */
    public NmgGoogleObserver(Activity i_activity) {
        m_hostActivity = i_activity;

        m_restorePurchaseState = null;
        m_isRestoringPurchases = false;
        m_billingServiceIsStartingUp = false;
        m_billingServiceSKUDetailsLoaded = false;
        m_billingServiceIAPInitialized = false;
        m_productList = new HashSet<String>();
        m_purchaseInventory = new Inventory();
        m_currentlyConsumingItems = new HashSet<Purchase>();

        m_billingServiceSupportsConsumables = false;
        m_billingServiceSupportsSubscriptions = false;

        // setListener(this) sends every purchase result from launchBillingFlow to
        // onPurchasesUpdated; pending purchases are enabled on the client.
        m_billingClient = BillingClient.newBuilder(i_activity).enablePendingPurchases().setListener(this).build();
        m_billingClient.startConnection(this);
        m_billingServiceIsStartingUp = true;
    }

    /**
     * The system's connection to Google Play services has been disconnected.
     * You should call a BillingClient method to restart the connection, or disable any services that
     * rely on this BillingClient
     */
    @Override
    public void onBillingServiceDisconnected() {
        // A drop during startup, or while a connection attempt is already under way, is ignored.
        // Any other drop is only logged, and reconnection happens later when
        // CheckBillingClientState finds the client DISCONNECTED and calls startConnection.
        if (m_billingServiceIsStartingUp || m_billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING){
            NmgDebug.v(TAG, "onBillingServiceDisconnected: ALREADY CONNECTING... let it goooo!");
            return ;
        }

        NmgDebug.v(TAG, "onBillingServiceDisconnected: She's dead Jim...");
    }


    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        NmgDebug.v(TAG, "onBillingSetupFinished");
        // Defaults so that a null result is handled as a generic error with no support flags set.
        int resultCode = BillingClient.BillingResponseCode.ERROR;
        String resultMsg = "UNKNOWN ERROR";

        if (billingResult != null){
            resultCode = billingResult.getResponseCode();
            resultMsg = billingResult.getDebugMessage();
        }

        // Support flags are only kept once the SKU details have been loaded.
        if(!m_billingServiceSKUDetailsLoaded){
            m_billingServiceSupportsConsumables = false;
            m_billingServiceSupportsSubscriptions = false;
        }

        switch (resultCode){

            case BillingClient.BillingResponseCode.OK:
                NmgDebug.d(TAG, "Billing service connected.");

                //if its the first time connection, value
                //was indicated in reading flags.
                if(!m_billingServiceSKUDetailsLoaded){
                    m_billingServiceSKUDetailsLoaded = true;
                    // The consumables flag is set to true before the INAPP details query. That
                    // query's FEATURE_NOT_SUPPORTED response clears it again, and subscriptions
                    // are then checked separately.
                    synchronized (m_billingClient){
                        //Query for Consumables
                        m_billingServiceSupportsConsumables = true;
                        // On the first connection the product list may still be empty, in which
                        // case QuerySkuDetails returns without a request and
                        // SetProductListDictionary issues the queries later.
                        QuerySkuDetails(m_productList, BillingClient.SkuType.INAPP);

                        //Query for Subscriptions
                        BillingResult subResult = m_billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

                        // Subscriptions count as supported only when isFeatureSupported answers
                        // OK; only then is the SUBS details query sent.
                        m_billingServiceSupportsSubscriptions = (subResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
                        if(m_billingServiceSupportsSubscriptions){
                            QuerySkuDetails(m_productList, BillingClient.SkuType.SUBS);
                        }
                    }

                    NmgDebug.i(TAG, "Setup successful.");
                    NmgDebug.d(TAG, "Supports consumables: " + m_billingServiceSupportsConsumables);
                    NmgDebug.d(TAG, "Supports subscriptions: " + m_billingServiceSupportsSubscriptions);
                }
                break;
            // A cancel during setup is only logged; the one-time report below still goes out with
            // this code.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                NmgDebug.i(TAG, "onBillingSetupFinished: " + resultCode + " " + resultMsg);
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            // Every other code is logged as an error. The support flags remain false, so NmgIAP is
            // told that no product type is supported.
            default:
                NmgDebug.e(TAG, "onBillingSetupFinished: " + resultCode + " " + resultMsg);
                break;
        }

        //if we didnt recover the first time around, the system did
        //not initialise.
        if(!m_billingServiceIAPInitialized){

            // The flag is set before the callback, so only the first setup result is reported. For
            // example, if the first setup returns BILLING_UNAVAILABLE, NmgIAP gets
            // OnServiceConnected(BILLING_UNAVAILABLE, false, false); a later OK reconnect loads
            // SKU details but sends no second report.
            m_billingServiceIAPInitialized = true;
            synchronized (m_billingClient){
                NmgIAP.OnServiceConnected(
                        resultCode,
                        m_billingServiceSupportsConsumables,
                        m_billingServiceSupportsSubscriptions);
            }
        }

        // Cleared only after setup is fully handled, so a disconnect that arrives during this
        // callback is still ignored.
        m_billingServiceIsStartingUp = false;
    }


    /**
     * Receives the outcome of each billing flow opened by RequestPurchase. Every path out of this
     * method lowers the async counter once, matching the single increment in RequestPurchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // With no result there is nothing to report to NmgIAP; the counter is still lowered so
        // that the start/finish pairing stays balanced.
        if (billingResult == null){
            UpdateNumConcurrentAsyncRequests(-1, "RequestPurchase finished.");
            NmgDebug.e(TAG, " onPurchasesUpdated: Unexpected null data in return");
            return;
        }

        /*
         * Purchases: ArrayList of data containing the purchase list
         * if successful, null, otherwise
         */
        int          responseCode        = billingResult.getResponseCode();
        String       responseDescription = billingResult.getDebugMessage();
        NmgDebug.v(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, responseDescription));
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // Verified SKUs from the returned purchases are stored in the Inventory and then
                // consumed or acknowledged.
                if (purchases != null) {
                    ArrayList<String> validatedPurchases = validatePurchaseList(purchases);
                    ProcessConsumables(validatedPurchases);
                } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    NmgDebug.i(TAG, "onPurchasesUpdated: The user already owns this item.  Restoring");
                    synchronized (m_billingClient) {
                        NmgIAP.OnBuyFeatureAlreadyOwned(m_currentPendingPurchaseSku);
                    }
                } else {
                    NmgDebug.e(TAG, "onPurchasesUpdated: null purchase list returned");
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                NmgDebug.d(
                        TAG, "Purchase request canceled. Response: " + responseDescription);
                synchronized (m_billingClient) {
                    NmgIAP.OnBuyFeatureCanceled(m_currentPendingPurchaseSku);
                }
                break;
            // After logging, this case has no break and falls into the failure group below, so
            // NmgIAP is also told the purchase failed.
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                 NmgDebug.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                         "does not recognize the configuration. If you are just getting started, " +
                         "make sure you have configured the application correctly in the " +
                         "Google Play Console. The SKU product ID must match and the APK you " +
                         "are using must be signed with release keys." +
                         "tl;dr: DID YOU SIGN YOUR APP!?!?!?");
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            default:
                NmgDebug.e(TAG, "Purchase request Error / Unexpected Response: " +
                        responseCode + "  Message: " + responseDescription);
                synchronized (m_billingClient) {
                    NmgIAP.OnBuyFeatureFailed(m_currentPendingPurchaseSku);
                }
                break;
        }

        // The transaction count is reset after every outcome, then the pending SKU is cleared, so
        // a following RequestPurchase starts fresh.
        synchronized (m_billingClient) {
            NmgIAP.s_numTransactions = 0;
        }
        UpdateNumConcurrentAsyncRequests(-1, "RequestPurchase finished.");

        m_currentPendingPurchaseSku = "";
    }

    /**
     * Returns true at once if the client is ready or reports CONNECTED, and false if it is null or
     * CLOSED. For CONNECTING, or for DISCONNECTED after starting a reconnect, it polls on the
     * calling thread until the client is ready, closes, or BillingSystemTimeoutMS passes, then
     * returns isReady. The method is synchronized, so concurrent callers wait in turn.
     */
    private synchronized boolean CheckBillingClientState(){

        if(m_billingClient == null){
            NmgDebug.w(TAG, "CheckBillingClientState  Billing Client Not Ready... NULL");
            return false;
        }

        if(m_billingClient.isReady()){
            NmgDebug.v(TAG, "CheckBillingClientState  Billing Client IsReady!");
            return true;
        }

        switch (m_billingClient.getConnectionState()){
            case BillingClient.ConnectionState.CONNECTING:
                NmgDebug.v(TAG, "CheckBillingClientState  Billing Client Ready... CONNECTING!");
                break;
            case BillingClient.ConnectionState.CONNECTED:
                NmgDebug.v(TAG, "CheckBillingClientState  Billing Client Ready... CONNECTED!");
                return true;
            case BillingClient.ConnectionState.DISCONNECTED:
                NmgDebug.v(TAG, "CheckBillingClientState  Billing Client Not Ready... DISCONNECTED!");
                // This reconnect's result arrives in onBillingSetupFinished, where the one-time
                // flags stop the initial SKU query and OnServiceConnected from repeating.
                m_billingClient.startConnection(this);
                break;
            case BillingClient.ConnectionState.CLOSED:
                NmgDebug.w(TAG, "CheckBillingClientState  Billing Client Not Ready... CLOSED!");
                return false;
            default:
                break;
        }


        //we are connecting... wait
        long timeStart = System.currentTimeMillis();
        long delta = 0;
        // For example, if the client becomes ready after 300 ms, the loop exits with delta near
        // 300 and the method returns true; if it never becomes ready, the loop exits once delta
        // reaches 8000 and the method returns false.
        while(!m_billingClient.isReady()
            && m_billingClient.getConnectionState() != BillingClient.ConnectionState.CLOSED
            && delta < BillingSystemTimeoutMS){
                delta = System.currentTimeMillis() - timeStart;
        }

        NmgDebug.v(TAG, "CheckBillingClientState  Waited for:  " + delta);

        return m_billingClient.isReady();
    }

    /**
     * Sends one async details request of the given SkuType, covering only the ids that have no
     * details in the Inventory yet; results are added to the Inventory in the callback. For
     * example, with ids {a, b, c} where a already has details, the request asks for [b, c].
     */
    private synchronized void QuerySkuDetails(Collection<String> productIds, final String skuType) {

        if(!CheckBillingClientState()){
            NmgDebug.w(TAG, "QuerySkuDetails  Billing Client Not Ready; ignoring call: " + skuType);
            return;
        }


        //filter to only query for skus we do not have.
        Iterator<String> productIter = productIds.iterator();

        // Populate the query with the SKUs.
        List<String> skuList = new ArrayList<String>(productIds.size());
        while (productIter.hasNext()) {
            final String currentProductId = productIter.next();
            boolean containsDetails = false;
            synchronized (m_purchaseInventory){
                containsDetails = m_purchaseInventory.hasDetails(currentProductId);
            }
            if(!containsDetails)
                skuList.add(currentProductId);
        }

        // Every id already has details, so no request is sent.
        if(skuList.size() == 0){
            NmgDebug.d(TAG, "QuerySkuDetails Product Request List Empty; ignoring call: " + skuType);
            return;
        }

        NmgDebug.d(TAG, "QuerySkuDetails Request Product List " +
                "of Size: " + skuList.size() + " for SKU: "  + skuType);

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(skuType)
                .build();

        // The response is handled on the callback and may arrive after this method has returned;
        // until then RequestPurchase cannot find details for these ids.
        m_billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                NmgDebug.v(TAG, "onSkuDetailsResponse: " + skuType);
                int resultCode = BillingClient.BillingResponseCode.ERROR;
                String resultMsg = "UNKNOWN ERROR";

                if(billingResult != null){
                    resultCode = billingResult.getResponseCode();
                    resultMsg = billingResult.getDebugMessage();
                }

                switch (resultCode){
                    //Google response codes
                    case BillingClient.BillingResponseCode.OK:
                        // An OK response with a null list adds nothing and is only logged.
                        if(skuDetailsList == null){
                            NmgDebug.e(TAG, "getSkuDetails returned invalid/empty details: " + resultMsg);
                        } else {
                            NmgDebug.d(TAG, "getSkuDetails OK!");
                            //update our IAP Inventory with details received
                            for (SkuDetails currentSku: skuDetailsList){
                                NmgDebug.d(TAG, "Got SKU details (" + currentSku.getSku() + "): " + currentSku);
                                synchronized (m_purchaseInventory){
                                    m_purchaseInventory.addSkuDetails(currentSku);
                                }
                            }
                        }
                        break;
                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                        // A FEATURE_NOT_SUPPORTED reply clears the flag for the queried type, so
                        // later SetProductListDictionary and RestorePurchases calls skip that
                        // type.
                        if(skuType == BillingClient.SkuType.INAPP){
                            NmgDebug.i(TAG, "onSkuDetailsResponse FEATURE_NOT_SUPPORTED: INAPP are not supported:" + resultMsg);
                            m_billingServiceSupportsConsumables = false;
                        } else if(skuType == BillingClient.SkuType.SUBS){
                            NmgDebug.i(TAG, "onSkuDetailsResponse FEATURE_NOT_SUPPORTED: SUBS are not supported:" + resultMsg);
                            m_billingServiceSupportsSubscriptions = false;
                        }
                        break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        NmgDebug.i(TAG, "onSkuDetailsResponse USER_CANCELED: " + resultCode + " " + resultMsg);
                        break;
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    case BillingClient.BillingResponseCode.ERROR:
                    case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    default:
                        NmgDebug.e(TAG, "onSkuDetailsResponse FAILURE: " + resultCode + " " + resultMsg);
                        break;
                }
            }
        });
    }

    @Override
    public void SetProductListDictionary(String i_productList) {
        try {
            JSONObject     data           = new JSONObject(i_productList);
            JSONObject     productDataset = data.getJSONObject("Products");
            ArrayList<String> productsToQuery = new ArrayList<String>();
            JSONArray      dataset;

            String[] productTypes;
            //Query products To SKU Details if supported
            if (m_billingServiceSupportsConsumables) {
                // Consumable and non-consumable products are both INAPP in Play Billing, so their
                // ids go into one INAPP query.
                productTypes = new String[]{"Consumable", "Non-Consumable"};
                //Query SKU details for consumbales && nonconsumables
                for (int typeIdx = 0; typeIdx < productTypes.length; typeIdx++) {
                    dataset = productDataset.getJSONArray(productTypes[typeIdx]);

                    for (int counter = 0; counter < dataset.length(); counter++) {
                        String currentProduct = dataset.getString(counter);
                        NmgDebug.v(TAG, "Product: " + currentProduct);

                        synchronized (m_productList) {
                            if (!m_productList.contains(currentProduct))
                                m_productList.add(currentProduct);
                        }

                        boolean containsDetails = false;
                        synchronized (m_purchaseInventory){
                            containsDetails = m_purchaseInventory.hasDetails(currentProduct);
                        }

                        if(!containsDetails)
                            productsToQuery.add(currentProduct);
                    }
                }

                if(productsToQuery.size() > 0)
                    QuerySkuDetails(productsToQuery, BillingClient.SkuType.INAPP);
            }


            //Query products To SKU Details if supported
            if (m_billingServiceSupportsSubscriptions) {
                productTypes = new String[]{"Subscription"};
                productsToQuery = new ArrayList<String>();

                for (int typeIdx = 0; typeIdx < productTypes.length; typeIdx++) {
                    // A missing group array throws JSONException. Ids added before the throw are
                    // kept, but the query for that group is not sent.
                    dataset = productDataset.getJSONArray(productTypes[typeIdx]);

                    for (int counter = 0; counter < dataset.length(); counter++) {
                        String currentProduct = dataset.getString(counter);
                        NmgDebug.v(TAG, "Subscription: " + currentProduct);

                        synchronized (m_productList) {
                            if (!m_productList.contains(currentProduct))
                                m_productList.add(currentProduct);
                        }

                        boolean containsDetails = false;
                        synchronized (m_purchaseInventory){
                            containsDetails = m_purchaseInventory.hasDetails(currentProduct);
                        }

                        if(!containsDetails)
                            productsToQuery.add(currentProduct);

                    }

                    // This query sits inside the type loop; with the single "Subscription" group
                    // it runs once.
                    if(productsToQuery.size() > 0)
                        QuerySkuDetails(productsToQuery, BillingClient.SkuType.SUBS);
                }
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing "Products" object ends the whole call here with only a
            // log entry.
            NmgDebug.e(TAG, "Failed to retrieve product ids", e);
        }
    }
    /**
     * Returns false, so the caller treats the activity result as unhandled; Play Billing results
     * arrive through onPurchasesUpdated instead.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }


    @Override
    public void onActivityResume() {
    }


    /**
     * Ends the connection and drops the client. After this, CheckBillingClientState returns false,
     * so purchase, restore and consume requests return early.
     */
    @Override
    public void Dispose() {
        if (m_billingClient != null){
            m_billingClient.endConnection();
        }
        m_billingClient = null;
    }

    /**
     * Starts a restore that queries owned INAPP purchases and then, if supported, SUBS purchases,
     * with each step chained through AdvanceRequestPurchaseState. A call made while a restore is
     * running, or while the client is not ready, is ignored.
     */
    @Override
    public void RestorePurchases() {
        NmgDebug.v(TAG, "RestorePurchases");


        if (m_isRestoringPurchases) {
            NmgDebug.e(TAG, "Can't Restore Purchases... Already busy doing it!");
            return;
        }

        if(!CheckBillingClientState()){
            NmgDebug.e(TAG, "Can't Restore Purchases... Billing System Not Ready");
            return;
        }

        m_restorePurchaseState = null;

        if(m_billingServiceSupportsConsumables)
            m_restorePurchaseState = BillingClient.SkuType.INAPP;
        else if(m_billingServiceSupportsSubscriptions)
            m_restorePurchaseState = BillingClient.SkuType.SUBS;


        // If neither type is supported, the state stays null and no restore begins, so the busy
        // flag is not set.
        if(m_restorePurchaseState != null){
            m_isRestoringPurchases = true;
            RequestQueryPurchases(m_restorePurchaseState);
        }
    }

    /**
     * Moves the restore to its next type: INAPP goes to SUBS when subscriptions are supported and
     * to null otherwise, and SUBS goes to null. At null it passes every owned SKU in the Inventory
     * to ProcessConsumables and clears the busy flag so another restore may start.
     */
    private void AdvanceRequestPurchaseState(){

        String nextState;
        switch (m_restorePurchaseState){
            case BillingClient.SkuType.INAPP:
                nextState = m_billingServiceSupportsSubscriptions ? BillingClient.SkuType.SUBS : null;
                break;
            case BillingClient.SkuType.SUBS:
                nextState = null;
                break;
            default:
                nextState = null;
                break;
        }

        synchronized (m_restorePurchaseState){
            m_restorePurchaseState = nextState;
        }
        // A next type starts its own query, whose callback calls back into this method; the chain
        // therefore runs at most two queries per restore.
        if (nextState != null){
            RequestQueryPurchases(nextState);
        } else {
            // The final pass covers every owned SKU, including those stored by earlier purchases,
            // so pending consumes and acknowledgements are retried.
            List<String> allPurchases = new ArrayList<String>();
            synchronized(m_purchaseInventory){
                allPurchases = m_purchaseInventory.getAllOwnedSkus();
            }
            ProcessConsumables(allPurchases);
            m_isRestoringPurchases = false;

            NmgDebug.i(TAG, "Inventory query complete and successful.");

        }
    }

    /**
     * For each purchase, checks the signed JSON against the Play public key through
     * NmgIAP.VerifyPurchase; SKUs starting with "android.test." are accepted without a valid
     * signature. Verified SKUs are added to the product list, stored in the Inventory, reported
     * through OnBuyFeatureReceiptValidated and returned. For example, "coins" with a good
     * signature and "gems" with a bad one returns ["coins"].
     */
    private ArrayList<String> validatePurchaseList(List<Purchase> purchasesIn){
        //use temp dict for consumables
        ArrayList<String> productsOnly  = new ArrayList<String>();

        for (int counter = 0; counter < purchasesIn.size(); counter++) {
            Purchase purchase = purchasesIn.get(counter);

            // Only the first SKU of each purchase is used for verification, storage and reporting.
            String purchaseSKU = purchase.getSkus().get(0);

            boolean skuIsVerified = false;
            String purchaseDataString = purchase.getOriginalJson();
            String dataSignatureString = purchase.getSignature();

            synchronized (m_billingClient) {
                // Check the signature against the public key, supplied by the google store.
                skuIsVerified = NmgIAP.VerifyPurchase(
                        NmgMarketplaceGooglePlay.UnobfuscatedPublicKey(),
                        purchaseDataString,
                        dataSignatureString);

                if (skuIsVerified) {
                    NmgDebug.d(TAG, " SKU is verified: " + purchaseSKU);
                } else {
                    //test skus work - but they dont sign
                    if (purchaseSKU.startsWith("android.test.")) {
                        skuIsVerified = true;
                        NmgDebug.d(TAG, "Test SKU is verified: " + purchaseSKU);
                    } else {
                        NmgDebug.w(TAG, "Purchase signature verification failed for item (" + purchaseSKU + "). Skipping item.");
                    }
                }

                NmgDebug.v(TAG, "[sku=" + purchaseSKU +
                        ", purchaseData=" + purchaseDataString +
                        ", dataSignature=" + dataSignatureString +
                        "]");
            }

            if (skuIsVerified) {
                productsOnly.add(purchaseSKU);

                //Add new SKUs to product list
                synchronized (m_productList) {
                    if (!m_productList.contains(purchaseSKU)){
                        NmgDebug.v(TAG, "SKU added to product list: " + purchaseSKU);
                        m_productList.add(purchaseSKU);
                    }

                }

                //add purchase to inventory
                synchronized (m_purchaseInventory){
                    // An existing entry for the SKU is left in place, so the first Purchase stored
                    // for a SKU stays until onConsumeResponse erases it.
                    if(!m_purchaseInventory.hasPurchase(purchaseSKU)){
                        NmgDebug.v(TAG, "Purchase added to inventory: " + purchase);

                        Purchase newPurchase = null;
                        try {
                            // The copy is rebuilt from the original JSON and signature. On
                            // JSONException the item is not stored, yet it is still returned and
                            // reported as validated.
                            newPurchase = new Purchase(purchaseDataString,dataSignatureString);
                        } catch (JSONException e) {
                            NmgDebug.e(TAG, "JSONException creating new Purchase for Inventory", e);
                        }
                        if(newPurchase != null){
                            m_purchaseInventory.addPurchase(newPurchase, purchaseSKU);
                        }
                    }
                }

                synchronized (m_billingClient) {

                    NmgIAP.OnBuyFeatureReceiptValidated(
                            purchaseSKU,
                            dataSignatureString,
                            purchaseDataString);
                }
            }
        }

        return productsOnly;
    }


    /**
     * Asks Play for the owned purchases of one type. On OK, the verified SKUs are stored and any
     * that lack details are queried. Every outcome, including a client that is not ready or a null
     * result, advances the restore sequence, so a failed step does not leave the busy flag set.
     */
    private void RequestQueryPurchases(final String queryString) {

        if(!CheckBillingClientState()){
            NmgDebug.e(TAG, "Can't Request Query Purchases... Billing System Not Ready");
            AdvanceRequestPurchaseState();
            return;
        }

        m_billingClient.queryPurchasesAsync(queryString, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                if(billingResult != null){
                    int responseCode = billingResult.getResponseCode();
                    String responseDescription = billingResult.getDebugMessage();
                    NmgDebug.v(TAG, String.format("onQueryPurchasesResponse: %s %s", responseCode, responseDescription));
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        NmgDebug.e(TAG, String.format("ERROR onQueryPurchasesResponse: %s %s", responseCode, responseDescription));
                    } else {
                        ArrayList<String> verifiedProducts = validatePurchaseList(purchasesList);
                        // QuerySkuDetails drops SKUs whose details are already held, so only newly
                        // seen purchases cause a request.
                        QuerySkuDetails(verifiedProducts, queryString);
                    }
                }
                AdvanceRequestPurchaseState();
            }
        });
    }


    /**
     * Looks up the stored Purchase for each SKU and asks NmgIAP whether the product is consumable.
     * Consumables are collected and sent to ConsumeItems in one call. A non-consumable is
     * acknowledged only if it is PURCHASED and not yet acknowledged. For example, ["coins",
     * "noads"] with "noads" unacknowledged sends one acknowledge and one ConsumeItems call for
     * "coins".
     */
    private void ProcessConsumables(List<String> purchases) {

        if(!CheckBillingClientState()){
            NmgDebug.e(TAG, "Can't Process Consumables Purchases... Billing System Not Ready");
            return;
        }

        boolean isConsumable = false;
        List<Purchase> consumablePurchases = new ArrayList<Purchase>();
        for (String currentPurchaseSKU: purchases) {

            isConsumable = false;
            Purchase currentPurchase;
            synchronized (m_purchaseInventory){
                currentPurchase = m_purchaseInventory.getPurchase(currentPurchaseSKU);
            }
            synchronized (m_billingClient) {
                isConsumable = NmgIAP.IsProductConsumable(currentPurchaseSKU);
            }
            if (isConsumable){
                consumablePurchases.add(currentPurchase);
            } else {
                // non-consumables require an acknowledge request.
                if (currentPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !currentPurchase.isAcknowledged()){
                    AcknowledgePurchaseParams acknowledgeParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(currentPurchase.getPurchaseToken())
                                    .build();

                    m_billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                            // The result is only logged; the Inventory entry is kept either way,
                            // so the item still counts as purchased.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                NmgDebug.v(TAG, "Purchase Acknowledge successful.");
                            } else {
                                NmgDebug.e(TAG, "Purchase Acknowledge ERROR: " + billingResult.getDebugMessage());
                            }
                        }
                    });
                }
            }
        }

        if(consumablePurchases.size() > 0){
            ConsumeItems(consumablePurchases);
        }

        NmgDebug.v(TAG,  "Inventory query successful.");

    }

    /**
     * Returns PURCHASE_ITEM_FAILED when the client is not ready or the Inventory has no SKU
     * details for the id, since details come only from the earlier async queries. Otherwise it
     * raises the async counter, records the pending SKU, opens the Play purchase flow and returns
     * PURCHASE_ITEM_REQUESTED. The outcome arrives later in onPurchasesUpdated, which lowers the
     * counter again. developerPayload is only logged.
     */
    @Override
    public int RequestPurchase(String productId, String developerPayload) {
        int returnCode = NmgIAP.PURCHASE_ITEM_FAILED;
        if(!CheckBillingClientState()){
            NmgDebug.e(TAG, "Can't purchase SKU (" + productId + "). Billing System Not Ready");
            return returnCode;
        }

        SkuDetails details = null;
        synchronized (m_purchaseInventory){
            if(m_purchaseInventory.hasDetails(productId)){
                details = m_purchaseInventory.getSkuDetails(productId);
            }
        }

        if(details == null){
            NmgDebug.e(TAG, "Can't purchase SKU (" + productId + "). Details not listed in our Inventory???");
            return returnCode;
        }

        NmgDebug.d(TAG,  "Request purchase: " + productId);
        NmgDebug.v(TAG,  "[sku=" + productId +
                ", developerPayload=" + developerPayload +
                "]");

        // The counter is raised before the flow opens, so the NmgIAP start notice comes before any
        // purchase callback can lower it.
        UpdateNumConcurrentAsyncRequests(1, "RequestPurchase started.");
        m_currentPendingPurchaseSku = productId;

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(details)
                .build();

        m_billingClient.launchBillingFlow(m_hostActivity, flowParams);
        returnCode = NmgIAP.PURCHASE_ITEM_REQUESTED;

        return returnCode;
    }


    private void ConsumeItems(List<Purchase> purchases) {
        NmgDebug.v(TAG,  "ConsumeItems");
        if(!CheckBillingClientState()){
            NmgDebug.e(TAG, "Can't consume Items... Billing System Not Ready");
            return;
        }

        // Each purchase that has a non-empty token and is not already being consumed is marked in
        // flight, counted, and sent to consumeAsync.
        for (final Purchase consumable : purchases) {

            final String sku = consumable.getSkus().get(0);
            final String token = consumable.getPurchaseToken();

            synchronized (m_currentlyConsumingItems){
                if (m_currentlyConsumingItems.contains(consumable)) {
                    NmgDebug.i(TAG, "Don't consume SKU (" + sku + ")." + " It is already being consumed now!");
                    continue;
                }
            }

            NmgDebug.v(TAG, "Attempting consumption of SKU (" + sku + ").");

            // A purchase with a null or empty token is only warned about; it is neither counted
            // nor marked in flight.
            if (token != null && !token.equals("")){

                synchronized (m_currentlyConsumingItems) {
                    m_currentlyConsumingItems.add(consumable);
                }

                UpdateNumConcurrentAsyncRequests(1, "ConsumeItem started.");
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(token)
                                .build();

                m_billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult result, String purchaseToken) {
                        NmgDebug.v(TAG, "onConsumeResponse");
                        // A successful consume erases the SKU from the Inventory, so
                        // GetIsItemPurchased turns false and the next purchase of that SKU can be
                        // stored.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            NmgDebug.d(TAG, "Successfully consumed SKU (" + sku + ").");
                            synchronized (m_purchaseInventory){
                                m_purchaseInventory.erasePurchase(sku);
                            }
                        } else {
                            String responseDescription = result.getDebugMessage();
                            NmgDebug.e(TAG, "Cannot consume SKU (" + sku + ")." + responseDescription);
                        }

                        // Runs on both success and failure, so a failed consume can be retried by
                        // a later ProcessConsumables call.
                        synchronized (m_currentlyConsumingItems) {
                            m_currentlyConsumingItems.remove(consumable);
                        }
                        UpdateNumConcurrentAsyncRequests(-1, "ConsumeItem finished.");
                    }
                });

            } else {
                NmgDebug.w(TAG, "Can't consume SKU (" + sku + "). No token.");
            }
        }

    }

    /**
     * Linear search over the owned SKUs in the Inventory. A consumable stops counting as purchased
     * once its consume succeeds.
     */
    @Override
    public synchronized boolean GetIsItemPurchased(String sku) {
        boolean isPurchased = false;
        if (m_purchaseInventory != null) {
            List<String> allOwnedSkus = m_purchaseInventory.getAllOwnedSkus();
            for (String ownedSku : allOwnedSkus){
                if (sku.equals(ownedSku)){
                    isPurchased = true;
                    break;
                }
            }
        }
        return isPurchased;
    }

    /**
     * Returns the price as a plain number with no currency symbol, or null when no details are
     * held for the SKU.
     */
    @Override
    public synchronized String GetLocalisedPriceString(String sku) {
        String localisedPrice = null;
        if (m_purchaseInventory != null){
            SkuDetails details = m_purchaseInventory.getSkuDetails(sku);

            if (details != null){
                //divide by 1000000 to extract value
                localisedPrice = Float.toString(details.getPriceAmountMicros()/1000000.0f);
            }
        }
        return localisedPrice;
    }

    /**
     * Returns the price string formatted by Play, with its currency symbol, or null when no
     * details are held for the SKU.
     */
    @Override
    public synchronized String GetLocalisedPriceStringWithSymbol(String sku) {
        String localisedPrice = null;
        if (m_purchaseInventory != null){
            SkuDetails details = m_purchaseInventory.getSkuDetails(sku);

            if (details != null){
                localisedPrice = details.getPrice();
            }
        }
        return localisedPrice;
    }

    /**
     * Returns the ISO 4217 currency code of the price, such as "USD", or null when no details are
     * held for the SKU.
     */
    @Override
    public synchronized String GetLocalisedPriceStringISOCurrencyCode(String sku) {
        String ISOCurrencyCode = null;
        if (m_purchaseInventory != null) {
            SkuDetails details = m_purchaseInventory.getSkuDetails(sku);
            if (details != null){
                ISOCurrencyCode = details.getPriceCurrencyCode();
            }
        }
        return ISOCurrencyCode;
    }

    /**
     * Synchronized on the class, because the counter is static. For example, a purchase goes from
     * 0 to 1 and fires OnStartAsyncOperation; its consume, started inside onPurchasesUpdated, goes
     * from 1 to 2; the purchase finishing goes from 2 to 1; and the consume response goes from 1
     * to 0 and fires OnFinishAsyncOperation.
     */
    private static synchronized void UpdateNumConcurrentAsyncRequests(int delta, String reason)
    {
        int previousAsyncRequests = s_numConcurrentAsyncRequests;
        s_numConcurrentAsyncRequests += delta;

        if ( previousAsyncRequests == 0 && s_numConcurrentAsyncRequests > 0)
        {
            // Start a new sequence of async requests.
            NmgIAP.OnStartAsyncOperation();
        }

        NmgDebug.v(TAG, "Async Requests: " + previousAsyncRequests + " to " + s_numConcurrentAsyncRequests + ". Reason: " + reason);

        // Checked after every update, so any change that leaves the count at zero sends a finish
        // notice.
        if (s_numConcurrentAsyncRequests == 0)
        {
            // All async requests are complete.
            NmgIAP.OnFinishAsyncOperation();
        }
    }
}
