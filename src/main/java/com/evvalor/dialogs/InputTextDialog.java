/*
 * Dialog that asks for one line of text, with yes and no image buttons. Both buttons pass the
 * field's current text to the listener, with 0 for yes and 1 for no, and neither closes the
 * dialog, so the caller dismisses it. When the dialog is created, a posted task focuses the field
 * and opens the keyboard.
 */
package com.evvalor.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvalor.compass.R;
import com.evvalor.tools.Utils;

public class InputTextDialog extends Dialog {

	private TextView     titleView;
	private EditText     editText;
	private ImageView    buttonYes, buttonNo;
	private InputTextDialogListener listener = null;
	
	public InputTextDialog(Context context)  {
		super(context, R.style.choose_dialog);

		setContentView(R.layout.dialog_text);	

		titleView    = (TextView)findViewById(R.id.alert_title);
		editText     = (EditText)findViewById(R.id.edit_text);
		buttonYes    = (ImageView)findViewById(R.id.alert_button_yes);
		buttonNo     = (ImageView)findViewById(R.id.alert_button_no);
	}      
    
    @SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);     
        getWindow().setGravity(Gravity.CENTER);
       
        buttonYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {   
            	String text = editText.getText().toString();
                if (listener != null) {
                    listener.onClick(0, text);
                }
            }
        });
        buttonNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {   
            	// The text is passed on no as well, so the caller decides whether to use it.
            	String text = editText.getText().toString();
                if (listener != null) {
                    listener.onClick(1, text);
                }
            }
        }); 

        buttonYes.setVisibility(View.VISIBLE);
        buttonNo.setVisibility(View.VISIBLE);
        
        // Posting delays the focus and keyboard request until the field's message queue runs,
        // after the dialog's view has been attached.
        editText.post(new Runnable() {
			
			@Override
			public void run() {
				editText.requestFocus();
                Utils.showKeyboard(getContext(), editText);
			}
		});
    }

    public void setTitle(String title) {
    	titleView.setText(title);
    }
    
    
    public void setListener(InputTextDialogListener l) {
        listener = l;
    }
    
    public interface InputTextDialogListener {
        void onClick(int but, String text);
    }
    
}
