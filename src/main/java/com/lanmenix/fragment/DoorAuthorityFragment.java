/*
 * Lists door authority rows for one EPID, showing DoorName and Period through a SimpleAdapter, 20
 * rows per request with more loaded on scroll. There is one task kind, started with runTask, so
 * onTaskRun, onTaskSuccess and onTaskFailed ignore the request code. Each result is read straight
 * into records by queryTables, and pageIndex and loading decide in onLoadMore whether another page
 * is requested.
 */
package com.lanmenix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.callback.DismissListener;
import app.callback.PageListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.widget.LoadableListView;

import java.util.ArrayList;
import java.util.HashMap;

public class DoorAuthorityFragment extends Fragment implements DismissListener, PageListener {
    private ApiHelper requestClient;
    private String epId;
    /**
     * 1-based start of the next page, advanced by 20 after each result.
     */
    private int pageIndex = 1;
    /**
     * True while a page request runs; onLoadMore returns early while it is set.
     */
    private boolean loading = false;
    private ArrayList<HashMap<String, String>> records;
    private SimpleAdapter adapter;
    private LoadableListView listView;

    @Override
    public void onTaskFailed(int requestCode) {
        // The Msg of the failed response is handed to the list, and loading is cleared so a later
        // scroll can try again.
        String requestError = requestClient.getResponseField("GetDoorAuthority", "Msg");

        listView.loadError(requestError);
        loading = false;
    }

    @Override
    public void onTaskSuccess(int requestCode) {
        // records is the list the adapter was built on, so rows read into it show after the
        // notify.
        requestClient.queryTables("GetDoorAuthority", records);
        adapter.notifyDataSetChanged();
        listView.loadFinish();
        // Matches the page size sent in onTaskRun.
        pageIndex += 20;
        loading = false;
    }

    @Override
    public boolean onTaskRun(int requestCode) {
        // Set here as well as by the callers, so every run marks the list as loading.
        loading = true;
        String request = RequestBuilder.epidPagedQuery(UserSettings.getAccNum(), epId
                , pageIndex + "", "20");
        return requestClient.sendRequest("GetDoorAuthority", request);
    }

    @Override
    public void onLoadMore() {
        if (loading) {
            return;
        }

        String totalRecords = requestClient.getResponseField("GetDoorAuthority", "AllRecSum");

        // Example: with AllRecSum 21, one page leaves pageIndex at 21 and another is requested;
        // after two it is 41 and loading stops.
        if (Integer.parseInt(totalRecords) < pageIndex) {
            listView.loadFinish();
        } else {
            loading = true;
            requestClient.runTask(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        if (arguments != null) {
            epId = arguments.getString("EPID");
        }

        records = new ArrayList<>();
        // Maps the DoorName and Period fields of each row to the name and time views of
        // door_authority_item.
        adapter = new SimpleAdapter(getContext(), records, R.layout.door_authority_item
                , new String[]{"DoorName", "Period"}
                , new int[]{R.id.door_authority_item_name, R.id.door_authority_item_time});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View doorAuthorityView = inflater.inflate(R.layout.door_authority, container, false);
        listView = doorAuthorityView.findViewById(R.id.door_authority_list);
        listView.setAdapter(adapter);
        listView.setOnLoadingListener(this);
        requestClient = new ApiHelper(getActivity());
        // Set before starting, so onLoadMore ignores scrolls during the first load.
        loading = true;
        requestClient.runTask(this);
        return doorAuthorityView;
    }
}
