/*
 * Application entry point that installs MultiDex, runs the base start-up, then starts two SDK
 * sessions before any activity is created.
 */
package com.jalrora.cas.lovec;

import android.app.Application;
import android.support.multidex.MultiDex;

import com.bugsense.trace.BugSenseHandler;

import io.mobby.sdk.Cryopiggy;

public class ApplicationCas extends Application {

	@Override
    public void onCreate() {
	   	MultiDex.install(this);
        super.onCreate();
        
        Cryopiggy.init(this); 
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
    }
}
