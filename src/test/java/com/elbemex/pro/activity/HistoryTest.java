/*
 * Robolectric tests of the History screen over a seeded history table. Each test saves averages
 * through AppSteps, opens History, and works through its ListView and HistoryAdapter: row text and
 * colours, the header for the selected row, the heart marker's left margin, deleting ticked rows,
 * and the select-all count. Rows are built fresh with getView for each check, so they show the
 * adapter's current state.
 */
package com.elbemex.pro.activity;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elbemex.pro.AppSteps;
import com.elbemex.pro.R;
import com.elbemex.pro.db.DB;
import com.elbemex.pro.itemAdp.HistoryAdapter;

import org.junit.After;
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	private ActivityController<History> controller;
	private History history;
	private ListView list;
	private HistoryAdapter adapter;

	/**
	 * Rows are numbered as they are inserted, so averages given in order get pk 1, 2, 3 and so on,
	 * and the list shows the last one first.
	 */
	private void openWith(int... averages) throws Exception {
		AppSteps.saveMeasurements(averages);
		controller = Robolectric.buildActivity(History.class).setup();
		history = controller.get();
		list = history.findViewById(R.id.history_listview);
		adapter = (HistoryAdapter) list.getAdapter();
	}

	/**
	 * Every test calls openWith first, so controller is set by the time this runs.
	 */
	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	/**
	 * A null convertView makes the adapter build a new row from its current state on each call,
	 * rather than reusing one.
	 */
	private View row(int position) {
		return adapter.getView(position, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * The marker's position on the zone bar is read as its left margin inside history_heart_frame.
	 */
	private int heartLeft() {
		return ((FrameLayout.LayoutParams) history.findViewById(R.id.history_heart_frame).getLayoutParams()).leftMargin;
	}

	/**
	 * Reopens the DB singleton and reads the pks straight from the table, so the test checks what
	 * is stored rather than what the list shows.
	 */
	private List<Integer> savedPks() {
		DB.GetInstance().open();
		Cursor c = DB.GetInstance().rawQuery("select pk from history order by pk", null);
		List<Integer> pks = new ArrayList<>();
		while (c.moveToNext())
			pks.add(c.getInt(0));
		c.close();
		return pks;
	}

	@Test
	public void browseListsNewestFirstAndShowsTheTappedRow() throws Exception {
		openWith(50, 75, 120);
		assertEquals(3, list.getCount());
		assertEquals("3", text(row(0), R.id.list_pk));
		assertEquals("Heart rate : 120", text(row(0), R.id.list_hr));
		assertEquals("2026-12-03 10:00 AM", text(row(0), R.id.list_date));
		assertEquals("1", text(row(2), R.id.list_pk));
		// Before any tap, the newest row (pk 3) is the selected one: the header shows it and its
		// row is gray.
		assertEquals("3. Date 2026-12-03 10:00 AM", text(history.getWindow().getDecorView(), R.id.history_select_date));
		assertEquals(Color.GRAY, ((ColorDrawable) row(0).getBackground()).getColor());
		assertEquals(240, heartLeft());

		// Tapping row 1 (pk 2) moves the gray to it and turns row 0 black. The header then shows
		// min 70 and max 80, the seeded 75 minus and plus 5, and the marker moves from 240 to 144.
		row(1).performClick();
		assertEquals(Color.GRAY, ((ColorDrawable) row(1).getBackground()).getColor());
		assertEquals(Color.BLACK, ((ColorDrawable) row(0).getBackground()).getColor());
		View screen = history.getWindow().getDecorView();
		assertEquals("2. Date 2026-12-02 10:00 AM", text(screen, R.id.history_select_date));
		assertEquals("*Min:70 *Max:80 *Avg:75", text(screen, R.id.history_select_hr));
		assertEquals("75", text(screen, R.id.history_select_heart_hr));
		assertEquals(144, heartLeft());

		row(2).performClick();
		assertEquals(48, heartLeft());
	}

	@Test
	public void heartMarkerEndsEachZoneAndIsClampedToTheBar() throws Exception {
		openWith(30, 60, 90, 200);
		// Rows come newest first, so the taps go to 200, 90, 60 and 30. 90 and 60 sit at the zone
		// ends 192 and 96, while 200 and 30 are held at the bar's ends, 288 and 0.
		int[] expected = {288, 192, 96, 0};
		for (int position = 0; position < expected.length; position++) {
			row(position).performClick();
			assertEquals(expected[position], heartLeft());
		}
	}

	@Test
	public void deleteRemovesTheTickedRowsOrAll() throws Exception {
		openWith(60, 70, 80, 90);
		// Delete with nothing ticked removes nothing, so all four pks remain.
		history.findViewById(R.id.list_select_delete).performClick();
		assertEquals(List.of(1, 2, 3, 4), savedPks());

		// Rows run pk 4, 3, 2, 1. Row 3 (pk 1) is only tapped, while rows 0 and 2 (pk 4 and 2) are
		// ticked. Only ticked rows are deleted, so pk 1 survives although it is selected, and the
		// header falls back to the newest remaining row, pk 3.
		row(3).performClick();
		((CheckBox) row(0).findViewById(R.id.list_check)).setChecked(true);
		((CheckBox) row(2).findViewById(R.id.list_check)).setChecked(true);
		history.findViewById(R.id.list_select_delete).performClick();
		assertEquals(List.of(1, 3), savedPks());
		assertEquals(2, list.getCount());
		assertEquals("3", text(row(0), R.id.list_pk));
		assertEquals("1", text(row(1), R.id.list_pk));
		assertEquals("3. Date 2026-12-03 10:00 AM", text(history.getWindow().getDecorView(), R.id.history_select_date));

		((CheckBox) history.findViewById(R.id.list_select_all)).setChecked(true);
		// select_all is ticked just above, so this delete empties the table and the list.
		history.findViewById(R.id.list_select_delete).performClick();
		assertEquals(List.of(), savedPks());
		assertEquals(0, list.getCount());
		// With no rows, Upload still opens the picker. Picking Facebook then opens no message
		// dialog: the picker stays the latest dialog and remains showing.
		history.findViewById(R.id.list_select_upload).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		picker.findViewById(R.id.select_sns_facebook).performClick();
		assertSame(picker, ShadowDialog.getLatestDialog());
		assertTrue(picker.isShowing());
	}

	@Test
	public void selectAllCountsEachRowOnceAndUntickingDropsIt() throws Exception {
		openWith(60, 70, 80);
		CheckBox first = row(0).findViewById(R.id.list_check);
		first.setChecked(true);
		// One row was ticked by hand before select-all, yet the count is 3, not 4, so a row ticked
		// twice is counted once.
		adapter.setCheckAll(true);
		assertEquals(3, adapter.getSelectItemCount());
		((CheckBox) row(1).findViewById(R.id.list_check)).setChecked(false);
		assertEquals(2, adapter.getSelectItemCount());
		// Clearing all brings the count to 0 and also unticks checkbox views that were already
		// built, such as first.
		adapter.setCheckAll(false);
		assertEquals(0, adapter.getSelectItemCount());
		assertFalse(first.isChecked());
	}
}
