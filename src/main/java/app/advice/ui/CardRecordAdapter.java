/*
 * Binds a list of card application records into ListView rows, each with a status label, an action
 * button and a card picture. getView reuses row views through a RecordViewHolder kept as the
 * view's tag, styles the row from its "Auditing" code, and tags the button with the row position
 * so the holder's click handler can find the record. Pictures come from a static LRU cache of
 * decoded bitmaps keyed by EPID. On a miss, Base64 text from UserSettings is decoded by an
 * AsyncTask, which fills the cache and redraws the view only if the view's tag still holds the
 * same position. Withdrawing a pending application goes through a confirmation dialog, then
 * ApiHelper runs the holder as a task whose callbacks hide the progress dialog and show the
 * outcome.
 */
package app.advice.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.ApiHelper;
import app.api.ImageUtils;
import app.api.RequestBuilder;
import app.callback.PageListener;
import app.data.UserSettings;
import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.popwindow.CommonAlertDialog;
import com.lanmenix.scp50.ApplyEpCard;
import com.lanmenix.scp50.CardAuthority;

import java.util.ArrayList;
import java.util.HashMap;

public class CardRecordAdapter extends BaseAdapter{

    /**
     * Static so the static ImageLoadTask can reach it. The constructor replaces it with an empty
     * cache, so bitmaps decoded for an earlier adapter instance are dropped.
     */
    private static BitmapCache sBitmapCache;

    private class BitmapCache extends LruCache<String, Bitmap>{

        private BitmapCache() {
            // Capacity is one eighth of the heap limit in bytes, measured against sizeOf; for
            // example, a 256 MB limit allows 32 MB of bitmaps.
            super((int) (Runtime.getRuntime().maxMemory() / 8));
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Sizes each entry in bytes, so the capacity bounds memory rather than the number of
            // entries.
            return bitmap.getByteCount();
        }
    }

    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> records;
    private Activity activity;
    /**
     * Sends the withdraw request and shows the progress, error and success dialogs used by
     * RecordViewHolder.
     */
    private ApiHelper presenter;

    /**
     * Decodes a stored Base64 picture off the main thread. Arguments in order: EPID, Base64 text,
     * row position, target view.
     */
    private static class ImageLoadTask extends AsyncTask<Object, Integer, Object[]> {

        @Override
        protected Object[] doInBackground(Object... objects) {
            String epId = (String) objects[0];
            String picBase64 = (String) objects[1];
            Bitmap bitmap = ImageUtils.decodeBase64Bitmap(picBase64);
            // Runs on the background thread. Filling the cache here means a later bind of the same
            // EPID finds the bitmap without decoding it again.
            sBitmapCache.put(epId, bitmap);
            // Passes EPID, position and view on to onPostExecute. The bitmap itself is not passed;
            // it is fetched again from the cache.
            return new Object[]{epId, objects[2], objects[3]};
        }

        @Override
        protected void onPostExecute(Object[] objects) {
            ImageView view = (ImageView) objects[2];
            // The view has been reused for another row in the meantime
            if((int)objects[1] != (int)view.getTag())
                return;
            // The bitmap is read back from the cache, so if it was evicted in the meantime the
            // placeholder is shown instead.
            setCachedImage(view, (String)objects[0]);
        }
    }

    public CardRecordAdapter(Activity activity, ArrayList<HashMap<String, String>> records) {
        inflater = LayoutInflater.from(activity);
        this.records = records;
        this.activity = activity;
        sBitmapCache = new BitmapCache();
        presenter = new ApiHelper(activity);
    }

    /**
     * Shows the cached bitmap for the EPID, or the card_detail placeholder on a miss. The boolean
     * tells loadImage whether a decode is still needed.
     */
    private static boolean setCachedImage(ImageView view, String epId){
        Bitmap bitmap = sBitmapCache.get(epId);
        if(bitmap == null){
            view.setImageResource(R.drawable.card_detail);
            return false;
        }
        view.setImageBitmap(bitmap);
        return true;
    }

    private void loadImage(ImageView view, String epId, int position){
        // The tag is set before any asynchronous work so that ImageLoadTask can compare it with
        // the position it started for. For example, a view tagged 3 that is rebound to row 12 gets
        // tag 12, and the task started for row 3 then leaves it alone.
        view.setTag(position);
        // On a miss, setCachedImage has already shown the placeholder, so a reused row does not
        // show the previous record's picture while decoding.
        if(!setCachedImage(view, epId)){
            String picBase64 = UserSettings.loadCardPic(epId);
            if(picBase64 != null){
                // The argument order (EPID, Base64 text, position, view) must match the casts in
                // ImageLoadTask.
                new ImageLoadTask().execute(epId, picBase64, position, view);
            } else
                view.setImageResource(R.drawable.card_detail);
        }
    }

