/*
 * The codes come from one atomic counter for the whole process, so callers on different threads
 * never get the same code; the first code is 1.
 */
package com.cynelia.lagucampursarimp3offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that pending intents
 * built for different requests are never taken for one another.
 */
public class RequestCodes
{
	private static final AtomicInteger lastCode = new AtomicInteger();

	public static int next()
	{
		return lastCode.incrementAndGet();
	}
}
