// Stand-in for Google Play services' GoogleApiClient, built here with the Games API only. connect()
// answers on the main thread: connected when a player is signed in to Games (only a test's call,
// Games.signInPlayer, signs one in), else failed with SIGN_IN_REQUIRED and the sign-in screen as
// its resolution. The stand-in shows no popups, so the popup settings are taken and not used.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder
	{
		private final ConnectionCallbacks m_callbacks;
		private final OnConnectionFailedListener m_failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
		{
			m_callbacks = callbacks;
			m_failedListener = failedListener;
		}

		public Builder addApi(Api api)
		{
			// The API is ignored, and build() never needs one, where the real builder throws
			// without any.
			return this;
		}

		public Builder addScope(Scope scope)
		{
			return this;
		}

		public Builder setGravityForPopups(int gravity)
		{
			return this;
		}

		public Builder setViewForPopups(View view)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(m_callbacks, m_failedListener);
		}
	}

	/** The action of the stand-in's sign-in screen (a Google Play services screen on a device). */
	public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";

	private final ConnectionCallbacks m_callbacks;
	private final OnConnectionFailedListener m_failedListener;
	private volatile boolean m_connected = false;

	private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
	{
		m_callbacks = callbacks;
		m_failedListener = failedListener;
	}

	public void connect()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (Games.isSignedIn()) {
					m_connected = true;
					m_callbacks.onConnected(null);
				}
				else {
					m_failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(ACTION_SIGN_IN)));
				}
			}
		});
	}

	public void disconnect()
	{
		m_connected = false;
	}

	public boolean isConnected()
	{
		return m_connected;
	}
}
