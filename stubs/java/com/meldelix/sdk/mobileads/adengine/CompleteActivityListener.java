// Stand-in for the Meldelix mobile ads SDK's CompleteActivityListener.
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

public interface CompleteActivityListener
{
	void onCompleteActivitySuccess(IncentivizedReward reward);
	void onCompleteActivityFailure(String errorMsg);
}
