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

/**
 * Process-wide singleton that combines accelerometer and magnetometer readings into a compass
 * azimuth in degrees.
 */
public class CompassService {

    private static CompassService instance = null;
    private Context context;
    private GeomagneticField geomagneticField;
    private Sensor magneticSensor;
    private Sensor accelSensor;
    private SensorManager mSensorManager;
    private OnAngleChangedListener internalListener = null;
    private OnCalibrationListener calibrateListener;
    private boolean calibration = false;
    private SharedPreferences sharedPrefs;

    public static synchronized CompassService getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton never holds on to an Activity.
            instance = new CompassService(context.getApplicationContext());
        }

        return instance;
    }

    private CompassService(Context context) {
        this.context = context;
    }

    /**
     * These buffers are reused for every event. Until both sensors have reported, one of the input
     * vectors is still all zeros.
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
                geomagnetic[0] = event.values[0];
                geomagnetic[1] = event.values[1];
                geomagnetic[2] = event.values[2];
                // Every event from either sensor triggers a full recalculation.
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

        // orientation[0] is in radians, from -π to π, so this gives -180 to 180 degrees.
        float azimuth = (float) Math.toDegrees(orientation[0]);

        if (geomagneticField != null) {
            // Declination shifts magnetic north to true north. It is applied only after
            // setLocation has been called.
            azimuth += geomagneticField.getDeclination();
        }

        // Wraps the angle into 0..360, e.g. -30 becomes 330.
        if (azimuth < 0)
            azimuth += 360;

        // Only onChange is ever called from this class.
        if (internalListener != null)
            internalListener.onChange(azimuth);
    }

    public void setLocation(Location location) {
        // The field model is evaluated for the current time and position. Call this again whenever
        // the location changes.
        geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), System.currentTimeMillis());
        recalc();
    }

    /**
     * Always returns 0. A missing sensor is only logged, and azimuths then use zeros for that
     * sensor.
     */
    public int start() {

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magneticSensor != null) {
            Log.i("+++", "Sensor present with name: " + magneticSensor.getName());
            Log.i("+++", "Maximum Range: " + String.valueOf(magneticSensor.getMaximumRange()));
            mSensorManager.registerListener(magneticSensorEventListener, magneticSensor, SensorManager.SENSOR_DELAY_FASTEST);
        } else {
            Log.e("+++", "TYPE_MAGNETIC_FIELD sensor is not present!");
        }

        accelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelSensor != null) {
            Log.i("+++", "Sensor present with name: " + accelSensor.getName());
            Log.i("+++", "Maximum Range: " + String.valueOf(accelSensor.getMaximumRange()));
            mSensorManager.registerListener(accelSensorEventListener, accelSensor, SensorManager.SENSOR_DELAY_FASTEST);
        } else {
            Log.e("+++", "TYPE_ACCELEROMETER sensor is not present!");
        }

        return (0);
    }

    /**
     * Requires an earlier start(), since mSensorManager is set only there.
     */
    public void stop() {
        mSensorManager.unregisterListener(magneticSensorEventListener);
        mSensorManager.unregisterListener(accelSensorEventListener);
    }

    public void calibrate(boolean start) {
    }

    public void setCalibrateListener(OnCalibrationListener listener) {
        calibrateListener = listener;
    }

    public boolean isCalibrating() {
        return calibration;
    }

    public interface OnCalibrationListener {
        public void onChange(float val, float xval, float yval, float zval);
    }

    public interface OnAngleChangedListener {
        public void onOverflow(double overflow);

        public void onChange(float azimuth);

        public void onChangeVal(float val, float valDeg);
    }

    public void setOnAngleChanged(OnAngleChangedListener listener) {
        internalListener = listener;
    }
}
