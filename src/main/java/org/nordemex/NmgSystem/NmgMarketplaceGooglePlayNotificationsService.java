/*
 * Turns incoming GCM messages into scheduled local notifications. onMessageReceived ignores empty
 * data and normalises a copy of the bundle with SanitisePushNotificationExtras. It then reads
 * message and badgeNumber from that copy, copies every key into a JSON object, and passes all of
 * it to NmgNotification.SchedulePushNotification.
 */
package org.nordemex.NmgSystem;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

public class NmgMarketplaceGooglePlayNotificationsService extends GcmListenerService {

    private static final String TAG = "NmgMarketplaceGooglePlayNotificationsService";

    @Override
    public void onDeletedMessages() {
        NmgDebug.w(TAG, "Messages deleted on server.");
    }

    @Override
    public void onSendError(String msg_id, String error) {
        NmgDebug.w(TAG, "Send error \"" + error + "\" occurred for message id:" + msg_id);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        if (data == null || data.isEmpty()) {
            return;
        }

        NmgDebug.d(TAG, "Device received a message with data: " + data.toString());

        Bundle sanitisedExtras = SanitisePushNotificationExtras(data);

        JSONObject dataJSON = new JSONObject();

        String message = sanitisedExtras.getString("message");
        // getInt falls back to 0 when badgeNumber is absent or is still not an int after
        // sanitising.
        int badgeNumber = sanitisedExtras.getInt("badgeNumber", 0);

        // Convert data into a JSON object.
        for (String key : sanitisedExtras.keySet()) {
            try {
                // A key that JSONObject rejects is logged and skipped; the remaining keys are
                // still added.
                dataJSON.put(key, sanitisedExtras.get(key));
            }
            catch (JSONException e) {
                NmgDebug.w(TAG, "Cannot add new JSON entry: '" + key + "' : " + sanitisedExtras.get(key).toString(), e);
            }
        }

        // The notification ID is derived from the text. For example, "Hi" has hash 72*31+105 =
        // 2337, giving "PN2337", while a null message gives "PN0", and equal texts share an ID.
        NmgNotification.SchedulePushNotification(this, "PN" + ((message != null) ? message.hashCode(): 0), message, "", null, badgeNumber, dataJSON.toString());
    }

    private Bundle SanitisePushNotificationExtras(Bundle messageExtras) {
        // Works on a clone, so the bundle the service was handed is left unchanged.
        Bundle extrasClone = (Bundle) messageExtras.clone();
        try {
            // Make a Meldelix push notification match what we want.
            String payloadString = extrasClone.getString("payload");
            NmgDebug.v(TAG, "payloadString: " + payloadString);
            // When payload holds JSON with an android object, its alert is copied to message and
            // its badge to badgeNumber. A JSON failure part-way is logged and leaves any earlier
            // put in place, so message can be set without badgeNumber.
            if (payloadString != null) {
                JSONObject payloadJSON = new JSONObject(payloadString);
                JSONObject androidJSON = payloadJSON.getJSONObject("android");

                String alert = androidJSON.getString("alert");
                if (alert != null) {
                    extrasClone.putString("message", alert);
                }

                extrasClone.putInt("badgeNumber", androidJSON.getInt("badge"));
            }
        }
        catch (Exception e) {
            NmgDebug.w(TAG, "Failed to convert Meldelix PN to expected format.", e);
        }

        // Convert badge number string to an integer.
        try {
            if (extrasClone.containsKey("badgeNumber")) {
                Object badgeNumber = extrasClone.get("badgeNumber");
                if (badgeNumber != null) {
                    if (badgeNumber instanceof String) {
                        String badgeNumberString = (String) badgeNumber;

                        // The key is removed before parseInt runs. For "3" the key becomes the int
                        // 3, but for "x" parsing throws after the removal, and the key is gone.
                        extrasClone.remove("badgeNumber");
                        extrasClone.putInt("badgeNumber", Integer.parseInt(badgeNumberString));
                    }
                }
            }
        }
        catch (Exception e) {
            NmgDebug.w(TAG, "Failed to convert badge string to integer.", e);
        }

        return extrasClone;
    }
}
