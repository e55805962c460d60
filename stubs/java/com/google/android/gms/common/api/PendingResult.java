// Stand-in for Google Play services' PendingResult: the answer of a call, worked out when the call was
// made; await() hands it back at once, a result callback gets it on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result>
{
	private final R m_result;

	public PendingResult(R result)
	{
		m_result = result;
	}

	public R await()
	{
		// There is no main-thread check, unlike the real await.
		return m_result;
	}

	public void setResultCallback(final ResultCallback<R> callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onResult(m_result);
			}
		});
	}
}
