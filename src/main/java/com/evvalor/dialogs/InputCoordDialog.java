/*
 * Dialog for entering a latitude and longitude as text. setCoords fills both fields from doubles.
 * The single button parses the two fields and passes them to the listener with a button code of 1,
 * or shows a toast and passes nothing if either field does not parse. The dialog stays open after
 * a valid entry, so the caller dismisses it.
 */
package com.evvalor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvalor.compass.R;

public class InputCoordDialog extends Dialog {

	private TextView     titleView;
	private EditText     editLat, editLon;
	private ImageView    button;
	private InputCoordDialogListener listener = null;
	
	public InputCoordDialog(Context context)  {
		super(context, R.style.choose_dialog);

		setContentView(R.layout.dialog_coords);	

		titleView    = (TextView)findViewById(R.id.alert_title);
		editLat      = (EditText)findViewById(R.id.edit_lat);
		editLon      = (EditText)findViewById(R.id.edit_lon);
		button        = (ImageView)findViewById(R.id.alert_button);
	}      
    
	
	public void setCoords(double lat, double lon) {
		// Uses Double's string form, e.g. 55.75 gives "55.75", which parseDouble reads back to the
		// same value.
		editLat.setText(lat+"");
		editLon.setText(lon+"");
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);     
        getWindow().setGravity(Gravity.CENTER);
       
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {   
            	String strLat = editLat.getText().toString();
            	String strLon = editLon.getText().toString();
            	double lat, lon;
            	try {
            		// An empty field or text such as "12,5" throws NumberFormatException;
            		// parseDouble does accept forms like "1e1" and "NaN".
            		lat = Double.parseDouble(strLat);
            		lon = Double.parseDouble(strLon);
            	} catch (NumberFormatException e) {
            		Toast.makeText(getContext(), 
            					  "Wrong Format", 
            					  Toast.LENGTH_LONG).show();
            		return;
            	}
            	
                if (listener != null) {
                    listener.onClick(1, lat, lon);
                }
            }
        });
    }

    public void setTitle(String title) {
    	titleView.setText(title);
    }
    
    
    public void setListener(InputCoordDialogListener l) {
        listener = l;
    }
    
    public interface InputCoordDialogListener {
        void onClick(int but, double lat, double lon);
    }
    
}
