/*
 * Covers editing the main screen's pages: renaming a point, the four ways the add menu makes a
 * point (here, a city, an address is elsewhere, typed coordinates) and deleting with a
 * confirmation. Each add must put the new point last, make its page current and open its name
 * editor, which assertLastPageAddedWithEditingOn checks after letting delayed posts run. Pages are
 * read through the adapter and points through PointModel, whose id order matches page order.
 */
package com.evvalor.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvalor.dialogs.MenuDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EditPointsTest extends AppTestBase {

	private MainActivity activity;

	/**
	 * Points are added last, so the last id is the newest point.
	 */
	private PointModel lastPoint() {
		long[] ids = PointModel.getIds();
		return PointModel.get(ids[ids.length - 1]);
	}

	/**
	 * Opens the add menu and picks the row at that zero-based position.
	 */
	private void openAddMenu(int item) {
		activity.findViewById(R.id.add).performClick();
		pickMenuItem(item);
	}

	private void assertLastPageAddedWithEditingOn(int pages) {
		// 500 ms on the looper clock lets the delayed page switch and editing run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(pages + 1, activity.mAdapter.getCount());
		assertEquals(pages, activity.mPager.getCurrentItem());
		assertEquals(View.VISIBLE, page(activity, pages).findViewById(R.id.point_name_edit).getVisibility());
	}

	@Test
	public void anEditedNameIsShownAndStoredWhenASwipeStarts() {
		activity = startMain();
		// The edit button opens the name editor on the current page, here page 0.
		activity.findViewById(R.id.edit).performClick();
		EditText edit = page(activity, 0).findViewById(R.id.point_name_edit);
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.setText("Home");

		// A drag with no movement is enough: starting a swipe closes the editor and stores the
		// name.
		activity.mPager.beginFakeDrag();
		activity.mPager.endFakeDrag();
		idle();

		assertEquals(View.GONE, edit.getVisibility());
		assertEquals("Home", ((TextView) page(activity, 0).findViewById(R.id.point_name_text)).getText().toString());
		assertEquals("Home", PointModel.get(PointModel.getIds()[0]).name);
	}

	@Test
	public void addHereNeedsAGpsFix() {
		// Permission alone is not a fix, so adding here first warns about GPS.
		grantLocation();
		activity = startMain();
		int pages = activity.mAdapter.getCount();
		openAddMenu(0);
		Dialog warning = ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.alert_no_gps),
				((TextView) warning.findViewById(R.id.alert_message)).getText().toString());
		assertEquals(pages, activity.mAdapter.getCount());
		warning.dismiss();

		// With a GPS fix at (51.5, -0.12) the same item adds a point there.
		fix(LocationManager.GPS_PROVIDER, 51.5, -0.12);
		openAddMenu(0);
		assertLastPageAddedWithEditingOn(pages);
		assertEquals(51.5, lastPoint().latitude, 1e-9);
		assertEquals(-0.12, lastPoint().longitude, 1e-9);
	}

	@Test
	public void citiesAreListedUnderTheirContinentAndCountry() {
		activity = startMain();
		int pages = activity.mAdapter.getCount();
		// Item 1 lists cities; rows whose id is -1 are headings, marked with "# " here.
		openAddMenu(1);
		Dialog menu = ShadowDialog.getLatestDialog();
		ListAdapter items = ((ListView) menu.findViewById(R.id.choose_list)).getAdapter();
		List<String> firstRows = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			MenuDialog.MenuDialogItem item = (MenuDialog.MenuDialogItem) items.getItem(i);
			firstRows.add((item.id == -1 ? "# " : "") + item.text);
		}
		assertEquals(List.of("# Africa", "# Egypt", "Cairo", "# Kenya", "Nairobi"), firstRows);

		// Tapping the heading Egypt at position 1 leaves the menu open and adds nothing.
		pickMenuItem(1);
		assertTrue(menu.isShowing());
		assertEquals(pages, activity.mAdapter.getCount());

		// Position 2 is Cairo, which is added with its coordinates.
		pickMenuItem(2);
		assertEquals(pages + 1, activity.mAdapter.getCount());
		assertEquals("Cairo", lastPoint().name);
		assertEquals(30.0444, lastPoint().latitude, 1e-9);
		assertEquals(31.2357, lastPoint().longitude, 1e-9);
	}

	@Test
	public void coordinatesAreCheckedBeforeAPageIsAdded() {
		activity = startMain();
		int pages = activity.mAdapter.getCount();
		// Item 3 opens coordinate entry, prefilled with the same position MainScreenTest uses when
		// there is no permission.
		openAddMenu(3);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText lat = dialog.findViewById(R.id.edit_lat), lon = dialog.findViewById(R.id.edit_lon);
		assertEquals("59.91744613647461", lat.getText().toString());
		assertEquals("30.325057983398438", lon.getText().toString());

		// A latitude that is not a number gives the toast and leaves the dialog open.
		lat.setText("north");
		dialog.findViewById(R.id.alert_button).performClick();
		assertEquals("Wrong Format", ShadowToast.getTextOfLatestToast());
		assertEquals(pages, activity.mAdapter.getCount());
		assertTrue(dialog.isShowing());

		lat.setText("-33.9");
		lon.setText("18.4");
		dialog.findViewById(R.id.alert_button).performClick();
		assertLastPageAddedWithEditingOn(pages);
		assertEquals(-33.9, lastPoint().latitude, 1e-9);
		assertEquals(18.4, lastPoint().longitude, 1e-9);
		assertFalse(dialog.isShowing());
	}

	/**
	 * Taps delete, then yes or no in the confirmation, then runs what the tap posted.
	 */
	private void delete(boolean confirm) {
		activity.findViewById(R.id.del).performClick();
		ShadowDialog.getLatestDialog().findViewById(confirm ? R.id.alert_button_yes : R.id.alert_button_no).performClick();
		idle();
	}

	@Test
	public void deleteAsksAndKeepsTheLastPage() {
		activity = startMain();
		long[] ids = PointModel.getIds();
		// Answering no keeps every page.
		delete(false);
		assertEquals(ids.length, activity.mAdapter.getCount());

		// Yes removes the current page, page 0, and its stored point.
		delete(true);
		assertEquals(ids.length - 1, activity.mAdapter.getCount());
		assertNull(PointModel.get(ids[0]));

		while (activity.mAdapter.getCount() > 1)
			delete(true);
		// Clears dialogs so assertNull below proves no confirmation was opened.
		ShadowDialog.reset();
		activity.findViewById(R.id.del).performClick();
		assertEquals(app().getString(R.string.warning_last_page), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(1, PointModel.getIds().length);

		// with no points left, the pages go too
		PointModel.clear();
		activity.mAdapter.recount();
		idle();
		assertEquals(0, activity.mAdapter.getCount());
	}
}
