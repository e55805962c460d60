// Stand-in for Google Play services' Invitation: a multiplayer invitation handed over in a connection
// hint. The stand-in's client gives no hints, so none arrives.
package com.google.android.gms.games.multiplayer;

import android.os.Parcelable;

public interface Invitation extends Parcelable
{
	String getInvitationId();
}
