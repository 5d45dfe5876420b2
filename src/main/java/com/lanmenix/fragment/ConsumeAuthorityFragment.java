/*
 * Shows a paged list of consume authority records for one EPID taken from the arguments, loading
 * 15 records per request and more as the list scrolls. Request code 1 loads a page; every other
 * code is a business number whose photo is fetched. Each page is appended to records, which backs
 * the adapter, and any row whose PhotoVersion is newer than the stored one starts a photo task.
 * The loading flag and pageIndex keep onLoadMore from starting a second page while one runs, and
 * stop paging once AllRecSum is passed.
 */
package com.lanmenix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.advice.ui.ConsumeAuthorityAdapter;
import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.callback.DismissListener;
import app.callback.PageListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.widget.LoadableListView;

import java.util.ArrayList;
import java.util.HashMap;

public class ConsumeAuthorityFragment extends Fragment implements DismissListener, PageListener {
    private ApiHelper requestClient;
    /**
     * EPID from the fragment arguments; stays null when no arguments are given.
     */
    private String epId;
    /**
     * 1-based start index of the next page, growing by 15 per loaded page.
     */
    private int pageIndex = 1;
    /**
     * Set while a page request runs, so onLoadMore does not start a second one.
     */
    private boolean loading = false;
    private ArrayList<HashMap<String, String>> records;
    private ConsumeAuthorityAdapter adapter;
    private LoadableListView listView;

    /**
     * Example: a row with BusinessNum "52" and PhotoVersion "4" against a stored 3 starts task 52,
     * which onTaskRun sends as GetBusinessPhoto; an equal or older version starts nothing. Both
     * fields are parsed as integers.
     */
    private void fetchOutdatedPhotos(ArrayList<HashMap<String, String>> authorityList) {
        for (HashMap<String, String> authorityInfo : authorityList) {
            String businessId = authorityInfo.get("BusinessNum");
            int currentPhotoVersion = Integer.parseInt(authorityInfo.get("PhotoVersion"));
            int localPhotoVersion = UserSettings.loadBusinessPhotoVersion(businessId);

            if (currentPhotoVersion > localPhotoVersion) {
                requestClient.runTaskWithAction(this, Integer.parseInt(businessId));
            }
        }
    }

    @Override
    public void onTaskFailed(int requestCode) {
        // A failed photo request leaves the list and a page load still running as they are.
        if (requestCode != 1) return;
        String requestError = requestClient.getResponseField("GetConsumeAuthority", "Msg");

        listView.loadError(requestError);
        loading = false;
    }

    @Override
    public void onTaskSuccess(int requestCode) {
        if (requestCode == 1) {
            ArrayList<HashMap<String, String>> pendingAuthority = new ArrayList<>();

            requestClient.queryTables("GetConsumeAuthority", pendingAuthority);
            // Only this page's rows are checked, since pendingAuthority holds just the new page.
            fetchOutdatedPhotos(pendingAuthority);
            records.addAll(pendingAuthority);
            adapter.notifyDataSetChanged();
            listView.loadFinish();
            loading = false;
            // Advanced by the page size sent in onTaskRun.
            pageIndex += 15;
        } else {
            // A photo result only redraws the list; the records themselves are unchanged.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onTaskRun(int requestCode) {
        String request;
        String requestAction;

        // 1 loads the next page; any other code is a business number whose photo is fetched
        if (requestCode == 1) {
            loading = true;
            request = RequestBuilder.epidPagedQuery(UserSettings.getAccNum(), epId
                    , pageIndex + "", "15");
            requestAction = "GetConsumeAuthority";
        } else {
            request = RequestBuilder.businessQuery(requestCode + "");
            requestAction = "GetBusinessPhoto";
        }

        return requestClient.sendRequest(requestAction, request);
    }

    @Override
    public void onLoadMore() {
        if (loading) {
            return;
        }

        // AllRecSum is read from the latest GetConsumeAuthority response the client holds.
        String totalRecords = requestClient.getResponseField("GetConsumeAuthority", "AllRecSum");

        // Example: AllRecSum 30; after one page pageIndex is 16, not above 30, so a second page is
        // requested; after two it is 31 and loading ends.
        if (Integer.parseInt(totalRecords) < pageIndex) {
            listView.loadFinish();
        } else {
            loading = true;
            requestClient.runTaskWithAction(this, 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        if (arguments != null) {
            epId = arguments.getString("EPID");
        }

        // Created once per fragment rather than per view, so a recreated view keeps the rows and
        // pageIndex already loaded.
        records = new ArrayList<>();
        adapter = new ConsumeAuthorityAdapter(getContext(), records);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View consumeAuthorityView = inflater.inflate(R.layout.consume_authority, container, false);
        listView = consumeAuthorityView.findViewById(R.id.consume_authority_list);
        listView.setAdapter(adapter);
        listView.setOnLoadingListener(this);
        // The client is made per view, before the first page request.
        requestClient = new ApiHelper(getActivity());
        // Marks the first page as loading so scroll callbacks during it are ignored.
        loading = true;
        requestClient.runTaskWithAction(this, 1);
        return consumeAuthorityView;
    }
}