    /**
     * There is one holder per row view. It keeps the epId of the record last clicked on that row
     * and serves as click, dialog and task listener, so the withdraw flow sends whatever epId the
     * last onClick stored.
     */
    private class RecordViewHolder implements View.OnClickListener, PageListener, CommonAlertDialog
               .CommonAlertListener{

        private String epId;
        private TextView nameView;
        private TextView resultView;
        private TextView errorReasonView;
        private Button optButton;
        private ImageView picView;

        private RecordViewHolder(View view){
            picView = view.findViewById(R.id.cp_record_item_pic);
            nameView = view.findViewById(R.id.cp_record_item_name);
            resultView = view.findViewById(R.id.cp_record_item_result);
            optButton = view.findViewById(R.id.cp_record_item_opt);
            errorReasonView = view.findViewById(R.id.cp_record_item_error_reason);
            // The listener is set only once, when the row view is created. The row is identified
            // at click time from the button's tag, which getView rewrites on every bind.
            optButton.setOnClickListener(this);
        }

        @Override
        public void onTaskFailed(int taskId) {
            presenter.hideProgressDialog();
            presenter.showResponseMessage();
        }

        @Override
        public void onTaskSuccess(int taskId) {
            presenter.hideProgressDialog();
            presenter.showSuccess(ApiHelper.getAppString(R.string.withdraw), ApiHelper
                    .getAppString(R.string.withdraw_success));
        }

        @Override
        public boolean onTaskRun(int taskId) {
            // Builds the withdraw request from the user's account number, the card account number,
            // the epId stored by onClick, and the option code "2".
            String request = RequestBuilder.optionRequest(UserSettings.getAccNum(), presenter
                    .getCardAccNum(), epId, "2");
            // Called through presenter.runTask after onConfirm, so it relies on onClick having set
            // epId before the dialog was confirmed; the result of sendRequest is returned
            // unchanged.
            return presenter.sendRequest("ApplyForCard", request);
        }

        @Override
        public void onClick(View v) {
            // The position comes from the tag set in getView, so the record looked up is the one
            // currently bound to this row.
            int position = (int) v.getTag();
            HashMap<String, String> item = records.get(position);
            String auditing = item.get("Auditing");
            epId = item.get("EPID");
            Intent intent;
            // "1" opens the authority details, "2" reopens the application form with EPID and
            // name, and "3" asks for confirmation before withdrawing; any other code does nothing.
            switch(auditing){
                case "1":
                    intent = new Intent(activity, CardAuthority.class);
                    intent.putExtra("EPID", epId);
                    activity.startActivity(intent);
                    break;
                case "2":
                    intent = new Intent(activity, ApplyEpCard.class);
                    intent.putExtra("EPID", item.get("EPID"));
                    intent.putExtra("EPName", item.get("EPName"));
                    activity.startActivity(intent);
                    break;
                case "3":
                    CommonAlertDialog dialog = new CommonAlertDialog(activity, ApiHelper
                            .getAppString(R.string.confirm_withdraw), "");
                    dialog.setConfirmListener(this);
                    dialog.show();
                    break;
            }
        }

        @Override
        public void onConfirm() {
            // The progress dialog is shown before the task runs; onTaskSuccess and onTaskFailed
            // both hide it again.
            presenter.showProgressDialog();
            presenter.runTask(this);
        }
    }

    /**
     * Maps the Auditing code to label text, colours and button. "1" is approved (green, authority
     * detail), "3" is pending (blue, withdrawal), and "2" is not approved (red, reason shown,
     * reapply). Any other code changes nothing, so a reused row keeps the styling of its previous
     * record.
     */
    private void bindAuditingStatus(RecordViewHolder holder, HashMap<String, String> item){
        String status = item.get("Auditing");
        switch(status){
            case "1":
                holder.resultView.setText(R.string.approved);
                holder.resultView.setTextColor(activity.getResources().getColor(R.color.green));
                holder.optButton.setTextColor(activity.getResources().getColor(R.color.font_grey));
                holder.errorReasonView.setVisibility(View.GONE);
                holder.optButton.setBackgroundResource(R.drawable.btn_bg_white_normal);
                holder.optButton.setText(R.string.authority_detail);
                break;
            case "3":
                holder.resultView.setText(R.string.pending);
                holder.resultView.setTextColor(activity.getResources().getColor(R.color
                        .blue_normal));
                holder.optButton.setTextColor(activity.getResources().getColor(R.color.font_grey));
                holder.errorReasonView.setVisibility(View.GONE);
                holder.optButton.setBackgroundResource(R.drawable.btn_bg_white_normal);
                holder.optButton.setText(R.string.withdrawal);
                break;
            case "2":
                holder.resultView.setText(R.string.not_approved);
                holder.resultView.setTextColor(activity.getResources().getColor(R.color.error_red));
                holder.optButton.setTextColor(activity.getResources().getColor(R.color.white));
                holder.errorReasonView.setVisibility(View.VISIBLE);
                holder.errorReasonView.setText(item.get("Reason"));
                holder.optButton.setBackgroundResource(R.drawable.alert_confirm_bg);
                holder.optButton.setText(R.string.reapply);
                break;
        }
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the record map.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordViewHolder holder;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.cp_record_item, parent, false);
            holder = new RecordViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
            holder = (RecordViewHolder) convertView.getTag();
        HashMap<String, String> item = records.get(position);
        bindAuditingStatus(holder, item);
        holder.nameView.setText(item.get("EPName"));
        // The tag is refreshed on every bind because the button and its listener are reused across
        // rows.
        holder.optButton.setTag(position);

        // Called after the text is bound; it sets the picture view's tag to this position, which
        // async decodes check against.
        loadImage(holder.picView, item.get("EPID"), position);
        return convertView;
    }
}
