// Stand-in for the Meldelix mobile ads SDK's manager, as NmgZade calls it: starts for an app with
// its authorisation, keeps the user's auth and Facebook details and the delegate that processes
// credits, creates the ads of a slot and completes credits. Its ad server starts empty: a slot has
// an ad only once a test puts one there (putAd). An ad shown stays up until a test clicks or closes
// it; closing a rewarded ad after its media completed credits the slot. A test may make the server
// refuse credit completions (refuseCredits).
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MeldelixAdsManager
{
	private static boolean s_started = false;
	private static ZapAnonymousAuthorization s_authorization = null;
	private static String s_appId = null;
	private static int s_gameVersion = 0;
	private static String s_snid = null;
	private static String s_zid = null;
	private static String s_authToken = null;
	private static String s_facebookId = null;
	private static String s_facebookToken = null;
	private static AdsDelegate s_adsDelegate = null;
	private static final Set<String> s_ads = new HashSet<String>();
	private static Ad s_shown = null;
	private static int s_refusals = 0;
	private static final List<IncentivizedCredit> s_processedCredits = new ArrayList<IncentivizedCredit>();

	static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void start(Activity activity, ZapAnonymousAuthorization authorization, String appId, int gameVersion)
	{
		s_authorization = authorization;
		s_appId = appId;
		s_gameVersion = gameVersion;
		s_started = true;
	}

	public static void setUserAuthInfo(String snid, String zid, String authToken)
	{
		s_snid = snid;
		s_zid = zid;
		s_authToken = authToken;
	}

	public static void setAdsDelegate(AdsDelegate delegate)
	{
		s_adsDelegate = delegate;
	}

	public static void setFacebookId(String facebookId)
	{
		s_facebookId = facebookId;
	}

	public static void setFacebookToken(String facebookToken)
	{
		s_facebookToken = facebookToken;
	}

	public static InterstitialAd createInterstitialAd(Activity activity, String adSlotName)
	{
		return new InterstitialAd(activity, adSlotName);
	}

	public static PrestitialAd createPrestitialAd(Activity activity, String adSlotName)
	{
		return new PrestitialAd(activity, adSlotName);
	}

	public static RewardedAd createRewardedAd(Activity activity, String adSlotName)
	{
		return new RewardedAd(activity, adSlotName);
	}

	public static void completeActivity(Activity activity, final IncentivizedCredit credit, final CompleteActivityListener listener)
	{
		post(new Runnable()
		{
			public void run()
			{
				if (s_refusals > 0)
				{
					s_refusals--;
					listener.onCompleteActivityFailure("credit refused: " + credit.getAdSlotName());
				}
				else
				{
					listener.onCompleteActivitySuccess(new IncentivizedReward(credit));
				}
			}
		});
	}

	public static void onProcessedCredit(IncentivizedCredit credit)
	{
		s_processedCredits.add(credit);
	}

	/** Loading an ad takes the slot's ad from the server; nothing loads before start. */
	static boolean takeAd(String adSlotName)
	{
		return s_started && s_ads.remove(adSlotName);
	}

	static void shown(Ad ad)
	{
		s_shown = ad;
	}

	static void credit(String adSlotName)
	{
		if (s_adsDelegate != null)
			s_adsDelegate.processCredit(new IncentivizedCredit(adSlotName));
	}

	/** Tests: the ad server gets an ad for this slot. */
	public static void putAd(String adSlotName)
	{
		s_ads.add(adSlotName);
	}

	/** Tests: the user clicks the ad on screen. */
	public static void clickShownAd()
	{
		Ad shown = s_shown;
		s_shown = null;
		if (shown != null)
			shown.clicked();
	}

	/** Tests: the user closes the ad on screen, its media played to the end or not. */
	public static void closeShownAd(boolean mediaCompleted)
	{
		Ad shown = s_shown;
		s_shown = null;
		if (shown != null)
			shown.dismissed(mediaCompleted);
	}

	/** Tests: the server refuses the next count credit completions. */
	public static void refuseCredits(int count)
	{
		s_refusals = count;
	}

	/** For tests. */
	public static List<IncentivizedCredit> getProcessedCredits()
	{
		return s_processedCredits;
	}

	/** For tests. */
	public static String getFacebookId()
	{
		return s_facebookId;
	}

	/** For tests. */
	public static String getFacebookToken()
	{
		return s_facebookToken;
	}
}
