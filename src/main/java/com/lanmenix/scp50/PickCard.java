/*
 * Lists card pick-up notices for the current account. onCreate binds an empty list to a
 * SimpleAdapter and starts the task; onTaskRun sends GetCardPickNotice for the account number. On
 * success the stored rows are copied into items, each LocationName is wrapped in message text and
 * the adapter refreshed; a failure shows the helper's message in the list's error state.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.widget.SimpleAdapter;

import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.callback.PageListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.widget.LoadableListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 领卡提醒Activity
 */

public class PickCard extends BaseActivity implements PageListener {

    private LoadableListView listView;

    /**
     * Backing list of the adapter; it must be filled in place, because the adapter holds this same
     * reference.
     */
    private ArrayList<HashMap<String, String>> items;

    private ApiHelper helper;

    private SimpleAdapter adapter;

    @Override
    public void onTaskFailed(int action) {
        listView.loadError(helper.getMsg());
    }

    @Override
    public void onTaskSuccess(int action) {
        helper.queryTables("GetCardPickNotice", items);
        // Builds the shown sentence as card_pick_msg, then the location, then get, and stores it
        // back under LocationName, the key the adapter shows in pick_card_content.
        for(HashMap<String, String> item : items) {
            String locationName = item.get("LocationName");
            locationName = getString(R.string.card_pick_msg) + locationName + getString(R.string.get);
            item.put("LocationName", locationName);
        }
        adapter.notifyDataSetChanged();
        listView.loadFinish();
    }

    @Override
    public boolean onTaskRun(int action) {
        String data = RequestBuilder.accountBaseRequest(UserSettings.getAccNum());
        return helper.sendRequest("GetCardPickNotice", data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_card);

        helper = new ApiHelper(this);
        listView = findViewById(R.id.pick_card_list);
        items = new ArrayList<>();
        adapter = new SimpleAdapter(this, items, R.layout.pick_card_item,
                new String[]{"Time", "CardName", "PersonID", "LocationName", "OptName"},
                new int[]{R.id.pick_card_item_time, R.id.pick_card_name,
                        R.id.pick_card_id, R.id.pick_card_content, R.id.pick_card_opt});

        helper.setTitle(getString(R.string.pick_card));
        listView.setAdapter(adapter);
        // The request is built and sent in onTaskRun.
        helper.runTask(this);
    }
}
