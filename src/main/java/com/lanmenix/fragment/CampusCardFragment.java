/*
 * Drives the campus card home screen: a four-column grid of notices, a card package button, and a
 * scan button that opens the camera scanner once CAMERA is granted. Each resume starts three
 * server tasks through ApiHelper, each keyed by an integer code: notices, the card package list
 * and the logout flag. A code given to runTaskWithAction is handled in onTaskRun, which picks the
 * action and request, and in onTaskSuccess, which reads the response. Card package results can
 * start further tasks, keyed by EPID, that fetch newer card pictures, and a logout flag of 1 sends
 * the user to Login.
 */
package com.lanmenix.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.advice.ui.CardHomeAdapter;
import app.advice.ui.GroupSpacingDecoration;
import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.api.WalletNavigator;
import app.callback.PageListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.scp50.CardPackage;
import com.lanmenix.scp50.Login;
import com.lanmenix.scp50.Scan;

import java.util.ArrayList;
import java.util.HashMap;

public class CampusCardFragment extends Fragment implements View.OnClickListener, PageListener {
    private ApiHelper requestClient;
    /**
     * Notice rows for the grid; the adapter is built on this list in onCreateView, and the list is
     * refilled in place on each notice result.
     */
    private ArrayList<HashMap<String, String>> noticeList;
    private CardHomeAdapter cardAdapter;
    /**
     * Host activity captured in onCreate and used as the Context for intents, the adapter and
     * permission checks.
     */
    private Activity activity;

