/*
 * Holds one lazily created shared instance, built under double-checked locking on a volatile
 * field, and reports a fixed version string and an enabled flag that starts false.
 */
package io.obtetix.suezx;

public final class SuezXException
{
	private static volatile SuezXException adException = null;
	private boolean enabled = false;

	public static SuezXException adException()
	{
		if (adException == null)
		{
			synchronized (SuezXException.class)
			{
				if (adException == null)
				{
					adException = new SuezXException();
				}
			}
		}
		return adException;
	}

	public String getVersion()
	{
		return "1.0.0";
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
