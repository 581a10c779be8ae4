package com.evvalor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvalor.compass.R;
import com.evvalor.tools.CompassService;

/**
 * Dialog that starts and stops compass calibration and shows the ranges the compass reports while
 * calibrating. setCompass must come before the start button is pressed: it stores the service the
 * button uses and registers the listener that fills the value text. While calibration runs, yes
 * and no are disabled, so the dialog can't close partway. Yes and no report 0 or 1 to the listener
 * with null text, then dismiss.
 */
public class CalibrateDialog extends Dialog {

	private TextView     titleView, valueText;
	private ImageView    buttonYes, buttonNo;
	private Button		 buttonStart;
	private CalibrateDialogListener listener = null;
	private CompassService compass;
	
	public void setCompass(CompassService compass) {
		this.compass = compass;
		compass.setCalibrateListener(new CompassService.OnCalibrationListener() {

			@Override
			public void onChange(float startX, float endX, float startY,
					float endY) {
				Log.i("+++", "calibration:" + endX+":"+endY);
				
				float dX = endX-startX;
				float dY = endY - startY;
				// A change is accepted when the X and Y spans differ by under 5: X from 10 to 40
				// (30) against Y from 12 to 38 (26) differs by 4, giving the translucent green
				// tint; otherwise the tint is red.
				boolean accept = Math.abs(dX-dY) < 5;
				setValues(startX+"-"+endX+"=>"+(dX) +
						"\r\n" + 
						startY+"-"+endY+"=>"+(dY),
						accept ? 0x4466ff66 : 0x44ff6666);
			}
		});
	}   
	
	public CalibrateDialog(Context context)  {
		super(context, R.style.choose_dialog);

		setContentView(R.layout.dialog_calibrate);	

		titleView    = (TextView)findViewById(R.id.alert_title);
		valueText    = (TextView)findViewById(R.id.text);
		buttonYes    = (ImageView)findViewById(R.id.alert_button_yes);
		buttonNo     = (ImageView)findViewById(R.id.alert_button_no);
		buttonStart  = (Button)findViewById(R.id.start_btn);
	}      
  	    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);     
        getWindow().setGravity(Gravity.CENTER);
       
        buttonStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {   
            	// The button flips on the service's own state, so its label and colour follow
            	// isCalibrating rather than a local flag.
            	if (!compass.isCalibrating()) {
            		buttonStart.setBackgroundResource(R.drawable.circle_red);
            		buttonStart.setText(R.string.stop);
            		compass.calibrate(true);
            		buttonYes.setEnabled(false);
            		buttonNo.setEnabled(false);
            	} else {
            		buttonStart.setBackgroundResource(R.drawable.circle_green);
            		buttonStart.setText(R.string.start);
            		compass.calibrate(false);
            		buttonYes.setEnabled(true);
            		buttonNo.setEnabled(true);
            	}
            }
        });
        
        buttonYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {   
                if (listener != null) {
                    listener.onClick(0, null);
                }
                dismiss();
            }
        });
        buttonNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {   
                if (listener != null) {
                    listener.onClick(1, null);
                }
                dismiss();
            }
        }); 

        buttonYes.setVisibility(View.VISIBLE);
        buttonNo.setVisibility(View.VISIBLE);
        
        // Starts with blank lines and a background colour of 0, which is fully transparent.
        setValues("\n\r ", 0);
    }

    public void setTitle(String title) {
    	titleView.setText(title);
    }
       
    public void setListener(CalibrateDialogListener l) {
        listener = l;
    }
    
    public interface CalibrateDialogListener {
        void onClick(int but, String text);
    }

	/**
	 * bkg is an ARGB colour int passed straight to setBackgroundColor.
	 */
	public void setValues(String text, int bkg) {
		valueText.setText(text);
		valueText.setBackgroundColor(bkg);
	}
    
}
