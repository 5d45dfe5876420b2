/*
 * Backs a grid of chosen pictures with a trailing add-picture cell, at most nine cells in all.
 * Each picture cell shows a delete button whose tag is its position. The adapter handles those
 * clicks itself and passes the position to the SelectListener.
 */
package app.advice.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.callback.SelectListener;

import com.lanmenix.easytong.xibeishida.R;

import java.util.ArrayList;

/**
 * 照片格子适配器
 */
public class PicGridAdapter extends BaseAdapter implements View.OnClickListener {
    private ArrayList<Bitmap> pics;
    private LayoutInflater inflater;
    private SelectListener listener;

    public PicGridAdapter(Context context, ArrayList<Bitmap> pics, SelectListener listener) {
        this.pics = pics;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        int itemCount = pics.size();
        // Example: 3 pictures give 4 cells, with the add cell at position 3. 9 pictures give 9
        // cells and no add cell.
        return itemCount == 9 ? 9 : itemCount + 1;
    }

    @Override
    public Object getItem(int position) {
        return pics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PicHolder holder;

        if (convertView == null) {
            holder = new PicHolder();
            convertView = inflater.inflate(R.layout.make_advice_pics_item, parent, false);
            holder.pic = convertView.findViewById(R.id.make_advice_pics_item_pic);
            holder.deleteButton = convertView.findViewById(R.id.make_advice_pics_item_delete);
            holder.deleteButton.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (PicHolder) convertView.getTag();
        }

        // Only the add cell hides the delete button, so that cell never reaches onClick.
        if (position == pics.size()) {
            holder.pic.setImageResource(R.drawable.add_picture);
            holder.deleteButton.setVisibility(View.GONE);
        } else {
            Bitmap bitmap = pics.get(position);
            if (bitmap != null) {
                holder.pic.setImageBitmap(bitmap);
                holder.deleteButton.setVisibility(View.VISIBLE);
                // Refreshed on each bind because a recycled button may have shown another
                // position.
                holder.deleteButton.setTag(position);
            }
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        listener.onSelect(position);
    }

    private class PicHolder {
        ImageView pic;
        ImageButton deleteButton;
    }
}
