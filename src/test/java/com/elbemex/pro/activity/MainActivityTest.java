/*
 * Robolectric tests of the measuring screen. Before each test the DB adapter is cleared,
 * MainActivity is built, and its camera SurfaceView is started at 640x480. The tests press Start
 * and drive the measurement by feeding pulse frames through AppSteps.feed, then read the
 * countdown, the rate text, the flash mode and the surface's state. Feeding runs in real time, so
 * each measuring test takes several seconds.
 */
package com.elbemex.pro.activity;

import android.app.Dialog;
import android.database.Cursor;
import android.hardware.Camera;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elbemex.pro.Launch;
import com.elbemex.pro.R;
import com.elbemex.pro.AppSteps;
import com.elbemex.pro.HRSign;
import com.elbemex.pro.cam.BaseMeasureModule;
import com.elbemex.pro.cam.cam_surfaceview;
import com.elbemex.pro.db.DB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private cam_surfaceview surface;

	@Before
	public void open() throws Exception {
		AppSteps.forgetDatabase();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		Launch.startSurfaces(activity.getWindow().getDecorView(), 640, 480);
		// Takes the camera surface as the first child of the camera_view frame. The cast fails if
		// anything else comes first.
		surface = (cam_surfaceview) ((FrameLayout) activity.findViewById(R.id.camera_view)).getChildAt(0);
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Reads the flash mode from the live camera parameters: torch while measuring and off
	 * afterwards, in the tests below.
	 */
	private String flash() {
		return surface.getCamera().getParameters().getFlashMode();
	}

	@Test
	public void startShowsTheCountdownAndTheCameraPreview() {
		// Before Start, the countdown reads 7 seconds and 10 tenths.
		assertEquals("7", text(R.id.text_second));
		assertEquals("10", text(R.id.text_mili_second));
		assertTrue(shown(R.id.main_start));
		assertFalse(shown(R.id.main_stop));
		assertTrue(shown(R.id.sign_graph));
		assertEquals(640, surface.getCamera().getParameters().getPreviewSize().width);

		// The graph takes the room a wrap_content parent offers, and a steady pulse lies mid-height.
		HRSign graph = (HRSign) activity.findViewById(R.id.sign_graph);
		graph.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
		assertEquals(400, graph.getMeasuredWidth());
		assertEquals(200, graph.getMeasuredHeight());
		// 81 samples (0 to 80 inclusive) all at brightness 128, after which realPoint(128) is 100,
		// half of the measured 200.
		for (int i = 0; i <= 80; i++)
			graph.addPulse(128);
		assertEquals(100f, graph.realPoint(128), 0f);
	}

	@Test
	public void measureCountsDownShowsTheAverageAndSavesIt() throws Exception {
		activity.findViewById(R.id.main_start).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash());
		assertEquals(BaseMeasureModule.STATUS_SCAN, surface.getState());
		assertFalse(shown(R.id.main_start));

		// The check passed to feed records each new seconds value and every non-empty rate, and
		// notes whether the tenths ever showed 1 to 9. It stops the feed once the surface reaches
		// STATUS_END.
		List<String> seconds = new ArrayList<>();
		List<String> rates = new ArrayList<>();
		boolean[] tenthsFell = {false};
		// pulse(800) is 60000 / 800 = 75 beats a minute, the value the saved average must come
		// within 4 of. The 30 s is only a cap, since done ends the feed sooner.
		AppSteps.feed(surface, AppSteps.pulse(800), 30000, () -> {
			if (seconds.isEmpty() || !seconds.get(seconds.size() - 1).equals(text(R.id.text_second)))
				seconds.add(text(R.id.text_second));
			if (!text(R.id.text_hr).isEmpty())
				rates.add(text(R.id.text_hr));
			int tenths = Integer.parseInt(text(R.id.text_mili_second));
			tenthsFell[0] |= tenths > 0 && tenths < 10;
			return surface.getState() == BaseMeasureModule.STATUS_END;
		});

		// Consecutive repeats were dropped above, so this requires the seconds to fall one by one
		// from 7 to 0 with none skipped.
		assertEquals(List.of("7", "6", "5", "4", "3", "2", "1", "0"), seconds);
		assertTrue(tenthsFell[0]);
		assertFalse(rates.isEmpty());
		assertTrue(shown(R.id.main_start));
		assertFalse(shown(R.id.main_stop));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());

		int avg = surface.getAvgHR();
		assertTrue("average " + avg, Math.abs(avg - 75) <= 4);
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		// The popup text is alert1, a space, the average, then alert2 with no space before it.
		assertEquals(activity.getString(R.string.alert1) + " " + avg + activity.getString(R.string.alert2),
				((TextView) popup.findViewById(R.id.popup_text)).getText().toString());

		// Exactly one history row is saved. Its date has the form year-month-day, hours:minutes,
		// then AM or PM, its avg_hr equals the shown average, and min_hr and max_hr lie on either
		// side of it.
		DB.GetInstance().open();
		Cursor c = DB.GetInstance().rawQuery("select date, min_hr, max_hr, avg_hr from history", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertTrue(c.getString(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d [AP]M"));
		assertEquals(avg, c.getInt(3));
		assertTrue(c.getInt(1) <= avg && avg <= c.getInt(2));
		c.close();

		// Feeding flat brightness keeps the main looper running, so the popup's delayed closing
		// can take place. It must close within the 5 s feed, but not before 2.5 s have passed.
		long shownAt = System.currentTimeMillis();
		AppSteps.feed(surface, t -> 128, 5000, () -> !popup.isShowing());
		long hiddenAfter = System.currentTimeMillis() - shownAt;
		assertFalse(popup.isShowing());
		assertTrue("hidden after " + hiddenAfter, hiddenAfter > 2500);
	}

	@Test
	public void stopEndsTheMeasurementAndStartBeginsAgainAtSeven() throws Exception {
		activity.findViewById(R.id.main_start).performClick();
		// Feeds until the seconds leave 7, which the next assert ties to STATUS_MEASURE. The 20 s
		// is only a cap.
		AppSteps.feed(surface, AppSteps.pulse(800), 20000, () -> !text(R.id.text_second).equals("7"));
		assertEquals(BaseMeasureModule.STATUS_MEASURE, surface.getState());

		// Stop in mid-measure turns the torch off, moves the surface to STATUS_END, and brings
		// back Start in place of Stop.
		activity.findViewById(R.id.main_stop).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());
		assertEquals(BaseMeasureModule.STATUS_END, surface.getState());
		assertTrue(shown(R.id.main_start));
		assertFalse(shown(R.id.main_stop));

		// A second Start resets the countdown to 7 and 10 and returns the surface to STATUS_SCAN.
		activity.findViewById(R.id.main_start).performClick();
		assertEquals("7", text(R.id.text_second));
		assertEquals("10", text(R.id.text_mili_second));
		assertEquals(BaseMeasureModule.STATUS_SCAN, surface.getState());
	}

	@Test
	public void onlyBeatsFrom400To1500MsApartCountTowardsMeasuring() throws Exception {
		activity.findViewById(R.id.main_start).performClick();
		// Five beats 600 ms apart, one slow beat, five again: the intervals around the slow beat are
		// 2000 ms, out of range, so the warm-up never reaches its fifth steady beat.
		AppSteps.feed(surface, t -> t % 6400 < 3000 ? AppSteps.pulse(600).applyAsInt(t % 6400)
				: AppSteps.pulse(3400).applyAsInt(t % 6400 - 3000), 9400,
				() -> surface.getState() != BaseMeasureModule.STATUS_SCAN);
		// Over 9400 ms the pattern runs once and a half: 3000 ms of 600 ms beats, one 3400 ms
		// beat, then 3000 ms of fast beats again. The state stays at scanning, yet the rate text
		// already reads about 100, which is 60000 / 600.
		assertEquals(BaseMeasureModule.STATUS_SCAN, surface.getState());
		assertTrue(Math.abs(Integer.parseInt(text(R.id.text_hr)) - 100) <= 5);

		// Steady 600 ms beats from here on let the scan move to STATUS_MEASURE within 6 s.
		AppSteps.feed(surface, AppSteps.pulse(600), 6000, () -> surface.getState() != BaseMeasureModule.STATUS_SCAN);
		assertEquals(BaseMeasureModule.STATUS_MEASURE, surface.getState());
	}
}
