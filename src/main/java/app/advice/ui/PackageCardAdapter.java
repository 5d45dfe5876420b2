/*
 * Shows a list of card pictures, one per record's "EPID", each cropped to its upper half and sized
 * to fit the screen width. On every bind, loadPreview reads the card's Base64 picture from
 * UserSettings, or the raw card_detail resource when there is none. It opens the picture with a
 * BitmapRegionDecoder, decodes only the top half, and sets the view height from computeHeight.
 * Nothing is cached, so each getView decodes again on the calling thread.
 */
package app.advice.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.api.ApiHelper;
import app.data.UserSettings;
import com.lanmenix.easytong.xibeishida.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class PackageCardAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, String>> records;
    private LayoutInflater inflater;
    private Context context;

    public PackageCardAdapter(Context context, ArrayList<HashMap<String, String>> records) {
        this.records = records;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    private class CardViewHolder{

        private ImageView modelView;
    }

    // Height that keeps the image's aspect ratio at the screen width minus 20dp margins
    private float computeHeight(float imgWidth, float imgHeight){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxWidth = metrics.widthPixels - ApiHelper.dpToPx(context, 20) * 2;
        // For example, with a 1080 px screen and 60 px for 20dp, maxWidth is 960, and a 480×150
        // region gives a ratio of 2.0 and a height of 300.
        float ratio = maxWidth / imgWidth;
        return ratio * imgHeight;
    }

    private void loadPreview(ImageView imgView, String epId){
        String base64Pic = UserSettings.loadCardPic(epId);
        BitmapRegionDecoder decoder;
        try {
            // A null or empty picture string falls back to the bundled raw image.
            if(base64Pic != null && !base64Pic.equals("")){
                byte[] picBuffer = android.util.Base64.decode(base64Pic, Base64.DEFAULT);
                decoder = BitmapRegionDecoder.newInstance(picBuffer, 0, picBuffer.length, true);
            }
            else {
                InputStream raw = context.getResources().openRawResource(R.raw.card_detail);
                decoder = BitmapRegionDecoder.newInstance(raw, false);
                raw.close();
            }
            int imgHeight = decoder.getHeight();
            int imgWidth = decoder.getWidth();
            // Only the upper half of the card is shown
            Rect region = new Rect(0, 0, imgWidth, imgHeight / 2);
            Bitmap picBitmap = decoder.decodeRegion(region, null);
            // The decoder is released once the region is decoded; the returned bitmap is what the
            // view keeps.
            decoder.recycle();
            ViewGroup.LayoutParams params = imgView.getLayoutParams();
            // The region spans the full image width, so the view height follows the half-card's
            // own aspect ratio.
            params.height = (int) computeHeight(picBitmap.getWidth(), picBitmap.getHeight());
            imgView.setLayoutParams(params);
            imgView.setImageBitmap(picBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            // A recycled row shows the placeholder, not the previous record's card.
            imgView.setImageResource(R.drawable.card_detail);
        }
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same ID, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardViewHolder holder;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.card_package_item, parent, false);
            holder = new CardViewHolder();
            holder.modelView = convertView.findViewById(R.id.card_package_item_model);
            convertView.setTag(holder);
        }
        else
            holder = (CardViewHolder) convertView.getTag();
        HashMap<String, String> item = records.get(position);
        loadPreview(holder.modelView, item.get("EPID"));
        return convertView;
    }
}
