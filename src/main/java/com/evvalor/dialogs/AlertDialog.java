/*
 * Full-screen dialog with a title, a message, optional yes and no image buttons, and a row where
 * extra buttons and text can be added. All views are looked up in the constructor, so setTitle,
 * setMessage, setButtons and the add methods can be used before the dialog is shown. Every button
 * reports to one listener, which is read at click time, so setListener may come before or after
 * show. Yes reports 0, no reports 1, and each custom button reports the id it was added with.
 * Clicks do not dismiss the dialog, so the caller must do that.
 */
package com.evvalor.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvalor.compass.R;
import com.evvalor.tools.Utils;

public class AlertDialog extends Dialog {

    /**
     * Bit flags for setButtons: BUTTON_YES | BUTTON_NO is 3 and shows both, and 0 hides both.
     */
    public static final int BUTTON_YES = 1;
    public static final int BUTTON_NO  = 1 << 1;

	private TextView    titleView, messageView;
	private ImageView    buttonYes, buttonNo;
	private LinearLayout buttonsBase;
	private AlertDialogListener listener = null;
	
	public AlertDialog(Context context)  {
		super(context, R.style.choose_dialog);

		setContentView(R.layout.dialog_alert);	

		titleView    = (TextView)findViewById(R.id.alert_title);
		messageView = (TextView)findViewById(R.id.alert_message);
		buttonYes   = (ImageView)findViewById(R.id.alert_button_yes);
		buttonNo   = (ImageView)findViewById(R.id.alert_button_no);
		buttonsBase   = (LinearLayout)findViewById(R.id.buttons_base);
	}      
    
    public void setButtons(int type) {
    	// Each button is shown only if its bit is set in type; cleared bits remove it from the
    	// layout with GONE.
    	buttonYes.setVisibility((type & BUTTON_YES) != 0 ? View.VISIBLE : View.GONE);
    	buttonNo.setVisibility((type & BUTTON_NO) != 0 ? View.VISIBLE : View.GONE);
    }
    
    /**
     * text and icon are resource ids, and an icon of 0 means no icon. Buttons are appended in call
     * order. An id of 0 or 1 reaches the listener the same as yes or no.
     */
    public void addCustomButton(final int id, int text, int icon) {
    	Button b = new Button(getContext());
    	b.setText(text);
    	b.setTextColor(Color.BLACK);
    	b.setBackgroundResource(R.drawable.round_border);
    	b.setTextSize(16);
    	if (icon != 0) {
    		Drawable img = getContext().getResources().getDrawable(icon);
    		int h = img.getIntrinsicHeight();
    		int w = img.getIntrinsicWidth();
    		// setCompoundDrawables uses the drawable's bounds, so they are set to its intrinsic
    		// size first.
    		img.setBounds(0, 0, w, h);
    		b.setCompoundDrawables(img, null, null, null);  
    		b.setCompoundDrawablePadding(Utils.dp2px(10, getContext()));
    	}
    	b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onClick(id);
			}
		});
    	buttonsBase.addView(b);
    }
    
    /**
     * Adds a non-clickable label to the same row as the custom buttons, placed by call order among
     * them.
     */
    public void addCustomText(int text, int icon) {
    	TextView t = new TextView(getContext());
    	t.setText(text);
    	t.setTextColor(Color.BLACK);
    	t.setTextSize(14);
    	if (icon != 0) {
    		Drawable img = getContext().getResources().getDrawable(icon);
    		int h = img.getIntrinsicHeight();
    		int w = img.getIntrinsicWidth();
    		img.setBounds(0, 0, w, h);
    		t.setCompoundDrawables(img, null, null, null);  
    		t.setCompoundDrawablePadding(Utils.dp2px(10, getContext()));
    	}
    	buttonsBase.addView(t);
    }
    
    
    @SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);     
        getWindow().setGravity(Gravity.CENTER);
       
        // listener receives 0 for "yes" and 1 for "no"
        buttonYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {   
                if (listener != null) {
                    listener.onClick(0);
                }
            }
        });
        buttonNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {   
                if (listener != null) {
                    listener.onClick(1);
                }
            }
        }); 
  
    }

    public void setTitle(String title) {
    	titleView.setText(title);
    }
    
    public void setMessage(String message) {
    	messageView.setText(message);
    }    
    public void setMessage(int resId) {
    	messageView.setText(resId);
    }
     
    
    public void setListener(AlertDialogListener l) {
        listener = l;
    }
    
    public interface AlertDialogListener {
        void onClick(int but);
    }
    
}
