/*
 * Lists account operation records in pages of 20. Task 241 sends GetOptRec and stores AllRecSum in
 * totalCount. loadNextPage then works out the next range and runs task 242, whose rows have Time
 * split into Date and Time before they are appended. Both tasks share onTaskRun, which builds the
 * same request from firstRecord, lastRecord and totalCount. Each load-more resets the count and
 * runs 241 again, so the count is fetched again before every page.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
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

public class OptRec extends BaseActivity
        implements PageListener, DismissListener {

    private ArrayList<HashMap<String, String>> records;
    private ApiHelper client;
    private LoadableListView listView;
    private SimpleAdapter adapter;
    /**
     * firstRecord is the 1-based first record of a request. lastRecord is the last record requested,
     * capped at totalCount.
     */
    private int firstRecord = 0;
    private int lastRecord = 0;
    private int totalCount = 0;    //总行数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opt_rec);

        client = new ApiHelper(this);
        client.setTitle(getString(R.string.opt_record));

        listView = findViewById(R.id.opt_rec_list);
        records = new ArrayList<>();
        adapter = new SimpleAdapter(this, records, R.layout.opt_rec_item,
                new String[]{"Date", "Time", "CardName", "TypeName", "OptPlace", "EPName"},
                new int[]{R.id.opt_rec_item_date, R.id.opt_rec_item_time, R.id.opt_rec_item_card_name,
                        R.id.opt_rec_item_opt, R.id.opt_rec_item_place, R.id.opt_rec_item_ep});
        listView.setAdapter(adapter);
        listView.setOnLoadingListener(this);

        // The first count request goes out with firstRecord, lastRecord and totalCount all at 0.
        client.runTaskWithAction(this, 241);
    }

    private void appendRecords() {
        // The loading state ends before the new rows are added.
        listView.loadFinish();
        ArrayList<HashMap<String, String>> newPage = new ArrayList<>();
        client.queryTables("GetOptRec", newPage);
        for (HashMap<String, String> item : newPage) {
            String allTime = item.get("Time");    //日期与时间以空格分隔
            String[] array = allTime.split(" ");
            // A value with no space is kept as it is, with no Date entry.
            if (array.length < 2)
                continue;
            item.put("Date", array[0]);
            item.put("Time", array[1]);
        }
        records.addAll(newPage);
        adapter.notifyDataSetChanged();
    }

    /**
     * With totalCount 45: 1–20, 21–40, 41–45, then firstRecord 46 > 45 ends the list. With a count of 0
     * it ends at once.
     */
    private void loadNextPage() {
        firstRecord = lastRecord + 1;
        if (firstRecord > totalCount) {
            listView.loadFinish();
            return;
        } else {
            // Moves the end of the range forward by 20, then caps it at the total.
            lastRecord += 20;
            if (lastRecord > totalCount) {
                lastRecord = totalCount;
            }
            client.runTaskWithAction(this, 242);
        }
    }

    @Override
    public void onTaskFailed(int task) {
        // Both tasks report failure the same way, in the list's error state.
        listView.loadError(client.getMsg());
    }

    @Override
    public void onTaskSuccess(int task) {
        if (task == 241) {
            totalCount = Integer.parseInt(
                    client.getResponseField("GetOptRec", "AllRecSum"));
            loadNextPage();
        } else if (task == 242)
            appendRecords();
    }

    @Override
    public boolean onTaskRun(int task) {
        // For task 241 the range is the last one requested. After records 1–20, a load-more count
        // request sends 1, 20 and 0, because totalCount was reset.
        String parameter = RequestBuilder.allRecordsQuery(UserSettings.getAccNum(),
                firstRecord + "", lastRecord + "", totalCount + "");
        return client.sendRequest("GetOptRec", parameter);
    }

    @Override
    public void onLoadMore() {
        // firstRecord and lastRecord are kept, so reloading resumes after the records already requested.
        totalCount = 0;
        client.runTaskWithAction(this, 241);
    }
}
