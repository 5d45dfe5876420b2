/*
 * Shows a grid of cards, each with EPName and a picture, followed by one footer cell that spans
 * two columns and shows a loading bar or a message. Pictures come from an in-memory LRU cache
 * keyed by EPID. On a miss, PicLoadTask decodes the stored picture string off the main thread and
 * caches it. The result is set only if the image view still shows the position the task was
 * started for. Tapping a card opens ApplyEpCard with its EPID and EPName, and the footer methods
 * change the text and bar visibility, then redraw the list.
 */
package app.advice.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ImageUtils;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.scp50.ApplyEpCard;

import java.util.ArrayList;
import java.util.HashMap;

public class EpCardAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<HashMap<String, String>> items;
    private String footerText;
    /**
     * Visibility applied to the footer's progress bar on each bind.
     */
    private int progressVisibility = View.VISIBLE;

    private BitmapCache bitmapCache; //图片缓存

    /**
     * View types; the only FOOTER position is index items.size().
     */
    private final static int ITEM = 0;
    private final static int FOOTER = 1;

    private class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View card;
        private ImageView picView;
        private TextView nameView;

        private ItemHolder(View view) {
            super(view);

            this.card = view;
            picView = view.findViewById(R.id.add_ep_card_item_pic);
            nameView = view.findViewById(R.id.add_ep_card_item_name);

            this.card.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // onBindViewHolder sets the card's tag to its position, so the click reads the row now
            // bound, not the one the holder was created for.
            int position = (int) v.getTag();

            Intent intent = new Intent(context, ApplyEpCard.class);
            HashMap<String, String> map = items.get(position);
            intent.putExtra("EPID", map.get("EPID"));
            intent.putExtra("EPName", map.get("EPName"));
            context.startActivity(intent);
        }
    }

    private class FooterHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;
        private TextView messageView;

        private FooterHolder(View view) {
            super(view);

            progressBar = view.findViewById(R.id.list_footer_bar);
            messageView = view.findViewById(R.id.list_footer_msg);
        }
    }

    public EpCardAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
        footerText = context.getString(R.string.is_loading);
        bitmapCache = new BitmapCache();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 5 items, positions 0 to 4 are cards and position 5 is the footer. An empty
        // list has just the footer.
        if (position == items.size()) {
            return FOOTER;
        } else {
            return ITEM;
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // The cast requires a GridLayoutManager. With no manager attached yet, no span lookup is
        // set. The footer spans 2 and each card 1.
        GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        if (manager == null) {
            return;
        }
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == items.size() ? 2 : 1;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(context);

        if (viewType == ITEM) {
            View view = inflater.inflate(R.layout.add_ep_card_item, parent, false);
            holder = new ItemHolder(view);
        } else {
            View view = inflater.inflate(R.layout.list_foot, parent, false);
            holder = new FooterHolder(view);
        }

        return holder;
    }

    @SuppressLint("StaticFieldLeak")
    private class PicLoadTask extends AsyncTask<Object, Integer, Object[]> {

        @Override
        protected Object[] doInBackground(Object... params) {
            String epId = (String) params[0];
            String pic = (String) params[1];
            Bitmap bitmap = ImageUtils.decodeBase64Bitmap(pic);
            bitmapCache.put(epId, bitmap);
            return new Object[]{epId, params[2], params[3]};
        }

        @Override
        protected void onPostExecute(Object[] result) {
            ImageView imageView = (ImageView) result[2];
            int position = (int) result[1];
            //判断是否是当前的holder对应的position
            if (position != (int) imageView.getTag()) {
                return;
            }
            // Reads back through the cache, so the view gets whatever the cache holds for that
            // EPID, or the placeholder if it was evicted meanwhile.
            loadPicInto(imageView, (String) result[0]);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == ITEM) {
            HashMap<String, String> map = items.get(position);
            ItemHolder itemHolder = (ItemHolder) holder;
            itemHolder.card.setTag(position);

            itemHolder.nameView.setText(map.get("EPName"));
            // Position tag that PicLoadTask compares against, to drop a result whose view has been
            // rebound.
            itemHolder.picView.setTag(position);
            String epId = map.get("EPID");
            // loadPicInto already sets the placeholder on a miss, so the view never keeps a
            // recycled picture while the task runs.
            if (!loadPicInto(itemHolder.picView, epId)) {
                String pic = UserSettings.loadCardPic(epId);
                if (pic != null) {
                    new PicLoadTask().execute(epId, pic, position, itemHolder.picView);
                } else {
                    itemHolder.picView.setImageResource(R.drawable.card_detail);
                }
            }
        } else if (type == FOOTER) {
            FooterHolder footerHolder = (FooterHolder) holder;
            footerHolder.messageView.setText(footerText);
            footerHolder.progressBar.setVisibility(progressVisibility);
        }
    }

    /**
     * Returns true on a cache hit. A miss shows the placeholder and returns false.
     */
    private boolean loadPicInto(ImageView imageView, String epId) {
        Bitmap bitmap = bitmapCache.get(epId);
        if (bitmap == null) {
            imageView.setImageResource(R.drawable.card_detail);
            return false;
        } else {
            imageView.setImageBitmap(bitmap);
            return true;
        }
    }

    /**
     * Each footer change calls notifyDataSetChanged, which rebinds every cell, not only the
     * footer.
     */
    public void showLoading() {
        footerText = context.getString(R.string.is_loading);
        progressVisibility = View.VISIBLE;
        notifyDataSetChanged();
    }

    public void hideFooter() {
        footerText = "";
        progressVisibility = View.GONE;
        notifyDataSetChanged();
    }

    /**
     * Shows a message without the progress bar.
     */
    public void setFooterText(String text) {
        footerText = text;
        progressVisibility = View.GONE;
        notifyDataSetChanged();
    }

    private class BitmapCache extends LruCache<String, Bitmap> {

        private BitmapCache() {
            // The budget is one eighth of the maximum heap, in bytes, matching sizeOf, which
            // measures each bitmap's byte count. Past it, the least recently used pictures are
            // evicted.
            super((int) (Runtime.getRuntime().maxMemory() / 8));
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    }
}
