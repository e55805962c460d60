// Stand-in for PlayHaven's exception (no registry serves it).
package com.playhaven.android;

public class PlayHavenException extends Exception
{
	public PlayHavenException(String message)
	{
		super(message);
	}
}
