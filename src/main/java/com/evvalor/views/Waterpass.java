/*
 * Shows a level bubble that drifts toward a point set by the accelerometer. The sensor listener
 * turns x and y acceleration into target offsets from the centre. A Timer from start moves the
 * current offset a twentieth of the way every 50 ms, holds it inside a circle, and posts the
 * result to set, which places the bubble by its margins. stop unregisters the listener and ends
 * the timer.
 */
package com.evvalor.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvalor.compass.R;

import java.util.Timer;
import java.util.TimerTask;

public class Waterpass extends LinearLayout {
    private Context context;
    private int viewW, viewH;
    private ImageView bubble = null;
    private float currentX, currentY;
    private float targetX, targetY;
    private int sz;
    private Timer timer = null;

    public Waterpass(Context context) {
        super(context);
        init(context);
    }

    public Waterpass(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Waterpass(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // viewW and viewH are still 0 here, so the bubble starts with margins of -sz / 2 until set
        // runs.
        measure(0, 0);
        this.setOrientation(HORIZONTAL);
        bubble = new ImageView(context);
        Bitmap bmp = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.bubble_small)).getBitmap();
        sz = bmp.getWidth();
        bubble.setImageBitmap(bmp);
        this.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams pars1 = new LinearLayout.LayoutParams(sz, sz);
        pars1.setMargins(viewW / 2 - sz / 2, viewH / 2 - sz / 2, 0, 0);
        pars1.gravity = Gravity.TOP | Gravity.LEFT;
        this.addView(bubble, pars1);
    }

    public void start() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // With no accelerometer the timer still runs, but the targets stay at 0, so the bubble
        // settles at the centre.
        if (accelerationSensor != null) {
            Log.i("+++", "Sensor present with name: " + accelerationSensor.getName() + "\n");
            sensorManager.registerListener(sensorEventListener, // listener
                    accelerationSensor, // sensor for which listener has been registered
                    SensorManager.SENSOR_DELAY_FASTEST);
        }

        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Ticks that come before a measure with a non-zero width are skipped.
                if (viewW == 0) return;
                float dx = (targetX - currentX) / 20.0f, dy = (targetY - currentY) / 20.0f;

                float cx = currentX + dx, cy = currentY + dy;
                // Keeps the bubble's centre within radius maxR of the middle by scaling the offset
                // back along its direction. For example, with maxR 100 an offset of 120, 160 has r
                // 200 and becomes 60, 80.
                double maxR = viewW / 2.0 - sz / 2.0;
                double r = Math.sqrt(cx * cx + cy * cy);
                if (maxR > 0 && r > maxR) {
                    currentX += dx;
                    currentY += dy;
                    currentX = (float) (currentX * maxR / r);
                    currentY = (float) (currentY * maxR / r);
                } else {
                    currentX += dx;
                    currentY += dy;
                }
                Waterpass.this.post(new Runnable() {
                    @Override
                    public void run() {
                        set((int) currentX, (int) currentY);
                    }
                });
            }
        };

        timer.scheduleAtFixedRate(task, 0, 50);
    }

    public void stop() {
        ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(sensorEventListener);
        if (timer != null) timer.cancel();
        timer = null;
    }

    private void set(int x, int y) {
        LinearLayout.LayoutParams pars1 = (LinearLayout.LayoutParams) bubble.getLayoutParams();
        // Both margins start from viewW / 2, as maxR in start does, and the offset is added so
        // that the bubble's centre sits at the middle plus x, y.
        pars1.setMargins(viewW / 2 - sz / 2 + x, viewW / 2 - sz / 2 + y, 0, 0);
        bubble.setLayoutParams(pars1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // These are read before super.onMeasure, so they hold the size from the previous measure
        // pass.
        viewW = this.getMeasuredWidth();
        viewH = this.getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    SensorEventListener sensorEventListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float x = event.values[0];
                float y = event.values[1];
                // Each m/s² of tilt moves the target 100 px. y is negated because the sensor's y
                // axis points toward the top of the screen, while layout y grows downward.
                targetX = 100 * x;
                targetY = -100 * y;
            }
        }
    };
}
