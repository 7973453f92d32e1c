/*
 * Lazily creates one process-wide holder for a single-thread executor. Everything submitted to it
 * runs one task at a time, in submission order, so a network request waits behind any work queued
 * before it.
 */
package com.ixletra.lib.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the one background thread that frames are decoded on and the SDK's requests run on.
 */
public class ThreadManager
{
	private static ThreadManager mInstance = null;

	/**
	 * Shared by HttpDataAsynHelper.post and the frame decoding. ScanTestSupport.assertNone drains
	 * this executor to know that all pending work has finished.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static synchronized ThreadManager getInstance()
	{
		if (null == mInstance)
		{
			mInstance = new ThreadManager();
		}
		return mInstance;
	}

	public ExecutorService getExecutor()
	{
		return executor;
	}
}
