/*
 * Eases a rotated image toward a target angle. A Timer thread ticks every 30 ms, moves
 * currentAngle by one speed-th of the remaining difference and posts the new angle to the UI
 * thread through setDRotation. setAngle only changes the target, so the view turns only while the
 * timer from start runs; setAngleNow jumps at once.
 */
package com.evvalor.views;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Timer;
import java.util.TimerTask;

public class InertionView extends RotatingImageView {

    private static final int TIMER_PERIOD = 30;

    private float targetAngle = 0;
    private float currentAngle = 0;
    private int speed;
    private boolean rotateNearest;
    private Timer timer;

    public InertionView(Context context) {
        super(context);
        speed = 4;
        rotateNearest = true;
        init(context);
    }

    public InertionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        speed = 4;
        rotateNearest = true;
        init(context);
    }

    public InertionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        speed = 4;
        rotateNearest = true;
        init(context);
    }

    private void init(Context context) {
        // measure(0, 0) passes unspecified specs so the view reports its content size, and the
        // pivot goes to the centre of that size.
        measure(0, 0);
        this.setPivotPoint(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
    }

    public int start() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                targetAngle = normalize(targetAngle);
                currentAngle = normalize(currentAngle);
                // With rotateNearest, the target is also tried one turn lower and one turn higher
                // so that the smallest move wins. For example, current 350 and target 10 give
                // -340, -690 and 20, so with the default speed of 4 the view steps 5 to 355.
                float targetAngle2 = targetAngle - 360, targetAngle3 = targetAngle + 360, diffTarget = 0;

                float deltaAngle = targetAngle - currentAngle;
                float deltaAngle2 = targetAngle2 - currentAngle;
                float deltaAngle3 = targetAngle3 - currentAngle;

                // An exact 180 degree tie takes the plain difference, deltaAngle.
                if (rotateNearest) {
                    if (Math.abs(deltaAngle) <= Math.abs(deltaAngle2) && Math.abs(deltaAngle) <= Math.abs(deltaAngle3)) {
                        diffTarget = deltaAngle;
                    }
                    if (Math.abs(deltaAngle2) < Math.abs(deltaAngle) && Math.abs(deltaAngle2) < Math.abs(deltaAngle3)) {
                        diffTarget = deltaAngle2;
                    }
                    if (Math.abs(deltaAngle3) < Math.abs(deltaAngle) && Math.abs(deltaAngle3) < Math.abs(deltaAngle2)) {
                        diffTarget = deltaAngle3;
                    }
                } else {
                    diffTarget = deltaAngle;
                }

                // Each tick covers a fixed fraction of what is left, so the motion slows near the
                // target; speed 1 arrives in a single tick.
                float diff = diffTarget / speed;
                currentAngle += diff;
                InertionView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        setDRotation(currentAngle);
                    }
                });
            }
        };

        // A timer still running from an earlier start is cancelled first.
        stop();
        timer = new Timer();
        timer.scheduleAtFixedRate(task, 0, TIMER_PERIOD);
        return 0;
    }

    public void stop() {
        if (timer != null) timer.cancel();
    }

    public void setAngle(float angle) {
        targetAngle = angle;
    }

    /**
     * Calls setDRotation directly, which invalidates the view, so this is meant to be called on
     * the UI thread.
     */
    public void setAngleNow(float angle) {
        targetAngle = angle;
        currentAngle = targetAngle;
        setDRotation(currentAngle);
    }

    /**
     * @param speed          скорость вращения (1 - мгновенно, 32 - медленно)
     * @param rotateNearest  true, если требуется вращение только на ближайший угол (по часовой или против)
     */
    public void setOptions(int speed, boolean rotateNearest) {
        // A value of zero or below is ignored, so the divisor in each tick stays positive.
        if (speed > 0) this.speed = speed;
        this.rotateNearest = rotateNearest;
    }

    /**
     * Shifts the angle by whole turns into 0 to 360, keeping both 0 and 360 as they are; for
     * example, -30 becomes 330 and 725 becomes 5.
     */
    public static float normalize(float angle) {
        while (angle < 0) angle += 360;
        while (angle > 360) angle -= 360;
        return angle;
    }
}
