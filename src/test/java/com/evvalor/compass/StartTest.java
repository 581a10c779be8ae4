/*
 * Starts MainActivity with the default points and checks that the pager holds one page per line of
 * default-en.dat and that the first page shows the first line's name.
 */
package com.evvalor.compass;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void everyDefaultPointBecomesAPageAndTheFirstShowsItsName() throws Exception {
		List<String> names = new ArrayList<>();
		// Read as Windows-1251, one JSON object per line, the layout the app imports.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				app().getAssets().open("default-en.dat"), "Windows-1251"));
		for (String line; (line = reader.readLine()) != null; )
			names.add(new JSONObject(line).getString("name"));

		MainActivity activity = startMain();

		assertEquals(names.size(), activity.mAdapter.getCount());
		TextView name = page(activity, 0).findViewById(R.id.point_name_text);
		assertEquals(names.get(0), name.getText().toString());
	}
}
