/*
 * Turns a list of MenuDialogItem objects into rows built from one layout resource, each with a
 * text view and a picture view. Rows are recycled through a ViewHolder stored as the view's tag,
 * so each getView call sets text, picture, size and colour again rather than relying on what a
 * reused row holds. The list is shared by reference through setList or created by addItem, and a
 * null list reports zero rows.
 */
package com.evvalor.dialogs;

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
import com.evvalor.dialogs.MenuDialog.MenuDialogItem;

import java.util.ArrayList;
import java.util.List;

public class MenuDialogAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<MenuDialog.MenuDialogItem> list;
    private int item_layout;
    private int iconW = -1;
    private int iconH = -1;

    public abstract class ExternalListener {
        public abstract void onClick(MenuDialogItem item);
    }

    public MenuDialogAdapter(Context context, int resource) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(this.mContext);
        this.item_layout = resource;
    }

    @Override
    public int getCount() {
        if (list == null)
            return (0);
        else
            return list.size();
    }

    @Override
    public MenuDialog.MenuDialogItem getItem(int position) {
        return (list.get(position));
    }

    /**
     * The position doubles as the id, so a click listener's id argument equals its position.
     */
    @Override
    public long getItemId(int position) {
        return (position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView) {
            convertView = mLayoutInflater.inflate(item_layout, null);

            holder = new ViewHolder();
            holder.tvName = (TextView) convertView
                    .findViewById(R.id.choose_item_text);
            holder.ivPicture = (ImageView) convertView
                    .findViewById(R.id.choose_item_picture);

            // The size is applied only when a row is first inflated, both values must be positive,
            // and the cast needs the picture's parent in the item layout to be a LinearLayout; the
            // default -1 x -1 keeps the layout's own size.
            if (iconW > 0 && iconH > 0) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.ivPicture
                        .getLayoutParams();
                layoutParams.width = iconW;
                layoutParams.height = iconH;
                holder.ivPicture.setLayoutParams(layoutParams);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MenuDialogItem item = getItem(position);

        holder.tvName.setText(item.text);

        // A pic_id of 0 clears the picture so a reused row does not keep the previous item's icon.
        if (item.pic_id == 0)
            holder.ivPicture.setImageBitmap(null);
        else
            holder.ivPicture.setImageResource(item.pic_id);

        // Rows with id -1 get 13dp text at alpha 0xDD (221 of 255), others 17dp fully opaque
        // black; both branches set both values because rows are reused.
        if (item.id == -1) {
            holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            holder.tvName.setTextColor(0xDD000000);
        } else {
            holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            holder.tvName.setTextColor(0xFF000000);
        }

        return convertView;
    }

    public void addItem(MenuDialogItem item) {
        if (list == null)
            list = new ArrayList<MenuDialog.MenuDialogItem>();
        list.add(item);
    }

    public void setList(List<MenuDialogItem> list) {
        this.list = list;
    }

    public void setIconSize(int w, int h) {
        iconW = w;
        iconH = h;
        Log.i("+++", "setIconSize:" + iconW + "x" + iconH);
    }

    static class ViewHolder {
        ImageView ivPicture;
        TextView tvName;
    }

}
