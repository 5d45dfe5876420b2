/*
 * Shows one wallet card, titled with its saved name and showing a stored or default picture. Its
 * buttons open other screens or run WalletNavigator tasks. Options from CardPackageDialog pick one
 * of two confirm flows through isSetDefault: making this wallet the default (command 1) or
 * applying to delete it (command 3). After a delete request succeeds, the activity registers with
 * ResultNotifier and closes when update is called.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.api.ApiHelper;
import app.api.ImageUtils;
import app.api.RequestBuilder;
import app.api.ResultNotifier;
import app.api.WalletNavigator;
import app.callback.PageListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.popwindow.CardPackageDialog;
import com.lanmenix.popwindow.CommonAlertDialog;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 显示一张饭卡的详细信息
 */
public class CardDetail extends BaseActivity implements View.OnClickListener,
        CardPackageDialog.CardPackageListener, Observer, CommonAlertDialog.CommonAlertListener,
        PageListener {

    private ApiHelper presenter; // 网络交互类
    private String epId; // 卡的ID
    private WalletNavigator cardOperator; // 有关卡的业务操作
    private ImageView cardPic; // 饭卡的图片
    /**
     * Stays 0 unless a custom picture decodes; onWindowFocusChanged treats a 0 width as "keep the
     * default layout".
     */
    private float picWidth = 0;
    private float picHeight = 0;
    /**
     * Computed once in onCreate by comparing epId with the saved default wallet, then passed to
     * CardPackageDialog.
     */
    private boolean isOtherCard = false; // 是否为非默认钱包卡
    /**
     * Set by onDelete or onShowDetails and read by onConfirm to choose between command 1 and
     * command 3.
     */
    private boolean isSetDefault = true; // 是设为默认,还是删除钱包

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_detail);
        cardPic = findViewById(R.id.card_detail_pic);
        presenter = new ApiHelper(this);

        // 获取卡的名称作为标题
        epId = getIntent().getStringExtra("EPID");
        // The title comes from the locally saved package info for this wallet, not from a request.
        HashMap<String, String> info = UserSettings.loadPackage(epId);
        String cardName = info.get("EPName");
        presenter.setTitle(cardName);

        // 加载的界面背景图片
        String pic = UserSettings.loadCardPic(epId);
        // src is assigned inside the condition below. It is used only when the saved string is
        // non-empty and decodes to a non-null bitmap; any other case shows the bundled image.
        Bitmap src;

        // 若配置的图片不为空则加载，否则加载原生的图片
        if (pic == null || pic.equals("") ||
                (src = ImageUtils.decodeBase64Bitmap(pic)) == null) {
            cardPic.setImageResource(R.drawable.card_detail);
        } else {
            picWidth = src.getWidth();
            picHeight = src.getHeight();
            cardPic.setImageBitmap(src);
        }
        //如果选择钱包非默认钱包，则isOtherCard为true
        isOtherCard = !UserSettings.getDefaultCard().equals(epId);

        cardOperator = new WalletNavigator(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sets the height from the view's current width so the picture keeps its aspect ratio;
        // e.g. a 600 by 300 picture in a 1080 pixel wide view gets a height of 540.
        if (hasFocus) {
            if (picWidth == 0) {
                return;
            }
            ViewGroup.LayoutParams params = cardPic.getLayoutParams();
            params.height = (int) (cardPic.getWidth() * picHeight / picWidth);
            cardPic.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        //分别对应响应的监听事件
        switch (v.getId()) {
            // The numbers passed to WalletNavigator select its tasks. The bill and bank-card
            // buttons instead open EpBill and CampusNetBank with the wallet id.
            case R.id.card_detail_pay:
                cardOperator.setEpidAndRun(7, epId);
                return;
            case R.id.card_detail_bill:
                intent = new Intent(this, EpBill.class);
                intent.putExtra("EPID", epId);
                startActivity(intent);
                return;
            case R.id.card_detail_opt:
                CardPackageDialog dialog = new CardPackageDialog(this, this,
                        isOtherCard);
                dialog.show();
                return;
            case R.id.card_detail_qr:
                cardOperator.runTask(5);
                return;
            case R.id.card_detail_bank_card:
                intent = new Intent(this, CampusNetBank.class);
                intent.putExtra("EPID", epId);
                startActivity(intent);
                return;
            case R.id.card_detail_transfer:
                cardOperator.setEpidAndRun(6, epId);
                return;
            case R.id.card_detail_balance:
                cardOperator.setEpidAndRun(1, epId);
                return;
            case R.id.card_detail_recharge:
                cardOperator.setEpidAndRun(2, epId);
        }
    }

    @Override
    public void onDelete() {
        // Marks the pending confirmation as a delete.
        isSetDefault = false;
        String title = getString(R.string.sure_to_delete);
        CommonAlertDialog dialog = new CommonAlertDialog(this, title, "");
        dialog.setConfirmListener(this);
        dialog.show();
    }

    @Override
    public void onShowDetails() {
        // Marks the pending confirmation as setting this wallet as the default.
        isSetDefault = true;
        String title = getString(R.string.card_replace_prompt);
        CommonAlertDialog dialog = new CommonAlertDialog(this, title, "");
        dialog.setConfirmListener(this);
        dialog.show();
    }

    @Override
    public void onConfirm() {
        if (isSetDefault) {
            /*
             * 用户点击"设为默认"且确定，异步发送设置新的默认饭卡请求，
             * 请求成功后（onTaskSuccess）在本地保存默认饭卡。
             */
            presenter.runTaskWithAction(this, 1);
        } else {
            // Only the delete path shows a progress dialog.
            presenter.showProgressDialog();
            presenter.runTaskWithAction(this, 3);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Reached through ResultNotifier, which this activity joins only after a delete request
        // succeeds.
        finish();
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
            case 1:
                UserSettings.setDefaultCard(epId);
                break;
            case 3:
                // addObserver is called only here, so update and the finish it calls only follow a
                // successful delete request.
                ResultNotifier.getInstance().addObserver(this);
                String title = getString(R.string.delete_card);
                presenter.showSuccess(title,
                        getString(R.string.delete_card_applied));
        }
    }

    @Override
    public boolean onTaskRun(int command) {
        String params;
        boolean result;
        switch (command) {
            case 3:
                // The delete path sends option "3" on ApplyForCard, the same call CardPackage
                // sends for a long-pressed card.
                params = RequestBuilder.optionRequest(
                        UserSettings.getAccNum(),
                        presenter.getCardAccNum(), epId, "3");
                result = presenter.sendRequest("ApplyForCard", params);
                break;
            case 1:
                params = RequestBuilder.epidLookupQuery(
                        UserSettings.getAccNum(), epId);
                result = presenter.sendRequest("SetDefault", params);
                break;
            // Any other command returns false without a request.
            default:
                return false;
        }
        return result;
    }
}
