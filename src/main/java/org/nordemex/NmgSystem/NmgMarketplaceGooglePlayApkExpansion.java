/*
 * Runs a Google Play license check that also returns APK expansion file details, and reports the
 * outcome to native code as a status code plus a JSON string. Authenticate builds the device ID,
 * policy and checker, marks the check as in progress and starts it. The library later calls one of
 * the three callback methods. Each callback sets m_licenseCheckerStatus, formats the reply with
 * ConstructAuthenticateResponseJSON and passes both to the native AuthenticateCallback. The static
 * initialiser binds the native side when the class loads.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

public class NmgMarketplaceGooglePlayApkExpansion {
    
    private static final String TAG = "NmgMarketplaceGooglePlayApkExpansion";
    
    /**
     * Status codes shared with native code; they are the authStatus values sent through
     * AuthenticateCallback and written into the JSON. 0 is the start value, 1 makes Authenticate
     * refuse a second check, and 2 to 5 are set by the callbacks.
     */
    private static final int AUTH_STATUS_NOT_AUTHENTICATED = 0;
    private static final int AUTH_STATUS_IN_PROGRESS = 1;
    private static final int AUTH_STATUS_SUCCESS = 2;
    private static final int AUTH_STATUS_FAILED = 3;
    private static final int AUTH_STATUS_NOT_AUTHORISED = 4;
    private static final int AUTH_STATUS_RETRY_REQUESTED = 5;
    
    //------------------------------------------------------------------------------
    // Member Variables
    //------------------------------------------------------------------------------
    
    private APKExpansionPolicy  m_apkPolicy = null;
    private LicenseChecker      m_licenseChecker = null;
    private LicenseCheckerCallback  m_licenseCheckerCallback = null;
    
    /**
     * Guards against starting a second check while one is running.
     */
    private int     m_licenseCheckerStatus = AUTH_STATUS_NOT_AUTHENTICATED; 
    
    //------------------------------------------------------------------------------
    // Native Callbacks
    //------------------------------------------------------------------------------
    
    private native void AuthenticateCallback(final int authStatus, final String responseJSON);
    
    //------------------------------------------------------------------------------
    // Public Interface
    //------------------------------------------------------------------------------
    
    public boolean Authenticate(Activity hostActivity) {
        // Returns false without starting anything when the permission is missing, when a check is
        // already in progress, or when setup throws. True only means the check was started; the
        // result arrives later through a callback.
        if (!NmgPermissions.QueryPermission(hostActivity, "com.android.vending.CHECK_LICENSE")) {
            NmgDebug.w(TAG, "Authentication failed. Missing required 'com.android.vending.CHECK_LICENSE' permission.");
            return false;
        }
        
        if (m_licenseCheckerStatus == AUTH_STATUS_IN_PROGRESS) {
            return false;
        }
        
        try {
            // The device ID is the three identifiers joined with no separator. Together with the
            // salt and package name it keys the AES helper the policy uses for its stored data.
            String deviceID = String.format("%s%s%s", NmgSystem.GetDeviceIMEI(hostActivity), NmgSystem.GetDeviceAndroidId(hostActivity), NmgSystem.GetDeviceSerial());
            AESObfuscator aesObfuscator = new AESObfuscator(NmgMarketplaceGooglePlay.UnobfuscatedSALT(), NmgSystem.GetApplicationPackage(hostActivity), deviceID);
            
            m_apkPolicy = new APKExpansionPolicy(hostActivity, aesObfuscator);
            
            // Clears what the policy stored from an earlier check, so the expansion data reported
            // afterwards comes from this response.
            m_apkPolicy.resetPolicy();
            
            m_licenseChecker = new LicenseChecker(hostActivity, m_apkPolicy, NmgMarketplaceGooglePlay.UnobfuscatedPublicKey());
            
            // The callbacks read the m_apkPolicy field when they run, not a captured copy, so they
            // format whatever policy the field holds at that moment.
            m_licenseCheckerCallback = new LicenseCheckerCallback() {
                public void allow(int policyReason) {
                    m_licenseCheckerStatus = AUTH_STATUS_SUCCESS;
                    
                    String responseJSON = ConstructAuthenticateResponseJSON(m_licenseCheckerStatus, policyReason, m_apkPolicy);
                    
                    NmgDebug.d(TAG, "Authentication successful.");
                    NmgDebug.v(TAG, responseJSON);
                    
                    AuthenticateCallback(m_licenseCheckerStatus, responseJSON);
                }
                
                public void dontAllow(int policyReason) {
                    
                    // A RETRY reason is kept apart as status 5, and every other refusal reason
                    // becomes status 4. Both statuses carry the reason into the JSON as
                    // licenseCode.
                    if (policyReason == Policy.RETRY) {
                        m_licenseCheckerStatus = AUTH_STATUS_RETRY_REQUESTED;
                        
                        String responseJSON = ConstructAuthenticateResponseJSON(m_licenseCheckerStatus, policyReason, m_apkPolicy);
                        
                        NmgDebug.d(TAG, "Retry requested.");
                        NmgDebug.v(TAG, responseJSON);
                        
                        AuthenticateCallback(m_licenseCheckerStatus, responseJSON);
                    }
                    else {
                        m_licenseCheckerStatus = AUTH_STATUS_NOT_AUTHORISED;
                        
                        String responseJSON = ConstructAuthenticateResponseJSON(m_licenseCheckerStatus, policyReason, m_apkPolicy);
                        
                        NmgDebug.d(TAG, "Authentication rejected.");
                        NmgDebug.v(TAG, responseJSON);
                        
                        AuthenticateCallback(m_licenseCheckerStatus, responseJSON);
                    }
                }
                
                public void applicationError(int errorCode) {
                    m_licenseCheckerStatus = AUTH_STATUS_FAILED;

                    // The name appears only in the log line; native code gets status 3 and a
                    // licenseCode of -1, not the error code.
                    String errorMessage = "";
                    switch (errorCode) {
                        case LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS:
                            errorMessage = "ERROR_CHECK_IN_PROGRESS";
                            break;
                            
                        case LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME:
                            errorMessage = "ERROR_INVALID_PACKAGE_NAME";
                            break;

                        case LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY:
                            errorMessage = "ERROR_INVALID_PUBLIC_KEY";
                            break;
                            
                        case LicenseCheckerCallback.ERROR_MISSING_PERMISSION:
                            errorMessage = "ERROR_MISSING_PERMISSION";
                            break;
                            
                        case LicenseCheckerCallback.ERROR_NON_MATCHING_UID:
                            errorMessage = "ERROR_NON_MATCHING_UID";
                            break;
                            
                        case LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED:
                            errorMessage = "ERROR_NOT_MARKET_MANAGED";
                            break;
                            
                        default:
                            errorMessage = "unknown error";
                            break;
                    }
                    
                    String responseJSON = ConstructAuthenticateResponseJSON(m_licenseCheckerStatus, -1, m_apkPolicy);
                    
                    NmgDebug.d(TAG, "Authentication failed. (" + errorMessage + ")");
                    NmgDebug.v(TAG, responseJSON);
                    
                    AuthenticateCallback(m_licenseCheckerStatus, responseJSON);
                }
            }; 
            
            // Set before checkAccess so that an Authenticate call made while the check runs
            // returns false; the callbacks replace it with a final status.
            m_licenseCheckerStatus = AUTH_STATUS_IN_PROGRESS;
            
            m_licenseChecker.checkAccess(m_licenseCheckerCallback);
        }
        catch (Exception e) {
            NmgDebug.e(TAG, "Authenticate encountered exception.", e);
            return false;
        }
        return true;
    }
    
    /**
     * Builds the JSON text by hand. With one expansion file, status 2, reason R, url U, name F and
     * size 9 give { "authStatus":2, "licenseCode":R, "expansionFiles": [{ "url": "U", "fileName":
     * "F", "fileSize": 9}] }. With a null policy or no expansion URLs the array is left out, as in
     * { "authStatus":3, "licenseCode":-1 }.
     */
    protected static String ConstructAuthenticateResponseJSON(int policyState, int policyReason, APKExpansionPolicy apkPolicy) {
        StringBuilder response = new StringBuilder();

        response.append("{ \"authStatus\":" + policyState + ", \"licenseCode\":" + policyReason);
        
        if (apkPolicy != null && apkPolicy.getExpansionURLCount() > 0) {
            response.append(", \"expansionFiles\": [");

            for (int i = 0; i < apkPolicy.getExpansionURLCount(); ++i) {
                    response.append("{ " + "\"url\": \"" + apkPolicy.getExpansionURL(i)      + "\"" + ", " + "\"fileName\": \"" + apkPolicy.getExpansionFileName(i) + "\"" + ", " + "\"fileSize\": " + apkPolicy.getExpansionFileSize(i));
                    response.append("}");
                    
                    // A comma follows every entry except the last, so two files give
                    // [{...},{...}].
                    if (i < apkPolicy.getExpansionURLCount()-1)
                            response.append(",");
            }

            response.append("]");
        }

        response.append(" }");
        return response.toString();
    }
    
    //------------------------------------------------------------------------------
        // Native Interface
    //------------------------------------------------------------------------------
    private static native void onNativeInit(final Class<?> jNmgClass);

    // Static Initialiser to setup JNI
    static {
        // Runs once when the class is loaded and hands the class object to native code, before any
        // instance can call Authenticate.
        onNativeInit(NmgMarketplaceGooglePlayApkExpansion.class);
    }

    //------------------------------------------------------------------------------
}
