/*
 * Lists business authorities, each row showing "BusinessName" and a thumbnail for the
 * "BusinessNum" ID. Thumbnails are looked up in a per-adapter LRU cache. On a miss, the row shows
 * the default icon while a ThumbnailLoadTask decodes the Base64 photo stored in UserSettings and
 * caches it. The task sets the photo only if the image view's tag still equals the position it
 * started for. getView reuses rows through an AuthorityViewHolder kept as the view tag.
 */
package app.advice.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.ImageUtils;
import app.data.UserSettings;
import com.lanmenix.easytong.xibeishida.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ConsumeAuthorityAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, String>> records;
    private LayoutInflater inflater;
    /**
     * Keyed by BusinessNum and bounded to one eighth of the heap limit in bytes, as measured by
     * sizeOf.
     */
    private ThumbnailCache thumbnailCache;

    private class ThumbnailCache extends LruCache<String, Bitmap> {

        private ThumbnailCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap
                newValue) {

        }
    }

    /**
     * An inner (non-static) class so it can use thumbnailCache and showBitmap; a running task
     * therefore holds a reference to the adapter.
     */
    @SuppressLint("StaticFieldLeak")
    private class ThumbnailLoadTask extends AsyncTask<Object, Integer, Object[]> {

        @Override
        protected Object[] doInBackground(Object... objects) {
            // Arguments arrive as image view, Base64 text, position and authority ID, in the order
            // loadThumbnail passes them.
            Bitmap thumbnail = ImageUtils.decodeBase64Bitmap((String) objects[1]);
            String authorityId = (String)objects[3];
            thumbnailCache.put(authorityId, thumbnail);
            // Repacks the arguments as view, position and ID for onPostExecute, which reads the
            // bitmap back from the cache instead of receiving it.
            return new Object[]{objects[0], objects[2], objects[3]};
        }

        @Override
        protected void onPostExecute(Object[] objects) {
            super.onPostExecute(objects);
            ImageView imageView = (ImageView) objects[0];
            int position = (int) objects[1];
            String authorityId = (String) objects[2];
            Bitmap bitmap = thumbnailCache.get(authorityId);
            // The view has been reused for another row in the meantime
            if((int)imageView.getTag() != position)
                return;
            // If the entry is missing or recycled by now, showBitmap falls back to the default
            // icon.
            showBitmap(bitmap, imageView);
        }
    }

    public ConsumeAuthorityAdapter(Context context, ArrayList<HashMap<String, String>> records) {
        this.records = records;
        inflater = LayoutInflater.from(context);
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        thumbnailCache = new ThumbnailCache(cacheSize);
    }

    private static class AuthorityViewHolder {
        private TextView nameView;
        private ImageView iconView;
    }

    /**
     * Falls back to business_auth_icon when there is no bitmap or it has been recycled, because a
     * recycled bitmap cannot be drawn.
     */
    private void showBitmap(Bitmap bitmap, ImageView target){
        if(bitmap == null || bitmap.isRecycled()){
            target.setImageResource(R.drawable.business_auth_icon);
            return;
        }
        target.setImageBitmap(bitmap);
    }

    private void loadThumbnail(ImageView target, int position, String authorityId){
        // A cache hit is shown at once and starts no task.
        Bitmap bitmap = thumbnailCache.get(authorityId);
        if(bitmap != null){
            showBitmap(bitmap, target);
            return;
        }
        // A recycled row shows the default icon, not its previous authority's photo, until its own
        // photo is decoded.
        target.setImageResource(R.drawable.business_auth_icon);
        String base64Pic = UserSettings.loadBusinessPhoto(authorityId);
        if(base64Pic != null){
            // The argument order must match the casts in ThumbnailLoadTask.
            new ThumbnailLoadTask().execute(target, base64Pic, position, authorityId);
        }
    }

    private void bindAuthorityItem(AuthorityViewHolder holder, int position){
        HashMap<String, String> item = records.get(position);
        holder.nameView.setText(item.get("BusinessName"));
        String authorityId = item.get("BusinessNum");
        // The tag is set before loading so that a pending task's check compares against the row
        // now bound to this view.
        holder.iconView.setTag(position);
        loadThumbnail(holder.iconView, position, authorityId);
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
        AuthorityViewHolder holder;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.consume_authority_item, parent, false);
            holder = new AuthorityViewHolder();
            holder.nameView = convertView.findViewById(R.id.consume_authority_item_name);
            holder.iconView = convertView.findViewById(R.id.consume_authority_item_icon);
            convertView.setTag(holder);
        }
        else
            holder = (AuthorityViewHolder) convertView.getTag();
        bindAuthorityItem(holder, position);
        return convertView;
    }
}
