/*
 * Lists the user's wallet cards, starting from the locally saved list and refreshing from the
 * server on each resume. Command 2 fetches GetCardPackageInfo, refills cardList in place and saves
 * it back locally. Command 1 sends a delete application for the card chosen by long press. Tapping
 * a card opens CardDetail with its EPID, and tapping the footer opens AddEpCard.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.callback.PageListener;
import app.data.UserSettings;
import app.advice.ui.PackageCardAdapter;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.popwindow.CommonAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 管理饭卡的界面
 */
public class CardPackage extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, PageListener, CommonAlertDialog.CommonAlertListener,
        View.OnClickListener {

    /**
     * The adapter holds a reference to this list. It is refreshed in place by clear and queryTables,
     * so it must never be reassigned.
     */
    private ArrayList<HashMap<String, String>> cardList; // 所有饭卡的列表
    private ApiHelper presenter; // 请求与响应
    /**
     * Set on long press and read by command 1 once the user confirms.
     */
    private String pendingEpId; // 待删除的EPID
    private PackageCardAdapter adapter; // 管理饭卡的适配器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_package);
        presenter = new ApiHelper(this);

        presenter.setTitle(getString(R.string.card_package_manager));
        ListView cardListObj = findViewById(R.id.card_package_list);

        View footer = LayoutInflater.from(this).inflate(
                R.layout.card_package_footer, cardListObj, false);
        cardListObj.addFooterView(footer);
        cardList = UserSettings.loadPackages();
        adapter = new PackageCardAdapter(this, cardList);
        cardListObj.setAdapter(adapter);
        cardListObj.setOnItemClickListener(this);
        cardListObj.setOnItemLongClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        // The footer comes after the last card, so its position equals cardList.size(); e.g. with
        // two cards the footer is at position 2.
        if (position == cardList.size()) { // 点击添加饭卡按钮的响应
            intent = new Intent(this, AddEpCard.class);
        } else { // 点击已有饭卡的响应
            intent = new Intent(this, CardDetail.class);
            String epId = cardList.get(position).get("EPID");
            intent.putExtra("EPID", epId);
        }
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves a long press on the footer unhandled.
        if (position >= cardList.size()) { // 长按添加饭卡按钮时不处理
            return false;
        }
        /* 提示用户是否删除饭卡 */
        String title = getString(R.string.delete_card);
        String prompt = getString(R.string.sure_to_delete);
        CommonAlertDialog dialog = new CommonAlertDialog(this, title, prompt);
        dialog.setConfirmListener(this);
        dialog.show();
        // Stored before the user confirms; a later long press overwrites it.
        pendingEpId = cardList.get(position).get("EPID");
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so cards added or changed elsewhere appear after a
        // successful reload.
        presenter.runTaskWithAction(this, 2);
    }

    @Override
    public void onConfirm() {
        presenter.showProgressDialog();
        presenter.runTaskWithAction(this, 1);
    }

    @Override
    public void onTaskFailed(int command) {
        presenter.hideProgressDialog();
        presenter.showResponseMessage();
    }

    @Override
    public void onTaskSuccess(int command) {
        presenter.hideProgressDialog();
        switch (command) {
            // A successful delete application does not remove the card here; the list only changes
            // on a later reload.
            case 1:
                String title = getString(R.string.delete_card);
                presenter.showSuccess(title,
                        getString(R.string.delete_card_applied));
                break;
            // Any command other than 1, in practice the resume refresh, replaces the list and
            // saves it locally before the adapter redraws.
            default:
                cardList.clear();
                presenter.queryTables("GetCardPackageInfo", cardList);
                UserSettings.savePackages(cardList);
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onTaskRun(int command) {
        String params;
        boolean result;
        switch (command) {
            case 1:
                params = RequestBuilder.optionRequest(
                        UserSettings.getAccNum(),
                        presenter.getCardAccNum(), pendingEpId, "3");
                result = presenter.sendRequest("ApplyForCard", params);
                break;
            // Every command other than 1 sends the package query.
            default:
                params = RequestBuilder.accountRequest(UserSettings.getAccNum());
                result = presenter.sendRequest("GetCardPackageInfo", params);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Whatever view has this listener opens CPRecord.
        startActivity(new Intent(this, CPRecord.class));
    }

}
