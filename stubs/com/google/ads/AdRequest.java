/*
 * Plain stand-in for an ad request of the old Google AdMob SDK, which no package registry
 * serves. It carries nothing: no ad is ever fetched.
 */
package com.google.ads;

public class AdRequest {
}
