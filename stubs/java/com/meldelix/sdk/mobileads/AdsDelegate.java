// Stand-in for the Meldelix mobile ads SDK's AdsDelegate: the app's handler of credits earned.
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

public interface AdsDelegate
{
	void processCredit(IncentivizedCredit credit);
}
