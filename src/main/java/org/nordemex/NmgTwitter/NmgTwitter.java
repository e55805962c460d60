package org.nordemex.NmgTwitter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgPermissions;

import twitter4j.DirectMessage;
import twitter4j.Relationship;
import twitter4j.StallWarning;
import twitter4j.StatusDeletionNotice;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.UserStreamListener;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class NmgTwitter implements NmgActivityEventsReceiver {

   static {
      onNativeInit(NmgTwitter.class);
   }

   //
   // Result states for native callbacks
   //
   static private final int STATE_INVALID = 0;
   static private final int STATE_IN_PROGRESS = 1;
   static private final int STATE_FAILED = 2;
   static private final int STATE_CANCELLED = 3;
   static private final int STATE_REAUTHENTICATE = 4;
   static private final int STATE_SUCCESS = 5;

   //
   // Http Status codes returned from queries to the Twitter4J API
   //
   static private final int STATUS_CODE_OK = 200;
   static private final int STATUS_CODE_BAD_REQUEST = 400;
   static private final int STATUS_CODE_UNAUTHORIZED = 401;
   static private final int STATUS_CODE_FORBIDDEN = 403;
   static private final int STATUS_CODE_NOT_FOUND = 404;
   static private final int STATUS_CODE_RATE_LIMIT = 420;
   static private final int STATUS_CODE_RATE_LIMIT_2 = 429;
   static private final int STATUS_CODE_GENERIC_ERROR = -1;
   static private final int STATUS_CODE_UNKNOWN_ERROR = -100;

   private static final String TWITTER_ACCOUNT_TYPE = "com.twitter.android.auth.login";
   private static final String TWITTER_OFFICIAL_CLIENT_PACKAGE = "com.twitter.android";

   private static final String TAG = "NmgTwitter";

   private static Activity m_hostActivity = null;

   //
   // Twitter4J consumer details and related
   //
   private String m_consumerToken = null;
   private String m_consumerTokenSecret = null;
   private String m_oauthCallbackScheme = null;
   private String m_oauthCallbackUrl = null;
   private OAuthConsumer m_oauthConsumer = null;
   private OAuthProvider m_oauthProvider = null;

   private String m_accountName = "";

   //
   // Twitter4J query client object (used to query the Twitter API)
   //
   private Twitter m_twitterClient = null;

   //
   // Handle to the Twitter post activity, if queried availability succeeds
   //
   private ActivityInfo m_twitterPostActivity = null;

   //
   // Our user stream object that will be used for validating our post requests
   //
   private static TwitterStream m_userStream = null;

   //
   // Static handle to a timer we will by using to check if a requested post query was sent or not
   //
   private static Timer m_checkDidTweetTimer = null;

   //
   // Current count for how many times we have tried to check whether the user submitted a post request
   //
   private int m_checkDidTweetNumTries = 0;

   //
   // Define the delay (in ms) between periodic calls to check whether the user submitted a post request, and how often we should do this
   //
   private final int CHECK_DID_TWEET_DELAY = 2000;
   private final int CHECK_DID_TWEET_TRIES_COUNT = 5;

   //
   // Callback for user stream events
   //
   static UserStreamListener s_userStreamListener = new UserStreamListener() {
      @Override
      public void onStatus(twitter4j.Status status) {
         NmgDebug.v(TAG, "onStatus [status=" + status + "]");
         try {
            synchronized (NmgTwitter.class) {
               // Reports success only while a tweet check is pending and only for a status of the
               // stream's own user: the user stream also delivers the statuses of followed
               // accounts, and a status that arrives when no post was requested is ignored.
               if (m_checkDidTweetTimer != null && status.getUser().getId() == m_userStream.getId()) {
                  TweetCallbackCancellingTimer(STATE_SUCCESS);
               }
            }
         } catch (TwitterException e) {
            NmgDebug.e(TAG, "Unable to get the user of the user stream", e);
         }
      }

      @Override
      public void onDeletionNotice(long directMessageId, long userId) {
      }

      @Override
      public void onDeletionNotice(StatusDeletionNotice statusDeletionNotice) {
      }

      @Override
      public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
      }

      @Override
      public void onScrubGeo(long userId, long upToStatusId) {
      }

      @Override
      public void onException(Exception e) {
         NmgDebug.e(TAG, "onException", e);
      }

      @Override
      public void onBlock(User source, User blockedUser) {
      }

      @Override
      public void onDirectMessage(DirectMessage directMessage) {
      }

      @Override
      public void onFavorite(User source, User target, twitter4j.Status favoritedStatus) {
      }

      @Override
      public void onFavoritedRetweet(User source, User target, twitter4j.Status favoritedRetweeet) {
      }

      @Override
      public void onFollow(User source, User followedUser) {
         NmgDebug.v(TAG, "onFollow [source=" + source + ", followedUser=" + followedUser + "]");
      }

      @Override
      public void onFriendList(long[] friendIds) {
      }

      @Override
      public void onQuotedTweet(User source, User target, twitter4j.Status quotingTweet) {
      }

      @Override
      public void onRetweetedRetweet(User source, User target, twitter4j.Status retweetedStatus) {
      }

      @Override
      public void onStallWarning(StallWarning stallWarning) {
      }

      @Override
      public void onUnblock(User source, User unblockedUser) {
      }

      @Override
      public void onUnfavorite(User arg0, User arg1, twitter4j.Status arg2) {
      }

      @Override
      public void onUnfollow(User source, User unfollowedUser) {
         NmgDebug.v(TAG, "onUnfollow [source=" + source + ", unfollowedUser=" + unfollowedUser + "]");
      }

      @Override
      public void onUserDeletion(long arg0) {
      }

      @Override
      public void onUserListCreation(User arg0, UserList arg1) {
      }

      @Override
      public void onUserListDeletion(User arg0, UserList arg1) {
      }

      @Override
      public void onUserListMemberAddition(User arg0, User arg1, UserList arg2) {
      }

      @Override
      public void onUserListMemberDeletion(User arg0, User arg1, UserList arg2) {
      }

      @Override
      public void onUserListSubscription(User arg0, User arg1, UserList arg2) {
      }

      @Override
      public void onUserListUnsubscription(User arg0, User arg1, UserList arg2) {
      }

      @Override
      public void onUserListUpdate(User arg0, UserList arg1) {
      }

      @Override
      public void onUserProfileUpdate(User arg0) {
      }

      @Override
      public void onUserSuspension(long arg0) {
      }
   };

   @SuppressWarnings("deprecation")
   public NmgTwitter() {
   }

   /** Get the Twitter status code contained in an exception */
   private int GetStatusCodeFromException(Exception e) {
      int statusCode;

      // OAuth exceptions from signpost carry no HTTP code, so they are mapped to 401 and 400; any
      // other non-Twitter exception gives -100.
      if (e instanceof OAuthNotAuthorizedException) {
         statusCode = STATUS_CODE_UNAUTHORIZED;
      } else if (e instanceof OAuthCommunicationException) {
         statusCode = STATUS_CODE_BAD_REQUEST;
      } else if (e instanceof TwitterException) {
         statusCode = ((TwitterException) e).getStatusCode();
      } else {
         statusCode = STATUS_CODE_UNKNOWN_ERROR;
      }

      NmgDebug.w(TAG, "Status code got from exception: " + statusCode);

      return statusCode;
   }

   /** Determine the activity that will host the Twitter post controller */
   private static ActivityInfo GetTwitterPostActivity(Activity activity) {
      // Look up the share activity of the official Twitter client directly

      ActivityInfo postActivity = null;

      try {
         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("image/*");
         intent.setPackage(TWITTER_OFFICIAL_CLIENT_PACKAGE);
         List<ResolveInfo> resInfos = activity.getPackageManager().queryIntentActivities(intent, 0);
         // The first resolved share activity of the official client is used; null means posting is
         // unsupported, so GetSupported returns false.
         if (resInfos != null && resInfos.size() != 0) {
            postActivity = resInfos.get(0).activityInfo;
         } else {
            postActivity = null;
         }
      } catch (Exception e) {
         NmgDebug.e(TAG, "Failed to locate Twitter post activity", e);
         postActivity = null;
      }

      return postActivity;
   }

   /** Handle start, OAuth callback intents and results of post requests */
   @Override
   public boolean handleActivityEvents(int eventId, Activity originatingActivity, Intent intent, Bundle bundle) {
      switch (eventId) {
         case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START:
            if (m_hostActivity != null) {
               // The Twitter client may have been installed or removed while stopped, so support is
               // looked up again on every start and reported to native code.
               m_twitterPostActivity = GetTwitterPostActivity(m_hostActivity);
               IsSupportedCallback(GetSupported());
            }
            break;
         case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_NEW_INTENT:
            if (intent != null && m_oauthCallbackScheme != null) {
               // Ensure that the intent is our OAuth callback
               final Uri uri = intent.getData();
               // The callback scheme is the lower-cased package name set in Initialise, so other
               // VIEW intents that reach this activity are passed on rather than handled.
               if (uri != null && uri.getScheme().equals(m_oauthCallbackScheme)) {
                  NmgDebug.v(TAG, "OAuth callback received: " + uri);

                  try {
                     // The AsyncTask is started from the main looper because the event may arrive
                     // on another thread; the token exchange itself runs in the background.
                     new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                           new FinaliseOAuthRequestAsyncTask().execute(uri);
                        }
                     });
                  } catch (Exception e) {
                     NmgDebug.e(TAG, "Unable to finalise OAuth authentication", e);
                     RequestAccountAccessCallback(STATE_FAILED, GetStatusCodeFromException(e), null, null, null);
                  }

                  return true;
               }
            }
            break;
         case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT:
            int requestCode = bundle.getInt("requestCode");
            int resultCode = bundle.getInt("resultCode");
            // 6367 is the request code Tweet passes to startActivityForResult, so only results of
            // that post request are handled here; the two values must stay equal.
            if (requestCode == 6367) {
               NmgDebug.d(TAG, "User post request completed: " + resultCode);

               // Instead of trusting the result code, wait for the user stream to report a new status.
               // If none arrives after a number of periodic checks, report the post as cancelled.
               if (m_checkDidTweetTimer != null) {
                  try {
                     TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                           m_checkDidTweetNumTries++;
                           // With a 2000 ms delay and 5 tries, the post is reported cancelled
                           // about 10 seconds after the share activity returns, unless onStatus
                           // reports success first.
                           synchronized (NmgTwitter.class) {
                              if (m_checkDidTweetNumTries >= CHECK_DID_TWEET_TRIES_COUNT && m_checkDidTweetTimer != null) {
                                 NmgTwitter.TweetCallbackCancellingTimer(STATE_CANCELLED);
                              }
                           }
                        }
                     };
                     // The first check runs one delay after the result arrives and then repeats at
                     // the same interval until the try count is reached or a status arrives.
                     m_checkDidTweetTimer.schedule(timerTask, CHECK_DID_TWEET_DELAY, CHECK_DID_TWEET_DELAY);
                  } catch (Exception e) {
                     TweetCallbackCancellingTimer(STATE_FAILED);
                  }
               }

               return true; // eat this event
            }
            break;
      }
      return false;
   }

   //
   // Native callbacks
   //
   static private native void IsSupportedCallback(boolean isSupported);

   static private native boolean RequestAccountAccessCallback(int state, int statusCode, String accountName, String token, String tokenSecret);

   static private native void TweetCallback(int state);

   static private native void GetUserIsFollowingAccountCallback(int state, int statusCode, boolean following, String screenName);

   static private native void FollowCallback(int state, int statusCode, String screenName);

   static private native void onNativeInit(Class<?> clazz);

   /** Notify the native handler that a user post request has completed and reset static timer handle */
   static synchronized private void TweetCallbackCancellingTimer(final int responseState) {
      // The timer is static and also cancelled from the stream listener and the timer task, so it
      // is cleared here, under the class lock they check it under, before the callback to keep a
      // later status or try from reporting the same post twice.
      if (m_checkDidTweetTimer != null) {
         m_checkDidTweetTimer.cancel();
         m_checkDidTweetTimer = null;
      }
      // TweetCallback always runs on the UI thread, whether this is reached from the stream
      // listener, the timer thread or the caller; m_hostActivity must still be set, since after
      // Deinitialise this call throws.
      m_hostActivity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            NmgTwitter.TweetCallback(responseState);
         }
      });
   }

   @SuppressWarnings("deprecation")
   public void CreateUserStreamWithAccessTokens(String accessToken, String accessTokenSecret, boolean debug) {
      AccessToken oauthLiteAccessToken = new AccessToken(accessToken, accessTokenSecret);
      // Requires Initialise to have run first, because m_twitterClient is created there; the REST
      // client and the stream use the same tokens.
      m_twitterClient.setOAuthAccessToken(oauthLiteAccessToken);

      ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
      configurationBuilder.setDebugEnabled(debug);
      configurationBuilder.setOAuthConsumerKey(m_consumerToken);
      configurationBuilder.setOAuthConsumerSecret(m_consumerTokenSecret);
      configurationBuilder.setOAuthAccessToken(accessToken);
      configurationBuilder.setOAuthAccessTokenSecret(accessTokenSecret);

      m_userStream = new TwitterStreamFactory(configurationBuilder.build()).getInstance();

      m_userStream.addListener(s_userStreamListener); // note that we register the callbacks for the user stream here
      // user() returns at once; events arrive later on twitter4j's own thread through
      // s_userStreamListener.
      m_userStream.user(); // non-blocking
   }

   public void Deinitialise() {
      NmgDebug.v(TAG, "Deinitialise");
      // Stops event handling before clearing fields, so no later start or intent uses the nulled
      // client; m_hostActivity is static, so this clears it for every instance.
      NmgActivityEventsBroadcast.UnregisterEventsListener(this);
      // A pending post check is reported cancelled while the host activity is still set, so no
      // later timer try or status reaches the nulled activity.
      if (m_checkDidTweetTimer != null) {
         TweetCallbackCancellingTimer(STATE_CANCELLED);
      }
      m_twitterPostActivity = null;
      m_twitterClient = null;
      m_hostActivity = null;
   }

   public boolean Follow(String targetScreenName) {
      NmgDebug.i(TAG, "Follow: " + targetScreenName);

      boolean success = false;
      int statusCode = STATUS_CODE_OK;
      try {
         // An empty screen name sends no request and ends as a failure with status 200; a null
         // name throws and is handled by the catch below.
         if (!targetScreenName.isEmpty()) {
            m_twitterClient.createFriendship(targetScreenName);
            success = true;
         }
      } catch (Exception e) {
         // Special case: if the targetScreenName is already followed, the exception will return a 403.
         statusCode = GetStatusCodeFromException(e);
         // A 403 on follow is taken to mean the account is already followed, so it is reported as
         // success with statusCode 403.
         if (statusCode == STATUS_CODE_FORBIDDEN) {
            NmgDebug.w(TAG, "Follow request failed: Account appears to already be followed.", e);
            success = true;
         } else if (statusCode == STATUS_CODE_GENERIC_ERROR || statusCode == STATUS_CODE_BAD_REQUEST || statusCode == STATUS_CODE_UNAUTHORIZED) {
            NmgDebug.w(TAG, "Follow request failed: Looks like it needs to reauthenticate.", e);
            FollowCallback(STATE_REAUTHENTICATE, STATUS_CODE_UNAUTHORIZED, targetScreenName);
            return false;
         } else {
            NmgDebug.e(TAG, "Follow request failed.", e);
         }
      }

      if (success) {
         FollowCallback(STATE_SUCCESS, statusCode, targetScreenName);
      } else {
         FollowCallback(STATE_FAILED, statusCode, targetScreenName);
      }

      return success;
   }

   public boolean GetSupported() {
      return m_twitterPostActivity != null;
   }

   public boolean GetUserIsFollowingAccount(String targetScreenName) {
      NmgDebug.d(TAG, "GetUserIsFollowingAccount");

      boolean success = false;
      try {
         String sourceScreenName = m_twitterClient.getScreenName();
         Relationship relationship = m_twitterClient.showFriendship(sourceScreenName, targetScreenName);
         // A null relationship counts as not following but is still reported as a successful
         // query.
         success = relationship != null && relationship.isSourceFollowingTarget();
         GetUserIsFollowingAccountCallback(STATE_SUCCESS, STATUS_CODE_OK, success, targetScreenName);
      } catch (Exception e) {
         NmgDebug.e(TAG, "Follow query failed with thrown exception.", e);

         GetUserIsFollowingAccountCallback(STATE_FAILED, GetStatusCodeFromException(e), false, targetScreenName);
      }

      return success;
   }

   public void Initialise(Activity activity, String consumerToken, String consumerTokenSecret) {
      NmgDebug.v(TAG, "Initialise");
      m_hostActivity = activity;
      m_consumerToken = consumerToken;
      m_consumerTokenSecret = consumerTokenSecret;
      m_oauthCallbackScheme = m_hostActivity.getComponentName().getPackageName().toLowerCase();
      m_oauthCallbackUrl = m_oauthCallbackScheme + "://" + TAG;
      m_twitterPostActivity = GetTwitterPostActivity(m_hostActivity);
      m_twitterClient = new TwitterFactory().getInstance();
      m_twitterClient.setOAuthConsumer(m_consumerToken, m_consumerTokenSecret);
      // Listen for start, new intent and activity result events
      NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_NEW_INTENT | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT);
   }

   public boolean RequestAccountAccess(String savedAccountName, String savedAccountToken, String savedAccountTokenSecret) {
      boolean success = false;

      if (NmgPermissions.QueryPermission(m_hostActivity, "android.permission.GET_ACCOUNTS")) {
         // todo: support accessing more than 1 account?
         AccountManager accountManager = AccountManager.get(m_hostActivity);
         Account accounts[] = accountManager.getAccountsByType(TWITTER_ACCOUNT_TYPE);
         // Only the first Twitter account found is used; if none is found or the permission is
         // missing, m_accountName keeps its previous value, which is empty until an account has
         // been seen.
         if (accounts.length > 0) {
            m_accountName = accounts[0].name;
         }
      } else {
         NmgDebug.w(TAG, "Could not get registered Twitter account(s). Missing GET_ACCOUNTS permission.");
      }

      if (!m_accountName.isEmpty()) {
         NmgDebug.d(TAG, "Requesting OAuth authentication for account: " + m_accountName);

         m_oauthConsumer = new CommonsHttpOAuthConsumer(m_consumerToken, m_consumerTokenSecret);
         // The OAuth endpoints are twitter4j's settings (twitter4j.oauth.*URL), Twitter's own by default.
         m_oauthProvider = new CommonsHttpOAuthProvider(m_twitterClient.getConfiguration().getOAuthRequestTokenURL(),
                                                        m_twitterClient.getConfiguration().getOAuthAccessTokenURL(),
                                                        m_twitterClient.getConfiguration().getOAuthAuthorizationURL());

         // Saved tokens are reused only when they belong to the same account and neither is null
         // or empty; otherwise a fresh browser OAuth flow starts.
         if (savedAccountName != null && savedAccountName.equals(m_accountName) && savedAccountToken != null && savedAccountTokenSecret != null && !savedAccountToken.isEmpty() && !savedAccountTokenSecret.isEmpty()) {
            RequestAccountAccessCallback(STATE_SUCCESS, STATUS_CODE_OK, m_accountName, savedAccountToken, savedAccountTokenSecret);
         } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
               @Override
               public void run() {
                  new BeginOAuthRequestAsyncTask().execute();
               }
            });
         }

         // True means an account was found and a request was started or answered, not that access
         // was granted; the result comes through RequestAccountAccessCallback.
         success = true;
      } else {
         NmgDebug.w(TAG, "Could not locate registered Twitter account(s) on this device.");
      }

      return success;
   }

   public boolean Tweet(String text, String url, String pictureFilePath) {
      try {
         NmgDebug.i(TAG, "Tweet");
         NmgDebug.v(TAG, "[message=" + text + ", url=" + url + ", pictureFilePath=" + pictureFilePath + "]");

         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setComponent(new ComponentName(m_twitterPostActivity.applicationInfo.packageName, m_twitterPostActivity.name)); // set the activity

         if (url != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text + " " + url);
         } else {
            intent.putExtra(Intent.EXTRA_TEXT, text);
         }

         if (pictureFilePath != null) {
            File file = new File(pictureFilePath);
            if (file.exists() && file.isFile()) {
               // From SDK 23, share a copy of the picture placed where the Twitter client can read it
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && NmgPermissions.QueryPermission(m_hostActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                  final String packageName = m_hostActivity.getApplicationContext().getPackageName();
                  // The path is our external pictures directory with our package name replaced by
                  // the Twitter client's, so the copy sits where that client can read it.
                  String tempPicturePath = m_hostActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath().replace(packageName, TWITTER_OFFICIAL_CLIENT_PACKAGE);
                  File dir = new File(tempPicturePath);
                  dir.mkdirs();
                  // The copy is prefixed with our package name so it does not clash with the
                  // client's own files of the same name.
                  File destFile = new File(dir, packageName + "_" + file.getName());

                  NmgDebug.v(TAG, "Creating a temporary file that can be accessed by the official Twitter client: " + destFile.getAbsolutePath());

                  // Copy the picture file to a temporary file in the Twitter client's counterpart of our pictures directory.

                  FileChannel inChannel = null, outChannel = null;
                  try {
                     inChannel = new FileInputStream(file).getChannel();
                     outChannel = new FileOutputStream(destFile).getChannel();
                     outChannel.transferFrom(inChannel, 0, inChannel.size());
                  } catch (Exception e) {
                     NmgDebug.e(TAG, "Exception while creating the temporary file.", e);
                     // Without a complete copy the original file is shared, as it is without the permission.
                     destFile = file;
                  } finally {
                     if (inChannel != null) {
                        inChannel.close();
                     }
                     if (outChannel != null) {
                        outChannel.close();
                     }
                  }

                  // Before SDK 23 or without the write permission the original file is shared as
                  // is.
                  intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(destFile));
               } else {
                  intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
               }
            }
         }

         // Start a timer used to check whether the user actually posted.
         // If a previous check was pending, notify the callback that it was cancelled
         if (m_checkDidTweetTimer != null) {
            TweetCallbackCancellingTimer(STATE_CANCELLED);
         }
         m_checkDidTweetNumTries = 0; // reset count
         // The timer is created here but is only scheduled when the activity result for request
         // 6367 arrives, so nothing is counted while the share screen is open.
         m_checkDidTweetTimer = new Timer();

         m_hostActivity.startActivityForResult(intent, 6367);

         return true;
      } catch (Exception e) {
         NmgDebug.e(TAG, "Tweet request failed.", e);
         TweetCallbackCancellingTimer(STATE_FAILED);
      }

      return false;
   }

   /** Request Twitter authentication on a background thread */
   private class BeginOAuthRequestAsyncTask extends AsyncTask<Void, Void, Void> {
      @Override
      protected Void doInBackground(Void... params) {
         try {
            String url = m_oauthProvider.retrieveRequestToken(m_oauthConsumer, m_oauthCallbackUrl);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NO_HISTORY keeps the authorize page off the back stack, so returning through the
            // callback URL does not leave the browser page behind.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
            m_hostActivity.startActivity(browserIntent);
         } catch (Exception e) {
            NmgDebug.e(TAG, "Error during OAuth retrieve request token", e);
            RequestAccountAccessCallback(STATE_FAILED, GetStatusCodeFromException(e), null, null, null);
         }

         return null;
      }
   }

   /** Request Twitter token access on a background thread */
   private class FinaliseOAuthRequestAsyncTask extends AsyncTask<Uri, Void, Void> {
      @Override
      protected Void doInBackground(Uri... params) {
         try {
            String oauthVerifier = params[0].getQueryParameter("oauth_verifier");
            m_oauthProvider.retrieveAccessToken(m_oauthConsumer, oauthVerifier);
            final String token = m_oauthConsumer.getToken();
            final String tokenSecret = m_oauthConsumer.getTokenSecret();
            NmgDebug.v(TAG, "OAuth - token received: " + (token != null));
            NmgDebug.v(TAG, "OAuth - token secret received: " + (tokenSecret != null));
            if (token != null && tokenSecret != null) {
               // The token is stored in the consumer only when native code accepts it by returning
               // true.
               if (RequestAccountAccessCallback(STATE_SUCCESS, STATUS_CODE_OK, m_accountName, token, tokenSecret)) {
                  m_oauthConsumer.setTokenWithSecret(token, tokenSecret);
               }
            } else {
               // A missing token or secret is turned into an exception so it is reported through
               // the same failure callback, with status -100.
               throw new Exception("OAuth - received null token or token secret");
            }
         } catch (Exception e) {
            NmgDebug.e(TAG, "Unable to get OAuth access token", e);
            RequestAccountAccessCallback(STATE_FAILED, GetStatusCodeFromException(e), null, null, null);
         }

         return null;
      }
   }
}
