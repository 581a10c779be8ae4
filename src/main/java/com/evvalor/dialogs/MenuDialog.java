/*
 * Shows a full-screen list dialog whose rows come from MenuDialogItem objects gathered with
 * addItem. onCreate runs when the dialog is first shown and hands the current list and icon size
 * to a MenuDialogAdapter, so items and setIconSize belong before then. The adapter keeps the same
 * list reference, and a list still null at that point is never seen. A row tap passes the item to
 * the listener and closes the dialog unless the item's id is -1.
 */
package com.evvalor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvalor.compass.R;

import java.util.ArrayList;
import java.util.List;

public class MenuDialog extends Dialog {

	private TextView titleView;
	private ListView listView;
	private Context context;
	private MenuDialogListener listener = null;
	private List<MenuDialogItem> list;
	private MenuDialogAdapter adapter;
	private int iconW = -1; // in pixels
	private int iconH = -1;

	public MenuDialog(Context context) {
		super(context, R.style.choose_dialog);
		setContentView(R.layout.dialog_choose);
		titleView = (TextView) findViewById(R.id.choose_title);
		listView = (ListView) findViewById(R.id.choose_list);
	}

	/**
	 * An id of -1 marks a row that is drawn smaller and does not close the dialog; a pic_id of 0
	 * shows no picture.
	 */
	public static class MenuDialogItem {
		public int id;
		int pic_id;
		public String text;

		public MenuDialogItem(int id, int pic_id, String name) {
			this.id = id;
			this.pic_id = pic_id;
			this.text = name;
		}
	}

	public void addItem(MenuDialogItem item) {
		if (list == null) list = new ArrayList<MenuDialog.MenuDialogItem>();
		list.add(item);
	}

    public void setIconSize(int w, int h) {
        iconW = w;
        iconH = h;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getContext();
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		getWindow().setGravity(Gravity.CENTER);

		adapter = new MenuDialogAdapter(context, R.layout.item_choose);
        adapter.setIconSize(iconW, iconH);
		listView.setAdapter(adapter);
		adapter.setList(list);
		adapter.notifyDataSetChanged();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				if (listener != null) {
					MenuDialogAdapter adapter = (MenuDialogAdapter) parent
							.getAdapter();
					MenuDialogItem item = adapter.getItem(position);
					// Rows with id -1 leave the dialog open but still reach the listener; with no
					// listener set, no row closes the dialog.
					if (item.id != -1) {
						dismiss();
					}
					if (listener != null) {
						listener.onClick(item);
					}
				}
			}
		});

	}

	/**
	 * Overloads Dialog.setTitle(CharSequence) for a String and writes into the layout's own title
	 * view, not the window title.
	 */
	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setListener(MenuDialogListener listener) {
		this.listener = listener;
	}

	public interface MenuDialogListener {
		public void onClick(MenuDialogItem item);
	}
}
