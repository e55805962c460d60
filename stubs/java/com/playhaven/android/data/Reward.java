// Stand-in for PlayHaven's reward (no registry serves it): a reward listed in a dismissed
// content's data; the stand-in's content carries none.
package com.playhaven.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Reward implements Parcelable
{
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
	}

	public static final Parcelable.Creator<Reward> CREATOR = new Parcelable.Creator<Reward>()
	{
		public Reward createFromParcel(Parcel in)
		{
			return new Reward();
		}

		public Reward[] newArray(int size)
		{
			return new Reward[size];
		}
	};
}
