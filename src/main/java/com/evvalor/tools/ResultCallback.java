package com.evvalor.tools;

/**
 * Result of an asynchronous call: code is 0 on success or one of the WebTask ERROR_ codes.
 */
public interface ResultCallback<T> {
	void onResult(int code, T result);
}
