/*
 * Drives the add-by-address flow of the main screen: each test starts a GeoServer and calls its
 * pointAppHere before MainActivity starts, then searches through the third item of the add menu.
 * The search helper waits until the progress dialog closes, so the background lookup's result has
 * reached the main thread before anything is asserted. The tests cover one match added as the last
 * page with editing on, several matches offered as a menu, and a missing or empty address leaving
 * the dialog open with a toast.
 */
package com.evvalor.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evvalor.stubs.GeoServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AddressSearchTest extends AppTestBase {

	private GeoServer server;
	private MainActivity activity;

	/**
	 * The stub server is made and pointed before startMain, so the activity never starts without
	 * it.
	 */
	@Before
	public void startServerAndApp() throws Exception {
		server = new GeoServer();
		server.pointAppHere();
		activity = startMain();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Add menu, third item, then the address; returns the address dialog.
	 */
	private Dialog search(String address) throws Exception {
		activity.findViewById(R.id.add).performClick();
		// Positions are zero-based, so 2 is the third item of the add menu.
		pickMenuItem(2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_text)).setText(address);
		dialog.findViewById(R.id.alert_button_yes).performClick();
		// The latest dialog is now the progress dialog, so it is captured before waiting on it.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		// Returns the address dialog, not the progress one, so callers can check whether it stayed
		// open.
		return dialog;
	}

	@Test
	public void oneMatchAddsItsPageLastWithEditingOn() throws Exception {
		int pages = activity.mAdapter.getCount();
		search("paris");
		// Advancing the main looper clock by 500 ms lets delayed posts, such as the page switch,
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertEquals(pages + 1, activity.mAdapter.getCount());
		// The new page's index equals the old count, so it is the last page and the current one.
		assertEquals(pages, activity.mPager.getCurrentItem());
		assertEquals("Paris, France", currentPoint(activity).name);
		assertEquals(48.8566, currentPoint(activity).latitude, 1e-6);
		assertEquals(View.VISIBLE, page(activity, pages).findViewById(R.id.point_name_edit).getVisibility());
	}

	@Test
	public void severalMatchesOfferAMenuAndThePickIsAdded() throws Exception {
		int pages = activity.mAdapter.getCount();
		search("usa");
		// Several matches open a menu dialog over the address dialog, here with two rows.
		ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.choose_list);
		assertEquals(2, menu.getAdapter().getCount());

		pickMenuItem(1);
		assertEquals(pages + 1, activity.mAdapter.getCount());
		assertEquals("San Francisco, USA", currentPoint(activity).name);
	}

	@Test
	public void noMatchOrNoAddressIsNotFound() throws Exception {
		int pages = activity.mAdapter.getCount();
		// Both a name with no match and an empty string must end in the same not-found toast.
		for (String address : new String[]{"Atlantis", ""}) {
			// Clears earlier toasts so the latest toast belongs to this pass of the loop.
			ShadowToast.reset();
			Dialog dialog = search(address);
			assertEquals(app().getString(R.string.alert_address_notfound), ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
			assertEquals(pages, activity.mAdapter.getCount());
			// Dismissing lets the next pass find a fresh address dialog.
			dialog.dismiss();
		}
	}
}
