/*
 * Shows EPs in a two-column grid, either the full list or a keyword search, 15 per request with
 * more on scroll. Nothing loads until reloadEPs picks the action, resets paging and starts task
 * -1; until then onLoadMore only hides the footer. Each page is appended to epItems and pushed
 * onto pendingPictures, which fetchOutdatedPictures drains, starting a GetCardPic task keyed by
 * EPID for each picture newer than the stored version. Any other result code only redraws the
 * grid.
 */
package com.lanmenix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;

import app.advice.ui.EpCardAdapter;
import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.callback.DismissListener;
import app.callback.PageListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.widget.LoadableRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class EPList extends Fragment implements DismissListener, PageListener {
    private ApiHelper requestClient;
    /**
     * GetEPs or SearchEPs for the current listing; null until reloadEPs runs, which onLoadMore
     * checks.
     */
    private String requestAction;
    /**
     * nextRecordIndex is the 1-based start of the next page; totalRecords comes from AllRecSum of
     * the latest page.
     */
    private int nextRecordIndex = 1, totalRecords = 1;
    private String searchKeyword;
    private EpCardAdapter epAdapter;
    /**
     * EPs from the latest page whose pictures still need a version check; emptied by
     * fetchOutdatedPictures.
     */
    private Stack<HashMap<String, String>> pendingPictures;
    private ArrayList<HashMap<String, String>> epItems;

    /**
     * A null keyword lists all EPs, and any other value, even an empty one, runs a search.
     * Clearing epItems and resetting the index make the next page replace the old results;
     * totalRecords stays until that page returns.
     */
    public void reloadEPs(String keyword) {
        epItems.clear();
        nextRecordIndex = 1;

        if (keyword != null) {
            requestAction = "SearchEPs";
            searchKeyword = keyword;
        } else {
            requestAction = "GetEPs";
            searchKeyword = null;
        }

        requestClient.runTaskWithAction(this, -1);
    }

    @Override
    public void onTaskFailed(int requestCode) {
        // Only page failures show the client's message in the footer; picture failures change
        // nothing.
        if (requestCode == -1) {
            epAdapter.setFooterText(requestClient.getMsg());
        }
    }

    @Override
    public void onTaskSuccess(int requestCode) {
        if (requestCode == -1) {
            ArrayList<HashMap<String, String>> epBatch = new ArrayList<>();

            // Parsed as an integer; it sets the limit onLoadMore compares against.
            totalRecords = Integer.parseInt(requestClient.getResponseField(requestAction, "AllRecSum"));
            requestClient.queryTables(requestAction, epBatch);
            epItems.addAll(epBatch);
            pendingPictures.addAll(epBatch);
            // Matches the page size of 15 sent in onTaskRun.
            nextRecordIndex += 15;
            fetchOutdatedPictures();
        }

        epAdapter.notifyDataSetChanged();
    }

    /**
     * Pops every queued EP; example: PicVersion "2" for EPID "7" against a stored 1 starts task 7,
     * which onTaskRun sends as GetCardPic. Both fields are parsed as integers, and EPs already up
     * to date are simply dropped.
     */
    private void fetchOutdatedPictures() {
        while (!pendingPictures.isEmpty()) {
            HashMap<String, String> ep = pendingPictures.pop();
            String epid = ep.get("EPID");
            int currentPhotoVersion = Integer.parseInt(ep.get("PicVersion"));
            int localPhotoVersion = UserSettings.loadCardPicVersion(epid);

            if (currentPhotoVersion > localPhotoVersion) {
                requestClient.runTaskWithAction(this, Integer.parseInt(epid));
            }
        }
    }

    @Override
    public boolean onTaskRun(int requestCode) {
        String request;
        String requestAction;

        // -1 loads the next page of EPs; any other code is an EPID whose card picture is fetched
        if (requestCode == -1) {
            // A null searchKeyword sends the plain page query; otherwise the keyword goes with the
            // same start index and page size of 15.
            request = searchKeyword == null
                    ? RequestBuilder.cardRecordPageQuery(UserSettings.getAccNum(), requestClient.getCardAccNum(),
                    nextRecordIndex + "", "15")
                    : RequestBuilder.keywordSearchRequest(UserSettings.getAccNum(), requestClient.getCardAccNum(),
                    searchKeyword, nextRecordIndex + "", "15");

            // The local variable shadows the field, so the field's action is copied in for page
            // requests.
            requestAction = this.requestAction;
        } else {
            request = RequestBuilder.epidRequest(UserSettings.getAccNum(), requestCode + "");
            requestAction = "GetCardPic";
        }

        return requestClient.sendRequest(requestAction, request);
    }

    @Override
    public void onLoadMore() {
        if (requestAction == null) {
            epAdapter.hideFooter();
            return;
        }

        // Example: AllRecSum 20 leaves the index at 16 after one page, so another is requested;
        // after two pages it is 31 and the footer is hidden.
        if (nextRecordIndex > totalRecords) {
            epAdapter.hideFooter();
            return;
        }

        epAdapter.showLoading();
        requestClient.runTaskWithAction(this, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();

        // With no host activity no view is built, and the client, lists and adapter stay unset.
        if (activity == null) {
            return null;
        }

        requestClient = new ApiHelper(activity);
        View rootView = inflater.inflate(R.layout.ep_list, container, false);
        LoadableRecyclerView epList = rootView.findViewById(R.id.ep_list_items);
        epItems = new ArrayList<>();
        pendingPictures = new Stack<>();
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
        epAdapter = new EpCardAdapter(activity, epItems);
        epList.setLayoutManager(layoutManager);
        epList.setAdapter(epAdapter);
        epList.setOnLoadingListener(this);
        // The footer starts hidden, since nothing loads until reloadEPs.
        epAdapter.hideFooter();
        return rootView;
    }
}
