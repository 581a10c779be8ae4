package com.evvalor.tools;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvalor.compass.R;
import com.evvalor.tools.MenuDialog.MenuDialogItem;

import java.util.ArrayList;
import java.util.List;

/** Adapter used by the menu dialog (@see MenuDialog) */
public class MenuDialogAdapter extends BaseAdapter
{
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Icon size stays -1 until setIconSize. Only positive pairs are applied.
	 */
	private int item_layout, iconW = -1, iconH = -1;
	
	private List<MenuDialogItem> list;
	
	/**
	 * Adapter used by the menu dialog (@see MenuDialog)
	 * 
	 * @param context
	 * @param item_layout
	 */
	public MenuDialogAdapter(Context context, int item_layout)
	{
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
		this.item_layout = item_layout;
	}
	
	@Override
	public int getCount()
	{
		// A null list counts as empty.
		if (list == null)
			return 0;
		else
			return list.size();
	}
	
	@Override
	public MenuDialogItem getItem(int position)
	{
		// Only called for positions below getCount, so the list is non-null there.
		return (list.get(position));
	}
	
	@Override
	public long getItemId(int position)
	{
		// The row id is the position, not the item's id field.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MenuDialogAdapter.ViewHolder viewHolder = null;
		// Constructing each view and add children to ViewHolder.
		if (convertView == null)
		{
			convertView = mLayoutInflater.inflate(item_layout, null);
			
			// Create ViewHolder and set children.
			viewHolder = new MenuDialogAdapter.ViewHolder();
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.choose_item_text);
			viewHolder.ivPicture = (ImageView) convertView.findViewById(R.id.choose_item_picture);
			
			// Size ICON
			if (iconW > 0 && iconH > 0)
			{
				// The picture's parent in the item layout must be a LinearLayout, or this cast
				// throws. The size is applied only when a row is inflated, so recycled rows keep
				// the size they were created with. setIconSize must therefore come before the list
				// is shown.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.ivPicture.getLayoutParams();
				params.width = iconW;
				params.height = iconH;
				viewHolder.ivPicture.setLayoutParams(params);
			}
			
			// Associate ViewHolder to convertView
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (MenuDialogAdapter.ViewHolder) convertView.getTag();
		}
		
		// Get ItemData object.
		final MenuDialogItem itemData = getItem(position);
		viewHolder.tvName.setText(itemData.text);
		// Clearing the image stops a recycled row from keeping the previous item's icon.
		if (itemData.pic_id == 0)
			viewHolder.ivPicture.setImageBitmap(null);
		else
			viewHolder.ivPicture.setImageResource(itemData.pic_id);
		
		// Check if this is a title, then use smaller, semi-transparent text
		if (itemData.id == -1)
		{
			// Both branches set size and color so recycled rows are reset. Alpha 0xDD is about 87%
			// opaque.
			viewHolder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			viewHolder.tvName.setTextColor(0xDD000000);
		}
		else
		{
			viewHolder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			viewHolder.tvName.setTextColor(0xFF000000);
		}
		
		return convertView;
	}
	
	/** Record views such as TextView, ImageView to make getView method more faster. */
	static class ViewHolder
	{
		/** TextView to note. */
		TextView tvName;
		/** ImageView to note. */
		ImageView ivPicture;
	}
	
	/** Abstract class as a ExternalListener. */
	public abstract class ExternalListener
	{
		/** Called back with the clicked item. */
		public abstract void onClick(MenuDialogItem data);
	}
	
	public void addItem(MenuDialogItem item)
	{
		if (list == null)
			list = new ArrayList<MenuDialogItem>();
		list.add(item);
	}
	
	public void setList(List<MenuDialogItem> list)
	{
		// Stores the caller's list without copying, so later changes to it show after
		// notifyDataSetChanged.
		this.list = list;
	}
	
	public void setIconSize(int width, int height)
	{
		iconW = width;
		iconH = height;
		Log.i("+++", "setIconSize:" + iconW + "x" + iconH);
	}
}
