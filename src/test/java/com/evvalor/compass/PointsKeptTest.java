/*
 * Checks that points and the saved page position survive App.onCreate running again: the default
 * point names, the added "Home" point and the position stored by addPage all come back.
 */
package com.evvalor.compass;

import static org.junit.Assert.assertEquals;

import com.evvalor.tools.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PointsKeptTest extends AppTestBase {

	private static List<String> names() {
		List<String> names = new ArrayList<>();
		for (PointModel point : PointModel.getAll())
			names.add(point.name);
		return names;
	}

	@Test
	public void aNextStartKeepsAddedPointsAndTheSavedPage() {
		MainActivity activity = startMain();
		List<String> defaults = names();
		PointModel point = new PointModel();
		point.id = PointModel.makeId();
		point.name = "Home";
		// Adding the page saves its position in Prefs, read before the restart.
		activity.addPage(point, false);
		int page = Prefs.getIntProperty("position");

		((App) app()).onCreate();

		// The defaults in their order, then the added point.
		List<String> expected = new ArrayList<>(defaults);
		expected.add("Home");
		assertEquals(expected, names());
		// The saved position is the new last page, whose index equals the number of default
		// points.
		assertEquals(defaults.size(), page);
		assertEquals(page, Prefs.getIntProperty("position"));
	}
}
