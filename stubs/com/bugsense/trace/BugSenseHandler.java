/*
 * Plain stand-in for the BugSense crash-report SDK, which no package registry serves.
 * It keeps ApplicationCas running and sends no report anywhere.
 */
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

	public static void initAndStartSession(Context context, String apiKey) {
	}
}
