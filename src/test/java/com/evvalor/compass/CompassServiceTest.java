/*
 * Checks what the compass shows for the magnetometer and accelerometer: the no-compass alert when
 * no magnetometer exists, the lightning icon and warning for a strong field, and a calibration
 * that centres later readings. Events go to shadow sensors added before the activity starts, and
 * the heading is read from the compass view's target angle.
 */
package com.evvalor.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CompassServiceTest extends AppTestBase {

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString();
	}

	@Test
	public void noCompassAlertShowsOnlyWithoutAMagnetometer() {
		// No magnetometer was added, so the alert shows at start.
		startMain();
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(app().getString(R.string.alert_no_compass), message(alert));

		// Ends the first activity and forgets its dialogs, so a null latest dialog later means
		// none was shown.
		controller.pause().stop().destroy();
		ShadowDialog.reset();
		addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		startMain();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void strongFieldFlashesTheLightningAndOffersTheWarning() {
		Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		MainActivity activity = startMain();
		View lightning = activity.findViewById(R.id.lightning);
		View alertButton = activity.findViewById(R.id.bt_alert);

		// Field strength is √(0²+30²+40²) = 50, which keeps the lightning and warning hidden.
		send(magnetometer, 0f, 30f, -40f);
		assertEquals(View.GONE, lightning.getVisibility());
		assertEquals(View.GONE, alertButton.getVisibility());

		// Strength √(80²+60²) = 100 shows both.
		send(magnetometer, 0f, 80f, -60f);
		assertEquals(View.VISIBLE, lightning.getVisibility());
		assertEquals(View.VISIBLE, alertButton.getVisibility());
		alertButton.performClick();
		assertEquals(app().getString(R.string.alert_magnetic), message(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void calibrationShowsTheSpansAndCorrectsTheHeading() throws Exception {
		Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		MainActivity activity = startMain();
		// Gravity along z only: the device lies flat.
		send(accelerometer, 0f, 0f, 9.8f);
		send(magnetometer, 10f, 20f, -30f);
		float heading = angle(activity.compassView);
		send(magnetometer, 35f, 25f, -30f);
		// The second reading must move the heading by more than one degree.
		assertNotEquals(heading, angle(activity.compassView), 1f);

		activity.findViewById(R.id.bt_settings).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View start = dialog.findViewById(R.id.start_btn);
		// The first click starts collecting spans.
		start.performClick();
		// x spans 10 to 40 and y spans -10 to 20, each 30 wide, as the dialog text then shows.
		send(magnetometer, 10f, 20f, -30f);
		send(magnetometer, 40f, -10f, -30f);
		TextView text = dialog.findViewById(R.id.text);
		assertEquals("10.0-40.0=>30.0\r\n-10.0-20.0=>30.0", text.getText().toString());
		assertEquals(0x4466ff66, ((ColorDrawable) text.getBackground()).getColor());
		// The second click ends calibration and applies the offset.
		start.performClick();

		// the offset is the centre of the spans, (25, 5)
		send(magnetometer, 35f, 25f, -30f);
		// 35-25 = 10 and 25-5 = 20 give back the first reading (10, 20), so the heading matches
		// it.
		assertEquals(heading, angle(activity.compassView), 0.01f);
	}
}
