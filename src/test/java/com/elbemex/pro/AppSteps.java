/*
 * Test helpers that clear the DB singleton's adapter through reflection, seed the history table,
 * and mimic a fingertip over the camera. They push synthetic preview frames through Robolectric's
 * camera shadow and drain the main looper after each frame, so the UI work that a frame causes has
 * run before the caller looks at the screen.
 */
package com.elbemex.pro;

import android.content.ContentValues;
import android.hardware.Camera;
import android.os.Looper;

import com.elbemex.pro.cam.cam_surfaceview;
import com.elbemex.pro.db.DB;
import com.elbemex.pro.db.DBAdapter;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.LongToIntFunction;

import static org.robolectric.Shadows.shadowOf;

/** Steps the tests share: a database connection of this test's own, and a pulse fed to the camera. */
public final class AppSteps {

	/** Drops the connection an earlier test's activity attached, so the app attaches its own again. */
	public static void forgetDatabase() throws Exception {
		if (DB.GetInstance().BeingADP())
			DB.GetInstance().close();
		// Reflection reaches the private dbAdp field. getDeclaredField throws NoSuchFieldException
		// if DB no longer has a field of that name.
		Field adapter = DB.class.getDeclaredField("dbAdp");
		adapter.setAccessible(true);
		adapter.set(DB.GetInstance(), null);
	}

	/** Saves one measurement per average, dated day 1, 2, ..., as MainActivity saves them. */
	public static void saveMeasurements(int... averages) throws Exception {
		// Starts from no adapter so that a fresh DBAdapter on the test application is attached
		// just below.
		forgetDatabase();
		DB db = DB.GetInstance();
		db.SetDBADP(new DBAdapter(RuntimeEnvironment.getApplication()));
		for (int day = 1; day <= averages.length; day++) {
			ContentValues v = new ContentValues();
			// The day fills %02d, so day 3 is written as 03 of the fixed month, always at 10:00
			// AM, and the dates sort as text.
			v.put("date", String.format("2026-12-%02d 10:00 AM", day));
			// Min and max bracket the average by 5, so an average of 75 is saved with min 70 and
			// max 80.
			v.put("min_hr", averages[day - 1] - 5);
			v.put("max_hr", averages[day - 1] + 5);
			v.put("avg_hr", averages[day - 1]);
			db.Insert("history", v);
		}
		db.close();
	}

	/** A pulse of the given period as the finger over the lit camera gives it: brightness dips once a beat. */
	public static LongToIntFunction pulse(long period) {
		// Brightness is 128 at the start of each period and falls to 108 halfway, since 1 - cos
		// runs from 0 up to 2 and back. A period of 800 gives 60000 / 800 = 75 dips a minute.
		return t -> (int) Math.round(128 - 10 * (1 - Math.cos(2 * Math.PI * (t % period) / period)));
	}

	/**
	 * Feeds YUV420SP preview frames of the given brightness to the camera, about 30 a second in real
	 * time, running what the main looper has after each, until done says so or the time is up.
	 */
	public static void feed(cam_surfaceview surface, LongToIntFunction brightness, long millis, BooleanSupplier done)
			throws InterruptedException {
		Camera camera = surface.getCamera();
		Camera.Size size = camera.getParameters().getPreviewSize();
		// YUV420SP is a full-size luma plane followed by interleaved chroma at half that many
		// bytes, so 640x480 needs 307200 * 3 / 2 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// The chroma bytes keep 128 (no colour) for the whole feed. Only the luma plane is
		// rewritten on each frame.
		Arrays.fill(frame, (byte) 128);
		long start = System.currentTimeMillis();
		// next moves 33 ms per frame from the fixed start, so sleeping until next keeps about 30
		// frames a second. A frame that runs late sleeps 0 instead of a negative time.
		for (long next = start; next - start < millis; next += 33) {
			Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
			// Brightness is taken at the real elapsed time, not at next, so a slow step skips
			// ahead on the pulse curve rather than stretching it.
			Arrays.fill(frame, 0, size.width * size.height, (byte) brightness.applyAsInt(System.currentTimeMillis() - start));
			shadowOf(camera).invokePreviewCallback(frame);
			// The preview callback may post work to the main thread. Idling runs that work before
			// done reads the screen.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
		}
	}
}
