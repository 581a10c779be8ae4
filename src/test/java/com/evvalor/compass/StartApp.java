package com.evvalor.compass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.view.View;
import android.widget.TextView;

import com.evvalor.stubs.GeoServer;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the host does: App, then MainActivity through its lifecycle to resumed,
 * with a magnetometer and an accelerometer on the shadow SensorManager, and the address search
 * and config lookup pointed at the stand-in server. Run it with
 * mvn -q test -Dtest=StartApp; the main screen is written to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		new GeoServer().pointAppHere();
		Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		MainActivity activity = startMain();
		send(magnetometer, 0f, 30f, -40f);
		send(accelerometer, 1f, 1f, 9.6f);
		Thread.sleep(500);
		idle();

		View screen = activity.getWindow().getDecorView().getRootView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		for (int i = 0; i < activity.mAdapter.getCount(); i++) {
			PageFragment page = (PageFragment) activity.mAdapter.instantiateItem(activity.mPager, i);
			System.out.println("page " + i + ": " + PointModel.get(page.id).name);
		}
		System.out.println("distance: " + ((TextView) activity.findViewById(R.id.distance)).getText() + " "
				+ ((TextView) activity.findViewById(R.id.dist_unit)).getText());
	}
}
