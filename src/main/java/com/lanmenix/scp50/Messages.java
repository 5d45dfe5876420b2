/*
 * Shows notices as a list that loads in pages of 15. rawNotices keeps each notice as received, and
 * notices holds display copies with Content turned into plain text. The adapter binds notices, and
 * both lists share indices. Task 2 sends GetNotice starting at firstRecord and appends the page on
 * success. Task 1 looks up attachments for a tapped notice whose HasAffix is "1", then opens
 * MessageDetail with HasAffix 1 on success or 0 on failure. Notices without attachments open
 * MessageDetail directly.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.callback.DismissListener;
import app.callback.PageListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.widget.LoadableListView;

import java.util.ArrayList;
import java.util.HashMap;

public class Messages extends BaseActivity
        implements AdapterView.OnItemClickListener, PageListener, DismissListener {

    /**
     * Display copies in the same order as rawNotices, so a list position indexes both lists.
     */
    private ArrayList<HashMap<String, String>> notices;
    private SimpleAdapter adapter;
    private ArrayList<HashMap<String, String>> rawNotices;
    private ApiHelper client;
    private LoadableListView listView;
    private int firstRecord = 1;
    private String newsNum;
    /**
     * selectedPosition and newsNum are set on a tap and read later by task 1 and by openDetail.
     */
    private int selectedPosition;

    private void appendNotices() {
        // copyNotices copies only entries past notices.size(), so it expects this call to have
        // appended the new page to rawNotices.
        client.queryTables("GetNotice", rawNotices);
        copyNotices();
        adapter.notifyDataSetChanged();
        listView.loadFinish();
    }

    /**
     * Copies the entries of rawNotices that notices does not hold yet (the page just added). Only
     * Content is converted from HTML to plain text.
     */
    private void copyNotices() {
        for (int i = notices.size(); i < rawNotices.size(); i++) {
            HashMap<String, String> rawNotice = rawNotices.get(i);
            HashMap<String, String> notice = new HashMap<>();
            for (String key : rawNotice.keySet()) {
                String value = rawNotice.get(key);
                if (key.equals("Content")) {
                    value = Html.fromHtml(value).toString();
                }
                notice.put(key, value);
            }
            notices.add(notice);
        }
    }

    /**
     * Passes every raw field as a string extra. Content therefore stays HTML, which MessageDetail
     * renders with Html.fromHtml, and HasAffix from the row is replaced by the int given here.
     */
    private void openDetail(int hasAffix) {
        Intent intent = new Intent(this, MessageDetail.class);
        Bundle bundle = new Bundle();
        HashMap<String, String> rawNotice = rawNotices.get(selectedPosition);
        for (String key : rawNotice.keySet()) {
            bundle.putString(key, rawNotice.get(key));
        }
        intent.putExtras(bundle);
        intent.putExtra("HasAffix", hasAffix);
        intent.putExtra("NewsNum", newsNum);
        startActivity(intent);
    }


    @Override
    public void onTaskFailed(int task) {
        if (task == 1) {
            // A failed attachment lookup still opens the detail page, with HasAffix 0.
            openDetail(0);
        } else {
            listView.loadError(client.getMsg());
        }
    }

    @Override
    public void onTaskSuccess(int task) {
        if (task == 1)
            openDetail(1);
        else if (task == 2) {
            // firstRecord is the first record number of the next request, stepping 1, 16, 31 in pages of
            // 15.
            appendNotices();
            firstRecord += 15;
        }
    }

    @Override
    public boolean onTaskRun(int task) {
        String parameter;
        if (task == 1) {
            parameter = RequestBuilder.broadcastQuery(newsNum);
            return client.sendRequest("GetBroadcastAffix", parameter);
        } else {
            // Record numbers are sent as strings: firstRecord as the start and 15 as the page
            // size.
            parameter = RequestBuilder.pagedRecordQuery(UserSettings.getAccNum(), firstRecord + "", 15 + "");
            return client.sendRequest("GetNotice", parameter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_expanded);

        client = new ApiHelper(this);
        client.setTitle(getString(R.string.system_notice));

        listView = findViewById(R.id.message_expanded_list);
        notices = new ArrayList<>();
        rawNotices = new ArrayList<>();

        adapter = new SimpleAdapter(this, notices, R.layout.message_expanded_item,
                new String[]{"Title", "Content", "OptTime"},
                new int[]{R.id.message_expanded_item_title, R.id.message_expanded_item_content,
                        R.id.message_expanded_item_time});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnLoadingListener(this);

        client.runTaskWithAction(this, 2);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        selectedPosition = position;
        HashMap<String, String> notice = rawNotices.get(position);
        String hasAffix = notice.get("HasAffix");
        newsNum = notice.get("NewsNum");

        // Only "1" starts the attachment lookup; any other value opens the detail page at once.
        if (hasAffix.equals("1")) {
            client.runTaskWithAction(this, 1);
        } else {
            openDetail(0);
        }
    }

    @Override
    public void onLoadMore() {
        // Stops when AllRecSum is below the next start. With a sum of 30 and firstRecord 31 it stops, and
        // with 31 it loads.
        int sum = Integer.parseInt(client.getResponseField("GetNotice", "AllRecSum"));
        if (sum < firstRecord) {
            listView.loadFinish();
            return;
        }
        client.runTaskWithAction(this, 2);
    }
}
