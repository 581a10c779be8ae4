/*
 * Turns magnetometer and accelerometer readings into a compass azimuth in degrees for one
 * listener, as a single instance per process built on the application context. start registers
 * both sensor listeners and stop unregisters them, so stop must follow start, which is where
 * mSensorManager is assigned. Each reading from either sensor overwrites the shared gravity or
 * geomagnetic array and then calls recalc, which rebuilds the rotation matrix from both arrays,
 * adds the declination once setLocation has supplied a position, and reports the result. calibrate
 * brackets a run of magnetic readings whose span centres are then taken off later X and Y values.
 */
package com.evvalor.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.Log;

public class CompassService {

    /**
     * getInstance is synchronized so two first calls cannot each build an instance.
     */
    private static CompassService instance = null;
    private Context context;
    private GeomagneticField geomagneticField;
    private Sensor magneticSensor;
    private Sensor accelSensor;
    private SensorManager mSensorManager;
    private OnAngleChangedListener internalListener = null;
    private OnCalibrationListener calibrateListener;
    private boolean calibration = false;
    private float minX, maxX, minY, maxY;
    private float offsetX = 0, offsetY = 0;
    private SharedPreferences sharedPrefs;

    public static synchronized CompassService getInstance(Context context) {
        if (instance == null) {
            instance = new CompassService(context.getApplicationContext());
        }

        return instance;
    }

    private CompassService(Context context) {
        this.context = context;
    }

    /**
     * Shared by both sensor listeners and recalc; each reading overwrites its own array and recalc
     * reads both.
     */
    private float[] geomagnetic = new float[3];
    private float[] gravity = new float[3];
    private float[] rotation = new float[9];
    private float[] orientation = new float[3];

    private SensorEventListener magneticSensorEventListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                float x = event.values[0], y = event.values[1], z = event.values[2];
                // While calibrating, the listener gets the X and Y spans seen since the start.
                if (calibration) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                    if (calibrateListener != null)
                        calibrateListener.onChange(minX, maxX, minY, maxY);
                }
                double strength = Math.sqrt(x * x + y * y + z * z);
                // A field stronger than SensorManager.MAGNETIC_FIELD_EARTH_MAX is reported through
                // onOverflow, but the reading is still used for the azimuth.
                if (strength > SensorManager.MAGNETIC_FIELD_EARTH_MAX && internalListener != null)
                    internalListener.onOverflow(strength);
                geomagnetic[0] = x - offsetX;
                geomagnetic[1] = y - offsetY;
                geomagnetic[2] = z;
                recalc();
            }
        }
    };

    private SensorEventListener accelSensorEventListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                gravity[0] = event.values[0];
                gravity[1] = event.values[1];
                gravity[2] = event.values[2];
                recalc();
            }
        }
    };

    private void recalc() {
        SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic);
        SensorManager.getOrientation(rotation, orientation);

        // getOrientation gives the azimuth in radians from -pi to pi, so degrees fall between -180
        // and 180 before the declination is added.
        float azimuth = (float) Math.toDegrees(orientation[0]);

        if (geomagneticField != null) {
            azimuth += geomagneticField.getDeclination();
        }

        // Moves negative angles up by a full turn, e.g. -30 becomes 330, and -179 plus a
        // declination of -3 gives -182 and then 178.
        if (azimuth < 0)
            azimuth += 360;

        if (internalListener != null)
            internalListener.onChange(azimuth);
    }

    public void setLocation(Location location) {
        // Declination depends on place and time, so each new location rebuilds the field with the
        // current time, and recalc reports the corrected azimuth at once.
        geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), System.currentTimeMillis());
        recalc();
    }

    /**
     * Returns 1 when there is no magnetic field sensor, else 0. A missing accelerometer is only
     * logged, and azimuths then use zeros for that sensor.
     */
    public int start() {

        int result = 0;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magneticSensor != null) {
            Log.i("+++", "Sensor present with name: " + magneticSensor.getName());
            Log.i("+++", "Maximum Range: " + String.valueOf(magneticSensor.getMaximumRange()));
            mSensorManager.registerListener(magneticSensorEventListener, magneticSensor, SensorManager.SENSOR_DELAY_FASTEST);
        } else {
            Log.e("+++", "TYPE_MAGNETIC_FIELD sensor is not present!");
            result = 1;
        }

        accelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelSensor != null) {
            Log.i("+++", "Sensor present with name: " + accelSensor.getName());
            Log.i("+++", "Maximum Range: " + String.valueOf(accelSensor.getMaximumRange()));
            mSensorManager.registerListener(accelSensorEventListener, accelSensor, SensorManager.SENSOR_DELAY_FASTEST);
        } else {
            Log.e("+++", "TYPE_ACCELEROMETER sensor is not present!");
        }

        return (result);
    }

    public void stop() {
        mSensorManager.unregisterListener(magneticSensorEventListener);
        mSensorManager.unregisterListener(accelSensorEventListener);
    }

    /**
     * Starting clears the spans; stopping keeps the centre of each span as the offset taken off
     * later X and Y readings.
     */
    public void calibrate(boolean start) {
        if (start) {
            // Resetting the spans this way makes the first reading set both bounds of each axis.
            minX = minY = Float.MAX_VALUE;
            maxX = maxY = -Float.MAX_VALUE;
        } else if (calibration) {
            offsetX = (minX + maxX) / 2;
            offsetY = (minY + maxY) / 2;
        }
        calibration = start;
    }

    public void setCalibrateListener(OnCalibrationListener listener) {
        calibrateListener = listener;
    }

    public boolean isCalibrating() {
        return calibration;
    }

    public interface OnCalibrationListener {
        public void onChange(float minX, float maxX, float minY, float maxY);
    }

    public interface OnAngleChangedListener {
        public void onOverflow(double strength);

        public void onChange(float azimuth);

        public void onChangeVal(float delta, float absolute);
    }

    public void setOnAngleChanged(OnAngleChangedListener listener) {
        internalListener = listener;
    }
}
