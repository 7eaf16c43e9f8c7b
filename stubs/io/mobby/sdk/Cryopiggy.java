/*
 * Plain stand-in for the Mobby ad SDK, which no package registry serves.
 * It keeps ApplicationCas running and shows no ad.
 */
package io.mobby.sdk;

import android.content.Context;

public class Cryopiggy {

	public static void init(Context context) {
	}
}
