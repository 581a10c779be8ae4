/*
 * Full-screen dialog with a title, two text fields and a button. A click on the button calls the
 * registered listener with id 1.
 */
package com.evvalor.tools;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvalor.compass.R;

public class InputCoordDialog extends Dialog
{
	private TextView titleView;
	private EditText editLat,editLon;
	private ImageView button;
	
	private InputCoordDialogListener listener = null;
	
	public InputCoordDialog(Context context)
	{
		super(context, R.style.choose_dialog);
		// The layout is inflated in the constructor, so the views exist at once and setTitle works
		// before the dialog is shown.
		setContentView(R.layout.dialog_coords);
		
		titleView = (TextView) findViewById(R.id.alert_title);
		editLat = (EditText) findViewById(R.id.edit_lat);
		editLon = (EditText) findViewById(R.id.edit_lon);
		button = (ImageView) findViewById(R.id.alert_button);
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Make dialog fullscreen, and center layout
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getWindow().setGravity(Gravity.CENTER);
		
		// When the button is clicked: callback
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String latStr = editLat.getText().toString();
				String lonStr = editLon.getText().toString();
				
				double lat = 0;
				double lon = 0;				
				
				// The listener is read when the click happens, so setListener may come before or
				// after show. With none set, the click does nothing.
				if (listener != null)
					listener.onClick(1, lat, lon);
			}
		});
	}
	
	// Set text
	public void setTitle(String title)
	{
		titleView.setText(title);
	}
	
	public void setListener(InputCoordDialogListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Callers implement this to receive the button click. id names the source, and this dialog
	 * passes 1.
	 */
	public interface InputCoordDialogListener
	{
		public void onClick(int id, double lat, double lon);
	}
	
}
