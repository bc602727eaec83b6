/*
 * Finds the launcher activity through the package manager and builds it with a Robolectric
 * ActivityController. It then gives every SurfaceView its surface callbacks and prints the visible
 * view tree to standard output before tearing the activity down. Other tests also call
 * startSurfaces, so that the camera view starts as it would on a device.
 */
package com.elbemex.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would: the manifest's launcher activity, its camera
 * surface given the calls the window system makes, then prints what the screen shows.
 * Run it with: mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) throws if the manifest declares no launcher activity. If several match, the first
		// one the package manager returns is used.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		// The explicit component makes buildActivity start the activity with the same intent a
		// launcher would send.
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		// The class name is known only at run time from the manifest, so the cast to
		// Class<Activity> cannot be checked.
		@SuppressWarnings("unchecked")
		ActivityController<Activity> controller = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(launcher.activityInfo.name), main).setup();
		Activity activity = controller.get();
		// Robolectric's fake surface holder only collects callbacks, so they are fired here once
		// the activity has been set up.
		startSurfaces(activity.getWindow().getDecorView(), 640, 480);
		System.out.println("Screen of " + launcher.activityInfo.name + ":");
		print(activity.getWindow().getDecorView(), "  ");
		controller.pause().stop().destroy();
	}

	/** What the window system does for each SurfaceView when it gets its surface. */
	public static void startSurfaces(View view, int width, int height) {
		// The walk does not go into a SurfaceView. Each of its callbacks gets surfaceCreated
		// before surfaceChanged, with the format fixed at RGBA_8888 and the given size.
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				startSurfaces(((ViewGroup) view).getChildAt(i), width, height);
		}
	}

	/**
	 * An invisible view is skipped together with its whole subtree. A view with no id and of no
	 * listed kind prints nothing, but its children are still printed at the same indent, so plain
	 * layout wrappers do not deepen the output.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		// getResourceEntryName gives only the entry, for example main_start for R.id.main_start.
		// NO_ID gives an empty name.
		String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		// Text views print their text. An ImageButton has none, so its content description is
		// printed in brackets instead.
		if (view instanceof TextView)
			System.out.println(indent + name + ": \"" + ((TextView) view).getText() + "\"");
		else if (view instanceof ImageButton)
			System.out.println(indent + name + ": [" + view.getContentDescription() + "]");
		else if (!name.isEmpty() || view instanceof SurfaceView)
			System.out.println(indent + name + " (" + view.getClass().getSimpleName() + ")");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), name.isEmpty() ? indent : indent + "  ");
	}
}
