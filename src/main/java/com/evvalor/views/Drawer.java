/*
 * Lets the user drag a view along one axis by its top or left margin, then snaps it to the nearest
 * entry of stableStates on release. The touch listener set in the constructor follows the finger
 * through setPos. On release it hands off to moveDrawer, which plays a TranslateAnimation and
 * commits the final margin when the animation ends. transition holds the committed offset, and
 * drawerState holds the index of the stable state last reached. Callers set the axis, snap points
 * and cap through the setters before the first touch.
 */
package com.evvalor.views;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evvalor.tools.Utils;

public class Drawer {
    private static final int ANIM_TIME = 200;

    public interface OnChangeListener {
        public void onClick(int state);
        public void onChange(int stateFrom, int stateTo);
    }

    public static final int TYPE_TOP = 0;
    public static final int TYPE_LEFT = 1;
    private View movingView;

    private int type = TYPE_TOP;
    /**
     * Index into stableStates, which stays -1 until a snap or doSwitch completes; onClick reports
     * this value.
     */
    private int drawerState = -1;
    /**
     * Margin offsets in pixels, which may be in any order; the defaults snap the view to 20 or
     * 100.
     */
    private int[] stableStates;
    private float transition = 0;
    /**
     * Counts ACTION_MOVE events since the last ACTION_DOWN; zero at release means the touch is
     * taken as a tap.
     */
    private int moves = 0;
    private Animation anim = null;
    private OnChangeListener listener = null;
    private int posLimit = 1000;

    public Drawer(View movingView) {
        this.movingView = movingView;

        transition = 0;
        stableStates = new int[] { 20, 100 };

        this.movingView.setOnTouchListener(new View.OnTouchListener() {
            private float startFingerPos = 0;
            private float startViewPos = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    moves = 0;
                    // Both the finger position and the view offset are captured so that each later
                    // event moves the view by the finger's travel since the press.
                    startFingerPos = type == TYPE_LEFT ? event.getRawX() : event.getRawY();
                    startViewPos = transition;
                }
                if (action == MotionEvent.ACTION_MOVE) {
                    moves++;
                    float rawPos = type == TYPE_LEFT ? event.getRawX() : event.getRawY();

                    // Caps the offset at posLimit by pulling rawPos back, and only the upper side
                    // is capped. For example, with startViewPos 20, startFingerPos 300 and the
                    // finger at 1500, the offset would be 1220, so rawPos becomes 1280 and the
                    // view stops at 1000.
                    if (startViewPos + (rawPos - startFingerPos) > posLimit) {
                        rawPos = posLimit - startViewPos + startFingerPos;
                    }

                    setPos((int) (startViewPos + (rawPos - startFingerPos)));
                }
                if (action == MotionEvent.ACTION_UP) {
                    float rawPos = type == TYPE_LEFT ? event.getRawX() : event.getRawY();

                    if (startViewPos + (rawPos - startFingerPos) > posLimit) {
                        rawPos = posLimit - startViewPos + startFingerPos;
                    }

                    setPos((int) (startViewPos + (rawPos - startFingerPos)));
                    transition = startViewPos + (rawPos - startFingerPos);
                    // A press and release with no move counts as a tap, so the view stays where it
                    // is and no snap runs.
                    if (moves == 0) {
                        if (listener != null) listener.onClick(drawerState);
                        return true;
                    }

                    float point = 0;
                    int intention = -1;
                    int delta = Integer.MAX_VALUE;
                    // Picks the closest stable state, and strict < makes a tie keep the earlier
                    // entry. With {20, 100}, a release at 60 goes to 20, while a release at 70
                    // goes to 100 (distance 30 against 50).
                    for (int i = 0; i < stableStates.length; i++) {
                        int val = (int) Math.abs(transition - stableStates[i]);
                        if (val < delta) {
                            point = stableStates[i];
                            intention = i;
                            delta = val;
                        }
                    }

                    final int intentionFinal = intention;
                    moveDrawer(transition, point, new Runnable() {
                        @Override
                        public void run() {
                            // drawerState changes only after onChange returns, so getState inside
                            // the listener still gives the old index.
                            int drawerOldState = drawerState;
                            if (listener != null) listener.onChange(drawerOldState, intentionFinal);
                            drawerState = intentionFinal;
                        }
                    });
                }
                return true;
            }
        });
    }

    private void moveDrawer(final float from, final float to, final Runnable listener) {
        // The margin is zeroed so that the animation's absolute from and to values alone place the
        // view while it plays.
        setPos(0);
        if (type == TYPE_LEFT) {
            anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, from, TranslateAnimation.ABSOLUTE, to,
                    TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
        } else {
            anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0,
                    TranslateAnimation.ABSOLUTE, from, TranslateAnimation.ABSOLUTE, to);
        }
        anim.setDuration(ANIM_TIME);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs through the view's message queue after onAnimationEnd returns.
                // clearAnimation and setPos together hand the position from the animation back to
                // the layout before the callback fires.
                movingView.post(new Runnable() {
                    @Override
                    public void run() {
                        movingView.clearAnimation();
                        transition = to;
                        setPos((int) to);
                        if (listener != null) listener.run();
                    }
                });
            }
        });
        movingView.startAnimation(anim);
    }

    /**
     * Only LinearLayout, RelativeLayout and FrameLayout parents are handled, and at most one
     * branch can match; under any other parent the margin is left unchanged.
     */
    private void setPos(int pos) {
        if (movingView.getParent() instanceof LinearLayout) {
            LinearLayout.LayoutParams pars = (LinearLayout.LayoutParams) movingView.getLayoutParams();
            if (type == TYPE_LEFT) {
                pars.leftMargin = pos;
            } else {
                pars.topMargin = pos;
            }
            movingView.setLayoutParams(pars);
        }
        if (movingView.getParent() instanceof RelativeLayout) {
            RelativeLayout.LayoutParams pars = (RelativeLayout.LayoutParams) movingView.getLayoutParams();
            if (type == TYPE_LEFT) {
                pars.leftMargin = pos;
            } else {
                pars.topMargin = pos;
            }
            movingView.setLayoutParams(pars);
        }
        if (movingView.getParent() instanceof FrameLayout) {
            FrameLayout.LayoutParams pars = (FrameLayout.LayoutParams) movingView.getLayoutParams();
            if (type == TYPE_LEFT) {
                pars.leftMargin = pos;
            } else {
                pars.topMargin = pos;
            }
            movingView.setLayoutParams(pars);
        }
    }

    public void setSize(int w, int h) {
        Utils.setSize(movingView, w, h);
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Animates from the committed offset and reports the change the same way a drag does. Asking
     * for the current state does nothing, and an index outside stableStates throws
     * ArrayIndexOutOfBoundsException.
     */
    public void doSwitch(final int intention) {
        if (drawerState == intention) return;
        float point = stableStates[intention];
        moveDrawer(transition, point, new Runnable() {
            @Override
            public void run() {
                int drawerOldState = drawerState;
                if (listener != null) listener.onChange(drawerOldState, intention);
                drawerState = intention;
            }
        });
    }

    public int getState() {
        return this.drawerState;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The array is stored as given, not copied, so later writes to it change the snap points.
     */
    public void setStableStates(int[] stableStates) {
        this.stableStates = stableStates;
    }

    public void setLimit(int posLimit) {
        this.posLimit = posLimit;
    }
}
