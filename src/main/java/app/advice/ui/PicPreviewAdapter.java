/*
 * Shows a grid of decoded pictures, each a map holding the bitmap under Pic, and opens a
 * MagnifierDialog over the tapped picture. The adapter owns its list. setItems empties it, copies
 * in the given entries (none for null) and redraws.
 */
package app.advice.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.popwindow.MagnifierDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 点击后可弹出的预览图片适配器
 */
public class PicPreviewAdapter extends BaseAdapter implements View.OnClickListener {
    private ArrayList<HashMap<String, Object>> items;
    private LayoutInflater inflater;
    private Activity activity;

    PicPreviewAdapter(Activity activity) {
        items = new ArrayList<>();
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
    }

    /**
     * Null clears the grid; AdviceAdapter passes it while a row waits for its pictures.
     */
    void setItems(ArrayList<HashMap<String, Object>> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView pic;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.advice_pics_item, parent, false);
            pic = convertView.findViewById(R.id.advice_pics_item_pic);
            pic.setOnClickListener(this);
            // The row view's tag holds the ImageView, while the ImageView's own tag holds the
            // position, so the two never overwrite each other.
            convertView.setTag(pic);
        } else {
            pic = (ImageView) convertView.getTag();
        }

        Bitmap bitmap = (Bitmap) items.get(position).get("Pic");
        if (bitmap != null) {
            pic.setImageBitmap(bitmap);
        }
        // Set on every bind, so a click on a recycled view opens the picture now at that position.
        pic.setTag(position);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        Bitmap pic = (Bitmap) items.get(position).get("Pic");
        if (pic != null) {
            new MagnifierDialog(activity, pic).show();
        }
    }
}