    /**
     * Runtime permission checks exist only from API 23; below that the install-time grant is
     * enough, so the scanner opens directly. A missing grant is requested with request code 1, and
     * the answer arrives in onRequestPermissionsResult.
     */
    private void checkPermissionThenScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                openScanner();
            }
        } else {
            openScanner();
        }
    }

    /**
     * Marks the user logged out, starts Login and finishes the host activity; getActivity is
     * checked because the fragment may already be detached.
     */
    private void logoutAfterPasswordChange() {
        Intent intent = new Intent(activity, Login.class);
        UserSettings.setLoginStatus(false);
        startActivity(intent);

        if (getActivity() != null) {
            getActivity().finish();
        }

        ApiHelper.log("修改密码成功并退出");
    }

    private void openScanner() {
        Intent scanIntent = new Intent(activity, Scan.class);
        startActivity(scanIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array means the request was cancelled; only a grant of the first
        // (camera) permission opens the scanner, and anything else shows the camera_permission
        // message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openScanner();
            return;
        }

        requestClient.showToast(getString(R.string.camera_permission));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the card package or scanner screens refreshes
        // packages, notices and the logout flag each time.
        requestClient.runTaskWithAction(this, -2);
        requestClient.runTaskWithAction(this, -3);
        requestClient.runTaskWithAction(this, 88);
    }

    @Override
    public void onTaskFailed(int requestCode) {

    }

    @Override
    public void onTaskSuccess(int requestCode) {
        // Hidden for every code, EPID picture results included.
        requestClient.hideProgressDialog();

        if (requestCode == -3) {
            // Cleared first so the list holds only the notices of this response.
            noticeList.clear();
            requestClient.queryTables("GetNotice", noticeList);
            cardAdapter.notifyDataSetChanged();
            return;
        }

        if (requestCode == -2) {
            // Packages go into a fresh list that is saved whole to UserSettings before the
            // per-card checks.
            ArrayList<HashMap<String, String>> packageList = new ArrayList<>();

            requestClient.queryTables("GetCardPackageInfo", packageList);
            UserSettings.savePackages(packageList);

            for (HashMap<String, String> cardItem : packageList) {
                String isDefaultField = cardItem.get("IsDefault");
                String epIdField = cardItem.get("EPID");
                String picVersionField = cardItem.get("PicVersion");

                // An item missing any of the three fields ends the whole handler, so later items
                // are checked neither for a default nor for a newer picture.
                if (epIdField == null || picVersionField == null || isDefaultField == null) {
                    return;
                }

                // IsDefault "1" records this EPID as the default card, which picture results are
                // later compared with.
                if (isDefaultField.equals("1")) {
                    UserSettings.setDefaultCard(epIdField);
                }

                int currentPicVersion = Integer.parseInt(picVersionField);
                int localPicVersion = UserSettings.loadCardPicVersion(epIdField);

                // Example: PicVersion "3" against a stored 2 for EPID "1001" starts task 1001,
                // which onTaskRun turns into a GetCardPic request; a stored 3 or higher starts
                // nothing.
                if (currentPicVersion > localPicVersion) {
                    requestClient.runTaskWithAction(this, Integer.parseInt(epIdField));
                }

                cardAdapter.notifyDataSetChanged();
            }

            return;
        }

        if (requestCode == 88) {
            String logoutFlag = requestClient.getResponseField("SetLogoutFlag", "Data");
            ApiHelper.log("啊啊啊啊啊" + logoutFlag);

            // Only the value "1" logs out; any other value leaves the session as it is.
            if (logoutFlag.equals("1")) {
                logoutAfterPasswordChange();
            }

            return;
        }

        // Any other code is an EPID; only the default card's picture needs a refresh
        if (("" + requestCode).equals(UserSettings.getDefaultCard())) {
            // Example: with default card "1001", result code 1001 becomes "1001" and matches, so
            // the grid redraws; results for other EPIDs redraw nothing.
            cardAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onTaskRun(int requestCode) {
        String request;
        String taskAction;

        // -3 notices, -2 card packages, 88 logout flag; any other code is an EPID whose card picture is fetched
        if (-3 != requestCode) {
            if (-2 != requestCode) {
                if (88 != requestCode) {
                    // The request code itself is sent as the EPID string.
                    request = RequestBuilder.epidRequest(UserSettings.getAccNum(), requestCode + "");
                    taskAction = "GetCardPic";
                } else {
                    // The account number, Android ID and "1" are sent; the reply's Data field is
                    // read in onTaskSuccess.
                    request = RequestBuilder.imeiFlagRequest(UserSettings.getAccNum(), requestClient.getAndroidId(), "1");
                    taskAction = "SetLogoutFlag";
                }
            } else {
                request = RequestBuilder.accountRequest(UserSettings.getAccNum());
                taskAction = "GetCardPackageInfo";
            }
        } else {
            // The same fixed arguments are sent on every refresh; no paging state is kept for
            // notices.
            request = RequestBuilder.pagedRecordQuery(UserSettings.getAccNum(), "1"
                    , "5");
            taskAction = "GetNotice";
        }

        // The boolean from sendRequest is returned unchanged to the task runner.
        return requestClient.sendRequest(taskAction, request);
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons wired in onCreateView use this listener, so any id other than the
        // card package button is the scan button.
        if (v.getId() == R.id.campus_card_campus_card_package) {
            startActivity(new Intent(activity, CardPackage.class));
        } else {
            checkPermissionThenScan();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // The client must exist before onCreateView and onResume query it or run tasks on it.
        requestClient = new ApiHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View campusCardView = inflater.inflate(R.layout.campus_card, container, false);
        RecyclerView cardActions = campusCardView.findViewById(R.id.campus_card_recycler_view);
        ImageButton cardPackageButton = campusCardView.findViewById(R.id.campus_card_campus_card_package);
        ImageButton scanButton = campusCardView.findViewById(R.id.campus_card_scan);
        cardPackageButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        cardActions.setLayoutManager(new GridLayoutManager(getContext(), 4));
        noticeList = new ArrayList<>();
        // Fills the list from whatever GetNotice data the client holds at this point, before any
        // request here has returned.
        requestClient.queryTables("GetNotice", noticeList);
        cardAdapter = new CardHomeAdapter(activity, noticeList);
        cardActions.setAdapter(cardAdapter);
        cardActions.addItemDecoration(new GroupSpacingDecoration(activity));
        return campusCardView;
    }
}
