/*
 * Shows the wallet balances in a list: an ApiHelper sets the title and supplies the GetWalletMoney
 * rows, and a SimpleAdapter binds each row to a list item.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.api.ApiHelper;

import com.lanmenix.easytong.xibeishida.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Balance extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance);

        ApiHelper requester = new ApiHelper(this);
        requester.setTitle(getString(R.string.wallet_balance));

        ListView walletListView = findViewById(R.id.balance_list);

        ArrayList<HashMap<String, String>> wallets = new ArrayList<>();
        // The list given to queryTables is the same list the adapter shows, so whatever rows it
        // holds after this call become the list items.
        requester.queryTables("GetWalletMoney", wallets);
        // Each row's CardName, WalletName, WalletMoney and Unit values go to the four item views
        // in the same order.
        ListAdapter walletAdapter = new SimpleAdapter(this, wallets, R.layout.balance_list_item,
                new String[]{"CardName", "WalletName", "WalletMoney", "Unit"},
                new int[]{R.id.balance_list_item_card_name, R.id.balance_list_item_wallet_name, R.id.balance_list_item_money, R.id.balance_list_item_unit});
        walletListView.setAdapter(walletAdapter);
    }
}
