// Stand-in for the licensing library's APKExpansionPolicy: holds the expansion files (URL, name,
// size) a licensed answer lists; resetPolicy forgets them. A refusal lists none.
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class APKExpansionPolicy implements Policy
{
	private final AESObfuscator m_obfuscator;
	private final List<String> m_urls = new ArrayList<String>();
	private final List<String> m_fileNames = new ArrayList<String>();
	private final List<Long> m_fileSizes = new ArrayList<Long>();

	public APKExpansionPolicy(Context context, AESObfuscator obfuscator)
	{
		m_obfuscator = obfuscator;
	}

	public void resetPolicy()
	{
		m_urls.clear();
		m_fileNames.clear();
		m_fileSizes.clear();
	}

	public int getExpansionURLCount()
	{
		return m_urls.size();
	}

	public String getExpansionURL(int index)
	{
		// Past the end these getters throw here; the real policy gives null, and -1 for a size.
		return m_urls.get(index);
	}

	public String getExpansionFileName(int index)
	{
		return m_fileNames.get(index);
	}

	public long getExpansionFileSize(int index)
	{
		return m_fileSizes.get(index);
	}
}
