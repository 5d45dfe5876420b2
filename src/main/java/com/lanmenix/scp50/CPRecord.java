/*
 * Lists audit records in pages of 15 and refreshes card pictures that the server holds in a newer
 * version. onResume resets offset to 1 and runs task -1, whose success replaces or extends
 * records. Each new page is pushed to pendingRecords, and downloadOutdatedPics starts one
 * GetCardPic task per outdated card, using the card's EPID as the task number. onLoadMore requests
 * further pages until offset passes the server's total.
 */
package com.lanmenix.scp50;

import android.os.Bundle;

import app.advice.ui.CardRecordAdapter;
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

public class CPRecord extends BaseActivity implements PageListener, DismissListener {
    private ArrayList<HashMap<String, String>> records;
    /**
     * Rows of the latest page still to be checked for newer card pictures. It is cleared before
     * each page is added.
     */
    private Stack<HashMap<String, String>> pendingRecords;

    /**
     * 1-based position of the next page to request. onResume sets it to 1 and each loaded page
     * adds 15.
     */
    private int offset = 0;
    private int totalCount;

    private LoadableListView listView;
    private CardRecordAdapter adapter;
    private ApiHelper requester;

    private void downloadOutdatedPics() {
        while (!pendingRecords.isEmpty()) {
            HashMap<String, String> infoMap = pendingRecords.pop();
            String epId = infoMap.get("EPID");

            // PicVersion and EPID must be integer strings, since both are parsed here.
            int remotePicVersion = Integer.parseInt(infoMap.get("PicVersion"));
            int locPicVersion = UserSettings.loadCardPicVersion(epId);

            if (remotePicVersion > locPicVersion) {
                // The EPID becomes the task number, and onTaskRun sends GetCardPic for any number
                // other than -1.
                int id = Integer.parseInt(epId);
                requester.runTaskWithAction(this, id);
            }
        }
    }

    @Override
    public void onTaskFailed(int taskId) {
        if (taskId == -1) {
            // A failed later page keeps the pages shown; the next end of the list asks for it again.
            if (offset == 1) records.clear();
            adapter.notifyDataSetChanged();
            listView.loadError(requester.getMsg());
        }
    }

    @Override
    public void onTaskSuccess(int taskId) {
        if (taskId == -1) {
            String allRecSum = requester.getResponseField("GetAuditingRecord", "AllRecSum");
            totalCount = Integer.parseInt(allRecSum);
            // The first page (a resume starts again at 1) replaces the list; later pages append.
            if (offset == 1) records.clear();
            // Example with AllRecSum 20: the resume load asks from 1 and offset becomes 16.
            // onLoadMore then asks from 16 (16 > 20 is false) and offset becomes 31, after which
            // 31 > 20 ends loading.
            offset += 15;

            ArrayList<HashMap<String, String>> currentRecords = new ArrayList<>();
            requester.queryTables("GetAuditingRecord", currentRecords);

            pendingRecords.clear();

            records.addAll(currentRecords);
            pendingRecords.addAll(currentRecords);
            downloadOutdatedPics();
        }

        // Runs for picture tasks as well as pages, so the list is redrawn and its loading state
        // ended each time.
        adapter.notifyDataSetChanged();
        listView.loadFinish();
    }

    @Override
    public boolean onTaskRun(int taskId) {
        String methodName;
        String request;

        if (taskId == -1) {
            methodName = "GetAuditingRecord";
            // Asks for 15 rows starting at offset, for the card number that ApiHelper holds.
            request = RequestBuilder.cardPageQuery(UserSettings.getAccNum(), requester.getCardAccNum(), offset + "", "15");
        } else {
            methodName = "GetCardPic";
            request = RequestBuilder.epidRequest(UserSettings.getAccNum(), taskId + "");
        }

        return requester.sendRequest(methodName, request);
    }

    @Override
    public void onLoadMore() {
        // Past the total there is nothing left, so the loading state is closed without a request.
        if (offset > totalCount) {
            listView.loadFinish();
            return;
        }

        requester.runTaskWithAction(this, -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cp_record);

        requester = new ApiHelper(this);
        requester.setTitle(getString(R.string.apply_record));
        listView = findViewById(R.id.cp_record_list);
        records = new ArrayList<>();
        pendingRecords = new Stack<>();

        adapter = new CardRecordAdapter(this, records);
        listView.setAdapter(adapter);
        listView.setOnLoadingListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen reloads from the first page, which then replaces the rows
        // shown.
        offset = 1;
        requester.runTaskWithAction(this, -1);
    }

}
