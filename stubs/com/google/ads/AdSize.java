/*
 * Plain stand-in for the banner size of the old Google AdMob SDK, which no package registry
 * serves. It only names the size that MenuActivity and GameActivity ask for.
 */
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
}
