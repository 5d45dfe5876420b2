/*
 * Binds a list of complaint and suggestion entries, each a string map, to rows showing title,
 * content, date, a status label and, for replied entries, the answer and reply time. A row with a
 * positive PicCount gets a picture grid. Its PicPreviewAdapter is filled from a cache shared by
 * all instances. On a cache miss, PicsLoadTask decodes the pictures stored for that NewsNum off
 * the main thread and caches them. Rows are recycled, so shownNews records which NewsNum each grid
 * adapter last asked for. A finished task updates a grid only if that record still matches.
 */
package app.advice.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.BitmapCache;
import app.api.ImageUtils;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 投诉和建议列表适配器
 */
public class AdviceAdapter extends BaseAdapter {
    private ArrayList<HashMap<String, String>> items;
    private LayoutInflater inflater;
    private Activity activity;

    /**
     * Static, so the static PicsLoadTask can reach it. Each constructor call reassigns it from
     * BitmapCache.getInstance(). Entries are lists of decoded picture maps keyed by NewsNum.
     */
    private static BitmapCache newsCache;
    /** The NewsNum whose pictures each row's PicPreviewAdapter is to show. */
    private HashMap<PicPreviewAdapter, String> shownNews = new HashMap<>();

    public AdviceAdapter(Activity activity, ArrayList<HashMap<String, String>> items) {
        this.items = items;
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        newsCache = BitmapCache.getInstance();
    }

    /**
     * Shows the pictures of the entry at position in picAdapter: a cache hit is shown at once,
     * otherwise the stored pictures are decoded in the background. Except when itemCount is 0,
     * every call records newsNum for this adapter before the cache lookup. So an earlier task
     * still running for this row finds a mismatch and drops its result.
     */
    private void loadPics(PicPreviewAdapter picAdapter, int position, int itemCount) {
        if (itemCount == 0) {
            picAdapter.setItems(null);
            return;
        }

        HashMap<String, String> item = items.get(position);
        String newsNum = item.get("NewsNum");
        shownNews.put(picAdapter, newsNum);
        ArrayList<HashMap<String, Object>> pics = newsCache.get(newsNum);
        if (pics != null) {
            picAdapter.setItems(pics);
            return;
        }

        // A recycled row shows none of its previous entry's pictures meanwhile.
        picAdapter.setItems(null);
        ArrayList<HashMap<String, String>> storedPics = UserSettings.loadAdvicePics(newsNum);
        // With no stored pictures nothing is cached, so the grid stays empty and the store is read
        // again on the next bind of this entry.
        if (storedPics.size() == 0) return;
        // Params are newsNum, the raw picture list, the target adapter and what each row shows.
        new PicsLoadTask().execute(newsNum, storedPics, picAdapter, shownNews);
    }

    /**
     * Static nested task that reaches the row adapter and the shownNews map only through its
     * params. It puts even an empty decoded list in the cache.
     */
    private static class PicsLoadTask extends AsyncTask<Object, Integer, Object[]> {

        @Override
        protected Object[] doInBackground(Object... params) {
            @SuppressWarnings("unchecked")
            ArrayList<HashMap<String, String>> storedPics = (ArrayList<HashMap<String, String>>) params[1];
            String newsNum = (String) params[0];
            ArrayList<HashMap<String, Object>> decodedPics = new ArrayList<>();
            // A picture that fails to decode is logged and skipped, so decodedPics may be shorter than
            // storedPics, or empty.
            for (HashMap<String, String> item : storedPics) {
                try {
                    Bitmap bitmap = ImageUtils.decodeBase64Bitmap(item.get("Pic"));
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("PicId", item.get("PicId"));
                    map.put("Pic", bitmap);
                    decodedPics.add(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cached before returning, so onPostExecute and any later bind of the same NewsNum
            // read the same list.
            newsCache.put(newsNum, decodedPics);
            // Passes on the key, the target adapter and the shownNews map for the check made on
            // the main thread.
            return new Object[]{newsNum, params[2], params[3]};
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object[] result) {
            // Reads back from the cache rather than the decoded list. If the entry is gone, or the
            // row has been recycled for another entry meanwhile, the adapter is not updated.
            ArrayList<HashMap<String, Object>> pics = newsCache.get((String) result[0]);
            if (pics == null) return;
            PicPreviewAdapter picAdapter = (PicPreviewAdapter) result[1];
            if (!result[0].equals(((HashMap<PicPreviewAdapter, String>) result[2]).get(picAdapter))) return;
            picAdapter.setItems(pics);
        }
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
        AdviceHolder holder;
        PicPreviewAdapter picAdapter;

        if (convertView == null) {
            holder = new AdviceHolder();
            convertView = inflater.inflate(R.layout.advice_item, parent, false);
            holder.titleView = convertView.findViewById(R.id.advice_item_title);
            holder.contentView = convertView.findViewById(R.id.advice_item_content);
            holder.dateView = convertView.findViewById(R.id.advice_item_date);
            holder.statusView = convertView.findViewById(R.id.advice_item_status);
            holder.picsGrid = convertView.findViewById(R.id.advice_item_pics);
            holder.answerView = convertView.findViewById(R.id.advice_item_answer);
            holder.replyTimeView = convertView.findViewById(R.id.advice_item_reply_time);
            holder.replyArea = convertView.findViewById(R.id.advice_item_reply_area);
            picAdapter = new PicPreviewAdapter(activity);
            holder.picsGrid.setAdapter(picAdapter);
            convertView.setTag(holder);
        } else {
            holder = (AdviceHolder) convertView.getTag();
            picAdapter = (PicPreviewAdapter) (holder.picsGrid.getAdapter());
        }

        HashMap<String, String> item = items.get(position);
        holder.titleView.setText(item.get("Title"));
        holder.contentView.setText(item.get("Content"));
        holder.dateView.setText(item.get("OptTime"));
        String status = item.get("Status");
        String picCount = item.get("PicCount");

        if (status == null) {
            return convertView;
        }

        // Example: PicCount "2" shows the grid and loads with itemCount 2. A missing, "0" or
        // negative count hides the grid without touching its adapter.
        if (picCount == null || Integer.parseInt(picCount) <= 0) {
            holder.picsGrid.setVisibility(View.GONE);
        } else {
            holder.picsGrid.setVisibility(View.VISIBLE);
            loadPics(picAdapter, position, Integer.parseInt(picCount));
        }

        // Status "3" means replied: the reply area is shown and the label uses an accent colour.
        // Every other value hides the reply area and uses dark grey. "1" is labelled with the
        // register string, and all remaining values with wait_for_reply.
        if (status.equals("3")) {
            holder.replyArea.setVisibility(View.VISIBLE);
            holder.statusView.setTextColor(Color.rgb(0xEC, 0x78, 0x5F));
            holder.statusView.setText(R.string.replied);
            holder.answerView.setText(item.get("Answer"));
            holder.replyTimeView.setText(item.get("AnswerTime"));
        } else {
            holder.replyArea.setVisibility(View.GONE);
            holder.statusView.setTextColor(Color.rgb(0x33, 0x33, 0x33));
            if (status.equals("1")) {
                holder.statusView.setText(R.string.register);
            } else {
                holder.statusView.setText(R.string.wait_for_reply);
            }
        }

        return convertView;
    }

    /**
     * Kept in the row view's tag, so the findViewById lookups run only when a row is inflated.
     */
    private class AdviceHolder { //投诉和建议列表
        TextView titleView;
        TextView contentView;
        TextView dateView;
        TextView statusView;
        TextView answerView;
        TextView replyTimeView;
        GridView picsGrid;
        LinearLayout replyArea;
    }
}
