package com.jalrora.cas.lovec;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalrora.cas.ccktwa.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game under Robolectric, its host here: the application and the launcher activity
 * come from the manifest. It waits out the loading screen and prints the labels that the main
 * menu shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The launcher is found through the manifest, so get(0) throws IndexOutOfBoundsException
		// if no activity declares the launcher category.
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);

		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("application: " + app.getClass().getName());
		System.out.println("activity: " + launcher.getName());
		// Three seconds of looper time outlast the loading screen before the menu is read.
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));

		ViewFlipper vf = (ViewFlipper) activity.findViewById(R.id.ViewFlipper01);
		System.out.println("screen " + vf.getDisplayedChild() + " shows:");
		print(vf.getCurrentView());
	}

	private static void print(View view) {
		// A hidden group is skipped whole, so its visible children are not printed either.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
