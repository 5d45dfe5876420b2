/*
 * Lists the user's submitted advice in pages of 15 and fetches each entry's pictures. Both request
 * kinds go through helper.runTaskWithAction, and the function code selects the work in onTaskRun
 * and onTaskSuccess: -1 means a page query, any other value is a news number whose pictures are
 * requested. Each page result is appended to items, pushed onto pendingNews and drained by
 * loadPendingPictures. onResume restarts from the first page, and the list's load-more trigger
 * fetches further pages while firstRecord stays within totalCount.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.advice.ui.AdviceAdapter;
import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.callback.DismissListener;
import app.callback.PageListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.widget.LoadableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class Advice extends BaseActivity implements
        PageListener, DismissListener, View.OnClickListener {

    private ApiHelper helper;
    private LoadableListView listView;
    private ArrayList<HashMap<String, String>> items;
    /**
     * 1-based start of the next page to request; it grows by 15 after each page arrives.
     */
    private int firstRecord = 1;
    private int totalCount;
    /**
     * True while a page query is in flight, so onLoadMore does not start a second one.
     */
    private boolean loading = false;
    /**
     * Set by refreshList so the old items stay on screen until the first new page arrives, and are
     * cleared only then.
     */
    private boolean refreshRequested = false;
    private AdviceAdapter adapter;
    private Stack<HashMap<String, String>> pendingNews;

    /**
     * Pops every pending entry, skipping entries that lack NewsNum or PicCount or have a count of
     * 0. If no pictures are stored yet for that news number, it starts a request with the number
     * as the function code; otherwise it only refreshes the adapter. Integer.parseInt throws
     * NumberFormatException on non-numeric text.
     */
    private void loadPendingPictures() {

        if (pendingNews.isEmpty()) {
            return;
        }

        while (!pendingNews.isEmpty()) {

            HashMap<String, String> item = this.pendingNews.pop();

            String newsNum = item.get("NewsNum");
            String picCount = item.get("PicCount");

            if (picCount == null || newsNum == null) {
                continue;
            }

            if (Integer.parseInt(picCount) == 0) {
                continue;
            }

            if (UserSettings.loadAdvicePics(newsNum).size() == 0) {
                helper.runTaskWithAction(this, Integer.parseInt(newsNum));
            } else {

                adapter.notifyDataSetChanged();
            }

        }
    }

    private void refreshList() {

        firstRecord = 1;
        refreshRequested = true;
        loading = true;
        helper.runTaskWithAction(this, -1);
    }

    private void loadNextPage() {

        totalCount = Integer.parseInt(
                helper.getResponseField("GetAdvice", "AllRecSum")
        );

        // Starting from 1, successive pages request records 1, 16, 31 and so on.
        firstRecord += 15;

        ArrayList<HashMap<String, String>> adviceItems = new ArrayList<>();

        helper.queryTables("GetAdvice", adviceItems);
        items.addAll(adviceItems);

        adapter.notifyDataSetChanged();

        pendingNews.addAll(adviceItems);

        listView.loadFinish();

        loadPendingPictures();
    }

    @Override
    public void onTaskFailed(int funCode) {

        // Only page-query failures are handled; a failed picture request leaves the list as it is.
        // An empty list shows the no-advice message in place of rows.
        if (funCode == -1) {

            loading = false;

            if (items.size() == 0) {
                listView.loadError(getString(R.string.you_not_made_advice));
            } else {
                listView.loadFinish();
            }

        }
    }

    @Override
    public void onTaskSuccess(int funCode) {

        if (funCode == -1) {

            loading = false;

            if (refreshRequested) {
                items.clear();
                refreshRequested = false;
            }

            loadNextPage();
        } else {

            // A picture request finished, so the rows are redrawn.
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public boolean onTaskRun(int funCode) {

        String request;
        String action;

        // Function code -1 means a page query of 15 records from firstRecord; any other code is a
        // news number whose pictures are requested.
        if (funCode == -1) {

            request = RequestBuilder.recordPageQuery(
                    UserSettings.getAccNum(), "" + firstRecord, "15"
            );

            action = "GetAdvice";

        } else {

            request = RequestBuilder.newsQuery(UserSettings.getAccNum(), "" + funCode);
            action = "getNewsPic";
        }

        return helper.sendRequest(action, request);
    }

    @Override
    public void onLoadMore() {

        // Ignores the load-more trigger while a request is in flight, or when firstRecord already
        // exceeds the server's total.
        if (loading) {
            listView.loadFinish();
            return;
        }

        // With AllRecSum 20, the page from record 1 sets firstRecord to 16, which still loads; the
        // next page sets it to 31, and further triggers stop.
        if (firstRecord > totalCount) {
            listView.loadFinish();
            return;
        }

        loading = true;
        helper.runTaskWithAction(this, -1);
    }

    @Override
    public void onClick(View v) {

        Intent i = new Intent(this, MakeAdvice.class);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advice);

        helper = new ApiHelper(this);
        helper.setTitle(getString(R.string.my_advice));

        listView = findViewById(R.id.advice_item);

        items = new ArrayList<>();
        adapter = new AdviceAdapter(this, items);

        listView.setAdapter(adapter);
        listView.setOnLoadingListener(this);

        pendingNews = new Stack<>();

    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshList();
    }
}
