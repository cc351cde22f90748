package com.syvolin.helpers;

/**
 * Background thread that asks for garbage collection every so often.
 */
public class GCThread extends Thread
{
	private static final long INTERVAL = 60000;
	
	private GCThread()
	{
		super("GCThread");
		// A daemon thread never keeps the program alive.
		setDaemon(true);
	}
	
	/**
	 * Starts the collecting thread.
	 */
	public static void startGCThread()
	{
		new GCThread().start();
	}
	
	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				Thread.sleep(INTERVAL);
				System.gc();
			}
		}
		catch (InterruptedException e)
		{
		}
	}
}
