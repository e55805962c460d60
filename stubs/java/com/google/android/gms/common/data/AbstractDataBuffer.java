// Stand-in for Google Play services' AbstractDataBuffer: a list of loaded items that is unusable
// once closed.
package com.google.android.gms.common.data;

import java.util.List;

public abstract class AbstractDataBuffer<T>
{
	private final List<T> m_items;
	private boolean m_closed = false;

	protected AbstractDataBuffer(List<T> items)
	{
		m_items = items;
	}

	public synchronized int getCount()
	{
		// The real buffer answers a count of 0 once closed, not an exception.
		checkOpen();
		return m_items.size();
	}

	public synchronized T get(int position)
	{
		checkOpen();
		return m_items.get(position);
	}

	public synchronized void close()
	{
		m_closed = true;
	}

	private void checkOpen()
	{
		if (m_closed)
		{
			throw new IllegalStateException("The data buffer is closed");
		}
	}
}
