/*
 * Runs a banner's load loop on one worker thread, which is started on first show and paused, not
 * stopped, when hidden. viewAd(true) wakes a paused worker through push and starts the thread if
 * it is not alive. viewAd(false) sets the hold flag, so the worker parks on its lock after its
 * current sleep. closeAd interrupts the worker, then holds it and drops the banner reference.
 */
package io.obtetix.suezx;

import java.lang.ref.WeakReference;

public class SuezXBannerController
{
	private static final String TAG = SuezXBannerController.class.getSimpleName();

	private SuezXBannerAd bannerAd;
	private final RunAd runAd;
	private final Thread runAdThread;
	private boolean visible;

	public SuezXBannerController(SuezXBannerAd adView)
	{
		this.bannerAd = adView;
		runAd = new RunAd(this.bannerAd);
		// Only viewAd starts this thread, and the worker reaches the banner only through a weak
		// reference.
		runAdThread = new Thread(runAd, "AdViewUpdater");
	}

	public void closeAd()
	{
		if (runAdThread != null && runAdThread.isAlive())
		{
			// Interrupt ends the worker in either place it waits: while sleeping, the exception
			// breaks the loop, and while parked in lock.wait, run returns.
			runAdThread.interrupt();
		}
		viewAd(false);
		bannerAd = null;
	}

	public void viewAd(boolean bShow)
	{
		visible = bShow;
		if (visible)
		{
			if (bannerAd == null)
			{
				return;
			}
			else if (!bannerAd.isInForeground())
			{
				return;
			}

			if (runAdThread != null)
			{
				// A held worker is woken; a worker that was held before it ever ran is started too.
				if (runAd.bHold)
				{
					runAd.push();
				}
				try
				{
					if (!runAdThread.isAlive())
					{
						// A thread can be started only once; calling start on a thread that has
						// finished throws IllegalThreadStateException, which the empty catch
						// swallows.
						runAdThread.start();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		else
		{
			if (runAd != null)
			{
				runAd.hold();
			}
		}
	}

	private final class RunAd implements Runnable
	{
		private final Object lock = new Object();
		private final WeakReference<SuezXBannerAd> weakReferenceAdview;
		private volatile boolean bHold = false;

		public RunAd(SuezXBannerAd adView)
		{
			weakReferenceAdview = new WeakReference<>(adView);
		}

		@Override
		public void run()
		{
			SuezXBannerAd localAdView = weakReferenceAdview.get();
			if (localAdView.isAutoRefresh())
			{
				do
				{
					try
					{
						if (localAdView == null || !localAdView.isInForeground())
						{
							bHold = true;
						}
						else
						{
							if (!bHold && localAdView.isShown())
							{
								localAdView.loadAd();
							}
							// The interval is in seconds, so a value of 30 sleeps 30000 ms.
							Thread.sleep(localAdView.getRefreshInterval() * 1000);
						}
					}
					catch (Exception e)
					{
						break;
					}

					// 대기상태 진입
					synchronized (lock)
					{
						while (bHold)
						{
							try
							{
								lock.wait();
							}
							catch (InterruptedException e)
							{
								return;
							}
						}
					}
				}
				while (!Thread.interrupted());
			}
			else
			{
				try
				{
					if (localAdView == null || !localAdView.isInForeground())
					{
						bHold = true;
					}
					else
					{
						if (!bHold && localAdView.isShown())
						{
							localAdView.loadAd();
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		public void hold()
		{
			synchronized (lock)
			{
				bHold = true;
			}
		}

		public void push()
		{
			synchronized (lock)
			{
				bHold = false;
				lock.notifyAll();
			}
		}
	}
}
