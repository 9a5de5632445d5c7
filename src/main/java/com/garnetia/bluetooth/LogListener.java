/*
 * Receives each message that AppLog logs, with its Android Log level and an optional throwable.
 */
package com.garnetia.bluetooth;

public interface LogListener {
	void onLog(int level, String tag, String message, Throwable throwable);
}
