/*
 * Request codes passed to startActivityForResult and similar calls; they come back in
 * onActivityResult so each handler can recognise its own result.
 */
package org.nordemex.NmgSystem;

public class NmgActivityResultCodes
{
	private static final String TAG = "NmgActivityResultCodes";
	
	/**
	 * Values must stay distinct from one another, because receivers pick out their result by
	 * request code alone. For example, NmgContactList answers only to 56837.
	 */
	public final static	int GOOGLE_RECOVER_FROM_AUTH_ERROR_REQUEST = 1001;

	public final static	int GPGS_CONNECTION_RESOLVE_REQUEST = 9001;
	
	public final static int GPGS_ACHIEVEMENTS_REQUEST = 65281;
	public final static int GPGS_LEADERBOARDS_REQUEST = 65282;
	
	public final static	int GOOGLE_RECOVER_FROM_PLAY_SERVICES_ERROR_REQUEST = 3001;
	public final static	int GOOGLE_PURCHASE_REQUEST = 97179;
	
	public final static	int TWITTER_POST_REQUEST = 6367;
	
	public final static int MAIL_CLIENT_REQUEST = 56833;
	public final static int SMS_CLIENT_REQUEST = 56834;
	public final static int STILL_CAPTURE_REQUEST = 56835;
	public final static int BROWSER_CLIENT_REQUEST = 56836;
	public final static int CONTACT_LIST_REQUEST = 56837;
	public final static int PERMISSION_REQUEST = 56838;
	
	public final static int LOCAL_NOTIFICATION_REQUEST = 0x00001111;
	public final static int PUSH_NOTIFICATION_REQUEST = 0x00001112;
	
	public final static int BURSTLY_INTER_REQUEST = 0x0000AE01;
	
	public final static int PLAYHAVEN_INTER_REQUEST = 0x0000AE02;
}
