// Stand-in for Flurry's ad error types (no registry serves the version this code calls): a failed
// fetch, or a failed display.
package com.flurry.android.ads;

public enum FlurryAdErrorType
{
	FETCH,
	RENDER
}
