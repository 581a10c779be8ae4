/*
 * Builds an on/off switch inside a FrameLayout from two image views: a background stretched with
 * small margins, and a 20 dp thumb. A click on the layout flips on, moves and redraws the thumb
 * through setState, then tells the listener. setState itself never calls the listener, so state
 * set from code raises no event.
 */
package com.evvalor.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evvalor.compass.R;
import com.evvalor.tools.Utils;

public class OndySwitch extends FrameLayout {
    private ImageView background;
    private ImageView thumb;
    private Context context;
    /**
     * Package-private flag; setState is the only shown method that also moves the thumb to match
     * it.
     */
    boolean on = false;
    private OnSwitchListener listener = null;

    public static interface OnSwitchListener {
        public void onSwitch(boolean isOn);
    }

    public OndySwitch(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public OndySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public OndySwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    @SuppressLint("RtlHardcoded")
    private void init() {
        background = new ImageView(context);
        FrameLayout.LayoutParams pars = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        pars.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        pars.leftMargin = Utils.dp2px(5, context);
        pars.rightMargin = Utils.dp2px(5, context);
        pars.topMargin = Utils.dp2px(6, context);
        pars.bottomMargin = Utils.dp2px(6, context);
        this.addView(background, pars);
        background.setBackgroundResource(R.drawable.switch_bg);

        thumb = new ImageView(context);
        thumb.setImageResource(R.drawable.switch_thumb_off);
        int size = Utils.dp2px(20, context);
        FrameLayout.LayoutParams pars2 = new FrameLayout.LayoutParams(size, size);
        // Until setState first runs, the thumb has only LEFT gravity, so it sits at the top-left
        // rather than centred vertically.
        pars2.gravity = Gravity.LEFT;
        pars2.leftMargin = Utils.dp2px(1, context);
        pars2.rightMargin = Utils.dp2px(1, context);
        this.addView(thumb, pars2);

        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped before setState and the listener so that both see the new
                // value.
                on = !on;
                setState(on);
                if (listener != null) listener.onSwitch(on);
            }
        });
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        this.listener = listener;
    }

    public boolean isOn() {
        return on;
    }

    @SuppressLint("RtlHardcoded")
    public void setState(boolean on) {
        this.on = on;
        FrameLayout.LayoutParams pars2 = (FrameLayout.LayoutParams) thumb.getLayoutParams();
        // RIGHT placement means on and LEFT means off, and the thumb drawable is swapped to match.
        pars2.gravity = Gravity.CENTER_VERTICAL | (on ? Gravity.RIGHT : Gravity.LEFT);
        thumb.setLayoutParams(pars2);
        thumb.setImageResource(on ? R.drawable.switch_thumb_on : R.drawable.switch_thumb_off);
    }
}
