/*
 * Shows one broadcast message and its attachments. Title, author, HTML content, time and whether
 * to show the author come from the starting intent's extras. Then a task sends GetBroadcastAffix
 * for NewsNum, with a progress dialog shown until it ends. On success the attachment table fills
 * affixList, and each row becomes a view with name and size, tagged with its list index. Tapping a
 * row opens BroadcastAffix with that attachment's file id, name and length.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.callback.PageListener;

import com.lanmenix.easytong.xibeishida.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class MessageDetail extends BaseActivity
        implements View.OnClickListener, PageListener {

    private ArrayList<HashMap<String, String>> affixList;
    private ApiHelper client;
    private String newsNum;

    /**
     * Stops at the first attachment without AffixLength, so that one and all after it are not
     * shown, while rows already added stay. A non-numeric length makes parseInt throw. The tag i
     * is the list index that onClick uses.
     */
    private void addAffixViews(ArrayList<HashMap<String, String>> affixList) {
        LinearLayout linearLayout = findViewById(R.id.message_detail_affix);
        for (int i = 0; i < affixList.size(); i++) {
            View layout =
                    LayoutInflater.from(this).inflate(R.layout.affix_info, linearLayout, false);
            TextView name = layout.findViewById(R.id.affix_info_name);
            TextView size = layout.findViewById(R.id.affix_info_size);
            HashMap<String, String> map = affixList.get(i);
            name.setText(map.get("AffixName"));
            String length = map.get("AffixLength");
            if (length == null)
                break;
            size.setText(formatSize(Integer.parseInt(length)));
            layout.setTag(i);
            layout.setOnClickListener(this);
            linearLayout.addView(layout);
        }
    }

    /**
     * Sizes under 1 MiB show in K and larger ones in M. The ".00" pattern keeps two decimals but
     * no leading zero: 5000 gives ".. 4.88K", 512 gives ".50K", and 3145728 gives "3.00M".
     */
    private String formatSize(int size) {
        DecimalFormat decimalFormat = new DecimalFormat(".00");
        if (size / 1024 / 1024 == 0) //KB
            return decimalFormat.format(size / 1024F) + "K";
        return decimalFormat.format(size / 1024F / 1024) + "M";
    }

    private void loadMessage() {
        TextView label = findViewById(R.id.message_detail_title);
        TextView author = findViewById(R.id.message_detail_author);
        TextView content = findViewById(R.id.message_detail_content);
        TextView time = findViewById(R.id.message_detail_time);

        Intent intent = getIntent();
        // newsNum is read before the extras check and is later used by onTaskRun.
        newsNum = intent.getStringExtra("NewsNum");
        Bundle data = intent.getExtras();
        if (data == null)
            return;
        label.setText(data.getString("Title"));
        author.setText(data.getString("OptName"));
        content.setText(Html.fromHtml(data.getString("Content")));
        time.setText(data.getString("OptTime"));
        String showOptName = data.getString("ShowOptName");
        // The author is hidden only when ShowOptName is present and not "1".
        if (showOptName == null || showOptName.equals("1")) {
            author.setVisibility(View.VISIBLE);
        } else {
            author.setVisibility(View.GONE);
        }
    }

    private void loadAffixes() {
        affixList = new ArrayList<>();
        ApiHelper helper = new ApiHelper(this);
        // queryTables fills affixList with one map per attachment row of the GetBroadcastAffix
        // result.
        helper.queryTables("GetBroadcastAffix", affixList);
        addAffixViews(affixList);
    }

    @Override
    public void onClick(View view) {
        // The tag is the affixList index that addAffixViews set.
        int index = (int) view.getTag();

        HashMap<String, String> item = affixList.get(index);

        Intent intent = new Intent(this, BroadcastAffix.class);
        intent.putExtra("FileID", item.get("FileID"));
        intent.putExtra("AffixName", item.get("AffixName"));
        intent.putExtra("AffixLength", item.get("AffixLength"));

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_detail);

        client = new ApiHelper(this);
        client.setTitle(getString(R.string.message_detail));
        loadMessage();

        client.showProgressDialog();
        client.runTask(this);
    }

    @Override
    public void onTaskFailed(int task) {
        // On failure no message is shown and the attachment area stays empty.
        client.hideProgressDialog();
    }

    @Override
    public void onTaskSuccess(int task) {
        client.hideProgressDialog();
        loadAffixes();
    }

    @Override
    public boolean onTaskRun(int task) {
        String parameter = RequestBuilder.broadcastQuery(newsNum);
        return client.sendRequest("GetBroadcastAffix", parameter);
    }
}
