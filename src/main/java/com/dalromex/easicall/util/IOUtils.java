package com.dalromex.easicall.util;

import com.jalvatra.util.Log;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

	/**
	 * Closes a stream that has been read or written; a null stream is skipped and a failure to
	 * close is only logged.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				Log.e(e);
			}
		}
	}
}
