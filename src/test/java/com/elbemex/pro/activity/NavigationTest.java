/*
 * Walks the three screens through their navigation buttons. Each click must send an intent for the
 * expected activity with exactly FLAG_ACTIVITY_CLEAR_TOP. That activity is then really started by
 * Robolectric, so the next click happens on a live screen. Every controller opened is kept and
 * destroyed after the test.
 */
package com.elbemex.pro.activity;

import android.app.Activity;
import android.content.Intent;

import com.elbemex.pro.R;
import com.elbemex.pro.AppSteps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void forgetDatabase() throws Exception {
		AppSteps.forgetDatabase();
	}

	@After
	public void close() {
		for (ActivityController<?> controller : opened)
			controller.pause().stop().destroy();
	}

	/** Clicks the button and returns the activity that Android starts for the intent it sends. */
	private <T extends Activity> T open(Activity from, int button, Class<T> screen) {
		from.findViewById(button).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// The whole flag word is compared, so any flag added besides CLEAR_TOP fails the test.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
		ActivityController<T> controller = Robolectric.buildActivity(screen, next).setup();
		opened.add(controller);
		return controller.get();
	}

	@Test
	public void eachScreensButtonsOpenTheOtherScreens() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		opened.add(main);

		// Main to Help to History to Main, then Main to History, History to Help and Help to Main,
		// so each of the six navigation buttons is clicked once.
		Help help = open(main.get(), R.id.navi_help, Help.class);
		History history = open(help, R.id.navi_history, History.class);
		assertNotNull(history.findViewById(R.id.history_listview));
		open(history, R.id.navi_measurement, MainActivity.class);

		open(main.get(), R.id.navi_history, History.class);
		open(history, R.id.navi_help, Help.class);
		open(help, R.id.navi_measurement, MainActivity.class);
	}
}
