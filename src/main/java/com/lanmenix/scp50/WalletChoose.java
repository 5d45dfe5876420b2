/*
 * Lists the sub-wallets of the type named by the Type extra and returns the tapped row to the
 * caller. onCreate must set walletType before loadWallets runs, because the adapter is built from
 * that query.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.api.ApiHelper;

import com.lanmenix.easytong.xibeishida.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 选择子钱包
 */
public class WalletChoose extends BaseActivity
    implements AdapterView.OnItemClickListener {
  private ApiHelper helper;
  private String walletType;

  // 装载子钱包
  private ArrayList<HashMap<String, String>> loadWallets() {
    ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
    // queryTables fills dataList in place; each row is a map whose CardName, WalletName and
    // WalletMoney keys the adapter binds to the three text views.
    helper.queryTables(walletType, dataList);
    Iterator<HashMap<String, String>> iterator = dataList.iterator();
    while (iterator.hasNext()) {
      HashMap<String, String> row = iterator.next();
      // Every row gets the same fixed currency unit under the Unit key.
      row.put("Unit", "元");
    }
    return dataList;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.wallet_choose);
    helper = new ApiHelper(this);
    helper.setTitle(getString(R.string.choose_wallet));

    Intent intent = getIntent();

    walletType = intent.getStringExtra("Type");

    ListView walletList = findViewById(R.id.wallet_choose_list);

    SimpleAdapter adapter = new SimpleAdapter(
        this, loadWallets(), R.layout.balance_list_item,
        new String[] {"CardName", "WalletName", "WalletMoney"},
        new int[] {
            R.id.balance_list_item_card_name,     // 卡片名称
            R.id.balance_list_item_wallet_name,   // 子钱包名称
            R.id.balance_list_item_money          // 子钱包金额
        });

    walletList.setAdapter(adapter);

    walletList.setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Intent result = new Intent();
    // Only the row index goes back with RESULT_OK, so the caller must read it against the same
    // order queryTables produced.
    result.putExtra("position", position);
    setResult(RESULT_OK, result);
    finish();
  }
}
