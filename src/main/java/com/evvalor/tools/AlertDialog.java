/*
 * Shows a full-screen alert with a title, a message and one image that acts as its button. Title
 * and message can be set any time after construction, since the views are bound in the
 * constructor. Tapping the image only calls the listener, so closing the dialog is up to the
 * listener, and with none set the tap does nothing.
 */
package com.evvalor.tools;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvalor.compass.R;

public class AlertDialog extends Dialog {

	private AlertDialogListener listener = null;
	private TextView titleView;
	private TextView messageView;
	private ImageView button;

	public AlertDialog(Context context) {
		super(context, R.style.choose_dialog);
		setContentView(R.layout.dialog_alert);
		titleView = (TextView) findViewById(R.id.alert_title);
		messageView = (TextView) findViewById(R.id.alert_message);
		button = (ImageView) findViewById(R.id.alert_button);
	}

	@SuppressLint("InlinedApi")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		getWindow().setGravity(Gravity.CENTER);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null)
					listener.onClick();
			}
		});
	}

	/**
	 * Like Dialog.setTitle(CharSequence) but for a String; it writes to the layout's title view,
	 * not the window title.
	 */
	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public void setListener(AlertDialogListener listener) {
		this.listener = listener;
	}

	public interface AlertDialogListener {
		public void onClick();
	}
}
