package com.zendazo.android;

/**
 * Receives the exceptions AndroidUtil catches, in place of throwing them.
 */
public interface ICrashReport
{
	void postCatchedException(Throwable exception);
}
