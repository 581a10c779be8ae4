/*
 * Full-screen dialog that lists MenuDialogItem rows through MenuDialogAdapter and reports the
 * tapped item to a listener. Items and icon size are collected on the dialog and handed to a new
 * adapter in onCreate, so they are meant to be set before the dialog is first shown. Items with id
 * -1 serve as section titles: they are drawn smaller, and tapping one keeps the dialog open.
 */
package com.evvalor.tools;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvalor.compass.R;

import java.util.ArrayList;
import java.util.List;

public class MenuDialog extends Dialog
{
	private Context context;
	private TextView titleView;
	private ListView listView;
	
	private MenuDialogListener listener = null;
	private MenuDialogAdapter adapter;
	private List<MenuDialogItem> list;
	private int iconW = -1, iconH = -1;
	
	public MenuDialog(Context context)
	{
		super(context, R.style.choose_dialog);
		setContentView(R.layout.dialog_choose);
		
		titleView = (TextView) findViewById(R.id.choose_title);
		listView = (ListView) findViewById(R.id.choose_list);
	}
	
	public void addItem(MenuDialogItem item)
	{
		// The list is created on first add, so a dialog with no items passes null to the adapter,
		// which then reports zero rows.
		if (list == null)
			list = new ArrayList<MenuDialogItem>();
		list.add(item);
	}
	
	public void setIconSize(int width, int height)
	{
		// -1, the default, keeps the item layout's own icon size, since the adapter resizes only
		// when both values are positive.
		iconW = width;
		iconH = height;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		context = this.getContext();
		
		// Make dialog fullscreen, and center layout
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getWindow().setGravity(Gravity.CENTER);
		
		// Create adapter
		adapter = new MenuDialogAdapter(context, R.layout.item_choose);
		adapter.setIconSize(iconW, iconH);
		listView.setAdapter(adapter);
		adapter.setList(list);
		adapter.notifyDataSetChanged();
		
		// When list item is clicked: callback, then dismiss
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				if (listener != null)
				{
					MenuDialogItem item = ((MenuDialogAdapter) parent.getAdapter()).getItem(position);
					
					// id -1 is title: do not dismiss
					if (item.id != -1)
						MenuDialog.this.dismiss();
					if (listener != null)
						listener.onClick(item);
				}
			}
		});
	}
	
	// Set text
	public void setTitle(String title)
	{
		titleView.setText(title);
	}
	
	public void setListener(MenuDialogListener listener)
	{
		this.listener = listener;
	}
	
	public interface MenuDialogListener
	{
		public void onClick(MenuDialogItem item);
	}
	
	public static class MenuDialogItem
	{
		public int id;
		public String text;
		/**
		 * pic_id 0 means no picture, and the adapter clears the image for such an item.
		 */
		int pic_id;
		
		public MenuDialogItem(int id, int pic_id, String text)
		{
			this.id = id;
			this.pic_id = pic_id;
			this.text = text;
		}
		
	}
}
